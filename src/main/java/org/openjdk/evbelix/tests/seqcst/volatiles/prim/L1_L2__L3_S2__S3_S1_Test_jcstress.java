/*
 * Drives the volatile test above under load. A sanity pass first runs the three actors once on one
 * shared state so that actor exceptions surface early. A resource pass then times a batch and
 * measures its allocation, and the config uses this to adjust the stride count. internalRun builds
 * strideSize*strideCount state/result pairs and starts one CounterThread per actor. Each thread
 * walks the arrays stride by stride, meeting the others at WorkerSync checkpoints, and after a
 * full pass it consumes a third of the pairs through the arbiter and counter. Setting
 * control.stopping ends the run, because the next WorkerSync copies that flag and threads return
 * their counters once a pass sees it.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class L1_L2__L3_S2__S3_S1_Test_jcstress extends Runner<IIIIII_Result> {
    /**
     * Volatile so that a replacement written by whichever worker wins tryStartUpdate is visible to
     * the others when they reread it at the start of their next pass.
     */
    volatile WorkerSync workerSync;
    public L1_L2__L3_S2__S3_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        // The API pass runs first, so an actor that throws fails the check before the resource
        // pass runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s; purge drops the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L3_S2__S3_S1_Test t;
        L1_L2__L3_S2__S3_S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L3_S2__S3_S1_Test t, L1_L2__L3_S2__S3_S1_Test s, IIIIII_Result r) {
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
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L3_S2__S3_S1_Test t;
        L1_L2__L3_S2__S3_S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L3_S2__S3_S1_Test t, L1_L2__L3_S2__S3_S1_Test s, IIIIII_Result r) {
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
     * Same as the actor1 check thread, but calls actor3, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L3_S2__S3_S1_Test t;
        L1_L2__L3_S2__S3_S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L3_S2__S3_S1_Test t, L1_L2__L3_S2__S3_S1_Test s, IIIIII_Result r) {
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
     * Starts all three actors at once on a single state and result, then joins them in order and
     * rethrows the first stored throwable it finds. Only after that does it run the arbiter and
     * record the one outcome.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_L2__L3_S2__S3_S1_Test s = new L1_L2__L3_S2__S3_S1_Test();
        IIIIII_Result r = new IIIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t1.join();
        // throwable() holds whatever the actor threw inside its thread, so rethrowing here fails
        // the check with the actor's own exception.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        // The arbiter runs only after all three joins, so it reads the final x1, x2, x3 of 3, 2,
        // 1.
        s.arbiter(r);

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the bytes this thread allocated during
     * that loop, taken as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L3_S2__S3_S1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L3_S2__S3_S1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long newBytes = AllocProfileSupport.getAllocatedBytes();
            // The estimator adds this difference to totalStats[0].
            return newBytes - bytes;
        }

        private void evbelix_check_actor1(L1_L2__L3_S2__S3_S1_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L3_S2__S3_S1_Test s = ss[i];
                IIIIII_Result r = rs[i];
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
     * Same as the actor1 resource thread, but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L3_S2__S3_S1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L3_S2__S3_S1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long newBytes = AllocProfileSupport.getAllocatedBytes();
            return newBytes - bytes;
        }

        private void evbelix_check_actor2(L1_L2__L3_S2__S3_S1_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L3_S2__S3_S1_Test s = ss[i];
                IIIIII_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L3_S2__S3_S1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L3_S2__S3_S1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long newBytes = AllocProfileSupport.getAllocatedBytes();
            return newBytes - bytes;
        }

        private void evbelix_check_actor3(L1_L2__L3_S2__S3_S1_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L3_S2__S3_S1_Test s = ss[i];
                // actor3 takes no result, so rs is not indexed here.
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
     * Cost probe handed to config.adjustStrideCount. For a given instance count it runs all three
     * actors over that many fresh pairs and then the arbiter, recording every outcome into the
     * shared counter. It adds allocated bytes to totalStats[0] and elapsed nanoseconds to
     * totalStats[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int instances, long[] totalStats) {
            long cpuStart = System.nanoTime();
            long memStart = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L3_S2__S3_S1_Test[] ss = new L1_L2__L3_S2__S3_S1_Test[instances];
            IIIIII_Result[] rs = new IIIIII_Result[instances];
            for (int c = 0; c < instances; c++) {
                ss[c] = new L1_L2__L3_S2__S3_S1_Test();
                rs[c] = new IIIIII_Result();
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, instances);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, instances);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, instances);

            // All three threads start before any join, so the actors run concurrently over the
            // same states, as in the timed run.
            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, that thread's bytes are not added and its references are
            // not purged.
            try {
                t1.join();
                totalStats[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                totalStats[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                totalStats[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}

            // Runs after all joins, so each arbiter call reads the state's final values.
            for (int i = 0; i < instances; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < instances; i++) {
                counter.record(rs[i], 1);
            }

            long cpuEnd = System.nanoTime();
            long memEnd = AllocProfileSupport.getAllocatedBytes();
            // The bytes allocated by this thread for the arrays, states and recording are added on
            // top of the per-actor figures added above.
            totalStats[0] += memEnd - memStart;
            // This span covers setup, the actor threads, the arbiter and recording.
            totalStats[1] += cpuEnd - cpuStart;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        // Outcomes recorded by runWith go into the same counter as the API pass.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {

        // Total pairs; for example, a strideSize of 100 and a strideCount of 10 give 1000 states,
        // and all three actors use the same index of ss and rs.
        int s = config.strideSize * config.strideCount;
        L1_L2__L3_S2__S3_S1_Test[] ss = new L1_L2__L3_S2__S3_S1_Test[s];
        IIIIII_Result[] rs = new IIIIII_Result[s];
        for (int i = 0; i < s; i++) {
            ss[i] = new L1_L2__L3_S2__S3_S1_Test();
            rs[i] = new IIIIII_Result();
        }

        // The 3 matches the three actor threads created below. stopping starts false, so every
        // worker completes at least one pass that ends in reinit.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the threads start. Each later WorkerSync copies this flag, and that is
        // how the timed stop reaches the workers.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // that's ok, we tried
            }
        }

        ArrayList<CounterThread<IIIIII_Result>> list = new ArrayList<>(3);
        // All three threads share ss and rs, so at each index the three actors act on one state.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIIII_Result> thread : list) {
            thread.start();
        }

        // With a time of 0 or less, the stop flag is set at once, but workers still finish the
        // pass under the first WorkerSync, whose stopping is false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break
            }
        }

        // Workers are not stopped directly; each worker acts on the flag only once a new
        // WorkerSync built with it is in place.
        control.stopping = true;

        // Returned without joining the threads.
        return list;
    }

    /**
     * Splits the s1 pairs into thirds by gidx. For s1=1000, gidx 0 takes [0,333), 1 takes
     * [333,666) and 2 takes [666,1000). Integer division keeps the ranges adjacent without gaps or
     * overlap, and the last third absorbs the remainder. Each pair is passed to the arbiter and
     * recorded, and nothing is reset.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter,
                                                 L1_L2__L3_S2__S3_S1_Test[] ss,
                                                 IIIIII_Result[] rs,
                                                  L1_L2__L3_S2__S3_S1_Test s,
                                                    int s1, int gidx) {
        int left = gidx * s1 / 3;
        int right = (gidx + 1) * s1 / 3;
        for (int c = left; c < right; c++) {
            IIIIII_Result r = rs[c];
             L1_L2__L3_S2__S3_S1_Test tt = ss[c];
            tt.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consumes this thread's third in the same way as evbelix_ni_consume_final, then zeroes the
     * three fields and the six result slots so the pair can serve the next pass.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter,
                                               L1_L2__L3_S2__S3_S1_Test[] ss,
                                               IIIIII_Result[] rs,
                                                L1_L2__L3_S2__S3_S1_Test s,
                                               int s1, int gidx) {
        // Same split as evbelix_ni_consume_final.
        int left = gidx * s1 / 3;
        int right = (gidx + 1) * s1 / 3;
        for (int c = left; c < right; c++) {
            IIIIII_Result r = rs[c];
             L1_L2__L3_S2__S3_S1_Test tt = ss[c];
            tt.arbiter(r);
            // Resetting to 0 matches a freshly built state, which is the start the accepted
            // outcomes assume. This happens after the arbiter has read the final values.
            tt.x1 = 0;
            tt.x2 = 0;
            tt.x3 = 0;
            // Recorded before the result slots are zeroed below, so the counted outcome holds this
            // pass's values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }

    /**
     * Worker for actor1. As an inner class it reads the enclosing runner's config, control and
     * shared workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
         L1_L2__L3_S2__S3_S1_Test[] ss;
        IIIIII_Result[] rs;
         L1_L2__L3_S2__S3_S1_Test s;

        public EvbelixThread_actor1( L1_L2__L3_S2__S3_S1_Test[] ss, IIIIII_Result[] rs,  L1_L2__L3_S2__S3_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over all s1 pairs in strides of s2, calling awaitCheckpoint after
         * each stride with phaseId growing by 3 (3, 6, 9 and so on). s1 is strideCount times s2,
         * so the strides tile the arrays exactly. After a pass, the WorkerSync used for it decides
         * the next step. If it is stopping, the thread consumes third 0 and returns; otherwise it
         * consumes and resets that third and then takes part in the swap to a new WorkerSync.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int s1 = config.strideSize * config.strideCount;
            int s2 = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            // start up:

            if (config.localAffinity) {
                // actor1 binds to slot 0 of the affinity map, actor2 to slot 1 and actor3 to slot
                // 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Read once per pass, so every checkpoint and the stop check in one pass use the
                // same WorkerSync even if another thread replaces the field meanwhile.
                WorkerSync sync = workerSync;
                int phaseId = 0;
                for (int c = 0; c < s1; c += s2) {
                    evbelix_stride_actor1(c, c + s2);
                    sync.awaitCheckpoint(phaseId += 3);
                }
                // Consuming comes after the pass's last awaitCheckpoint, which the three threads
                // share.
                if (sync.stopping) {
                    L1_L2__L3_S2__S3_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, s1, 0);
                    return counter;
                } else {
                    L1_L2__L3_S2__S3_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, s1, 0);
                    // Only the thread for which tryStartUpdate returns true builds the
                    // replacement. It copies control.stopping, so a stop set by internalRun ends
                    // the following pass.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    // Called by every worker, whether or not it built the replacement, before the
                    // next pass rereads workerSync.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on pairs [c, c1), using local copies of the array fields.
         */
        private void evbelix_stride_actor1(int c, int c1) {
             L1_L2__L3_S2__S3_S1_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            for (int c2 = c; c2 < c1; c2++) {
                 L1_L2__L3_S2__S3_S1_Test s = ss[c2];
                IIIIII_Result r = rs[c2];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same loop as EvbelixThread_actor1, with actor2, affinity slot 1 and third 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
         L1_L2__L3_S2__S3_S1_Test[] ss;
        IIIIII_Result[] rs;
         L1_L2__L3_S2__S3_S1_Test s;

        public EvbelixThread_actor2( L1_L2__L3_S2__S3_S1_Test[] ss, IIIIII_Result[] rs,  L1_L2__L3_S2__S3_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int s1 = config.strideSize * config.strideCount;
            int s2 = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            // start up:

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int phaseId = 0;
                for (int c = 0; c < s1; c += s2) {
                    evbelix_stride_actor2(c, c + s2);
                    sync.awaitCheckpoint(phaseId += 3);
                }
                if (sync.stopping) {
                    L1_L2__L3_S2__S3_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, s1, 1);
                    return counter;
                } else {
                    L1_L2__L3_S2__S3_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, s1, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int c, int c1) {
             L1_L2__L3_S2__S3_S1_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            for (int c2 = c; c2 < c1; c2++) {
                 L1_L2__L3_S2__S3_S1_Test s = ss[c2];
                IIIIII_Result r = rs[c2];
                int evbelix_trap = r.evbelix_trap;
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
     * Same loop as EvbelixThread_actor1, with actor3, affinity slot 2 and third 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
         L1_L2__L3_S2__S3_S1_Test[] ss;
        IIIIII_Result[] rs;
         L1_L2__L3_S2__S3_S1_Test s;

        public EvbelixThread_actor3( L1_L2__L3_S2__S3_S1_Test[] ss, IIIIII_Result[] rs,  L1_L2__L3_S2__S3_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int s1 = config.strideSize * config.strideCount;
            int s2 = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            // start up:

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int phaseId = 0;
                for (int c = 0; c < s1; c += s2) {
                    evbelix_stride_actor3(c, c + s2);
                    sync.awaitCheckpoint(phaseId += 3);
                }
                if (sync.stopping) {
                    L1_L2__L3_S2__S3_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, s1, 2);
                    return counter;
                } else {
                    L1_L2__L3_S2__S3_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, s1, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int c, int c1) {
             L1_L2__L3_S2__S3_S1_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            for (int c2 = c; c2 < c1; c2++) {
                 L1_L2__L3_S2__S3_S1_Test s = ss[c2];
                // actor3 has no result, so rs is not read here.
                s.actor3();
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
