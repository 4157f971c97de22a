/*
 * Stress-runs four actor methods of L1_L1__S1__S2__S2_S2_Test against one shared array of test
 * instances and counts the IIII_Result outcomes. sanityCheck first runs one instance on four plain
 * threads, then lets the config tune the stride count from a timed, allocation-measured trial run.
 * internalRun builds size = strideSize * strideCount instances and starts four CounterThreads that
 * move through the array one stride at a time in lockstep. After every full pass, each thread
 * judges its quarter of the array with arbiter, records it, and then either resets that quarter or
 * finishes. The shared, volatile workerSync field carries the stop signal from pass to pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * Every worker and check thread below runs one fixed actor method per thread: actor1 with a result
 * object, actor2 to actor4 without one.
 */
public final class L1_L1__S1__S2__S2_S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Replaced between passes by whichever worker wins tryStartUpdate; each worker reads it once
     * at the top of a pass, so a new instance takes effect only from the next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Static nested threads hold no link to the runner; the single-instance API check uses only s
     * and r, and is built with t set to null.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test t;
        L1_L1__S1__S2__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_S2_Test t, L1_L1__S1__S2__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
                // actor1 is the only actor that is handed the result object.
                s.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references once the thread is joined, so the instance and result can be
            // collected.
            this.t = null;
this.s = null;
this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test t;
        L1_L1__S1__S2__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_S2_Test t, L1_L1__S1__S2__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
                // actor2, actor3 and actor4 take no argument, so r is held here only to match the
                // constructor shape.
                s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
this.s = null;
this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test t;
        L1_L1__S1__S2__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_S2_Test t, L1_L1__S1__S2__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S2__S2_S2_Test t;
        L1_L1__S1__S2__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_S2_Test t, L1_L1__S1__S2__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            this.t = null;
this.s = null;
this.r = null;
        }
    }

    /**
     * One instance and one result are shared by four concurrently running threads, so this is one
     * real interleaving rather than four separate calls.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S1__S2__S2_S2_Test s = new L1_L1__S1__S2__S2_S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order 1 to 4; the first one that saved a Throwable has it
        // rethrown, and the later threads are then left unjoined and unpurged.
        t1.join();
        if(t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if(t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if(t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if(t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins, so it sees every actor's writes before its
        // result is recorded once.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Each resource-check thread returns the number of bytes it allocated while running its actor
     * over the whole array, measured as the AllocProfileSupport reading after minus the reading
     * before.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2-t1;
        }

        private void evbelix_check_actor1(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            // Visits the indexes 0 to size - 1 in order; actor1 writes into the matching rs entry.
            for (int i = 0; i < size; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2-t1;
        }

        /**
         * Only ss is read here; rs is held but not indexed by this actor.
         */
        private void evbelix_check_actor2(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor3(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2-t1;
        }

        /**
         * Same walk as actor2's check, calling actor3 on each instance.
         */
        private void evbelix_check_actor3(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor4(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2-t1;
        }

        /**
         * Same walk, calling actor4; this is the last of the four threads that runWith starts and
         * joins.
         */
        private void evbelix_check_actor4(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
this.rs = null;
        }
    }

    /**
     * Gives config.adjustStrideCount one trial run per requested stride, reporting its cost
     * through the sink array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * sink[0] gains the four per-thread allocation deltas plus the whole run's allocation
         * delta, and sink[1] gains the elapsed nanoseconds; for example, threads reporting 100, 0,
         * 0, 0 bytes and a total delta of 900 add 1000 to sink[0].
         */
        @Override
        public void runWith(int stride, long[] sink) {
            long t1 = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1__S2__S2_S2_Test[] ss = new L1_L1__S1__S2__S2_S2_Test[stride];
            IIII_Result[] rs = new IIII_Result[stride];
            // Fresh instances and results for each slot, so each index in the trial starts from a
            // newly built test.
            for (int i = 0; i < stride; i++) {
                L1_L1__S1__S2__S2_S2_Test s = new L1_L1__S1__S2__S2_S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            // Unlike the worker threads, these run the whole array at once with no per-stride
            // checkpoint.
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // Each join has its own try, so an interrupt while waiting for one thread still lets
            // the rest be joined; the interrupted thread's bytes are not added and it is not
            // purged.
            try {
                t_actor1.join();
                sink[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t_actor2.join();
                sink[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t_actor3.join();
                sink[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t_actor4.join();
                sink[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) {
                // continue
            }
            // Judging waits until every join has returned, so arbiter reads completed actor
            // writes.
            for (int i = 0; i < stride; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.arbiter(r);
            }
            // Trial outcomes go into the same counter the sanity check was given.
            for (int i = 0; i < stride; i++) {
                IIII_Result r = rs[i];
                counter.record(r, 1);
            }
            long t2 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();
            // Both totals are read after the recording loop, so they include arbiter and counter
            // costs.
            sink[0] += (m2 - m1);
            sink[1] += (t2 - t1);
        }
    }

    /**
     * The estimator is only handed over here; how many times runWith is called and with what
     * stride is decided inside adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The workers below compute the same product, so every thread walks exactly this many
        // slots.
        int size = config.strideSize * config.strideCount;
        L1_L1__S1__S2__S2_S2_Test[] ss = new L1_L1__S1__S2__S2_S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_L1__S1__S2__S2_S2_Test();
            rs[i] = new IIII_Result();
        }
        // The first sync is created with stopping false, so at least one full pass always runs
        // before any thread can stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start, so a new sync built during the first passes does not
        // carry a stale stop signal.
        control.stopping = false;
        // Binding failure is ignored, and the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // continue
            }
        }
        // Constructed with null for s; the workers pass this null on to the consume methods, which
        // read only ss and rs.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for(CounterThread ct : threads){
            ct.start();
        }
        // With time zero or negative there is no sleep, and stopping is raised at once, so the
        // workers stop after the pass in which a new sync first picks it up.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // Workers see this only through the next WorkerSync built from control.stopping; the
        // threads are returned still running and are not joined here.
        control.stopping = true;
        return threads;
    }

    /**
     * Thread t judges and records the slots from t*size/4 up to (t+1)*size/4; for size 10 that
     * gives 0-2, 2-5, 5-7 and 7-10, so the four ranges meet with no gap and no overlap even when
     * size is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test s, final int size, int t) {
        final int cpuFrom = (t * size) / 4;
        final int cpuTo = ((t + 1) * size) / 4;
        for (int i = cpuFrom; i < cpuTo; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test s, final int size, int t) {
        // Same quartering as evbelix_ni_consume_final, so the four threads together visit each
        // index exactly once.
        final int cpuFrom = (t * size) / 4;
        final int cpuTo = ((t + 1) * size) / 4;
        for (int i = cpuFrom; i < cpuTo; i++) {
            IIII_Result r = rs[i];
            L1_L1__S1__S2__S2_S2_Test test = ss[i];
            test.arbiter(r);
            // Only x1 and x2 are reset on the test instance before it is reused in the next pass.
            test.x1 = 0;
            test.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared after counter.record, so the recorded outcome is the
            // one arbiter left; the next pass then starts actor1 from zeroed fields.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner, non-static class so it can read the outer config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_L1__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor1(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs passes until a pass ends on a sync whose stopping flag is set, and returns this
         * thread's private counter holding only its own quarter of the outcomes.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Map index 0 belongs to actor1; the other workers use indexes 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Copied into a local so that the whole pass, including the stop test, uses one
                // sync even if another thread replaces the field partway through.
                WorkerSync mySync = workerSync;
                // cycle through all stripes to update counts
                int pos = 0;
                int lastCheckpoint = 0;
                // Assumes size is a whole number of strides, which holds since size is strideSize
                // times strideCount; each stride is finished by all four threads before any moves
                // on.
                while (pos < size) {
                    evbelix_stride_actor1(pos, pos + stride);
                    pos += stride;
                    // The target grows by 4, the worker count given to WorkerSync, after each
                    // stride; for strideCount 3 the targets are 4, 8 and 12.
                    lastCheckpoint += 4;
                    mySync.awaitCheckpoint(lastCheckpoint);
                }
                // Every worker reads the same mySync, so all four make the same stop-or-continue
                // choice for a pass.
                if (mySync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    break; // while
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, size, 0);
                    // Only the caller that gets true builds the next sync, taking the stop flag
                    // from control.stopping as it is at that moment.
                    if (mySync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker, whether or not it built the new sync, before the
                    // next pass reads workerSync.
                    mySync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * The stride bounds are half-open; the arrays are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the arrays and s; the counter built by the iteration is not touched here.
         */
        @Override
        public void purge() {
            this.ss = null;
this.rs = null;
this.s = null;
        }
    }

    /**
     * Same pass structure as actor1's worker, using map slot 1 and quarter 1 and calling actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_L1__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor2(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Differs from actor1's loop only in the affinity slot, the quarter index 1, and the actor
         * that is called.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync mySync = workerSync;
                // cycle through all stripes to update counts
                int pos = 0;
                int lastCheckpoint = 0;
                while (pos < size) {
                    evbelix_stride_actor2(pos, pos + stride);
                    pos += stride;
                    lastCheckpoint += 4;
                    mySync.awaitCheckpoint(lastCheckpoint);
                }
                if (mySync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    break; // while
                } else {
                    // Quarter 1 of the array is judged, recorded and reset by this thread.
                    evbelix_consume_reinit(counter, ss, rs, s, size, 1);
                    if (mySync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    mySync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
this.rs = null;
this.s = null;
        }
    }

    /**
     * Same pass structure, using map slot 2 and quarter 2 and calling actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_L1__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor3(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync mySync = workerSync;
                // cycle through all stripes to update counts
                int pos = 0;
                int lastCheckpoint = 0;
                while (pos < size) {
                    evbelix_stride_actor3(pos, pos + stride);
                    pos += stride;
                    lastCheckpoint += 4;
                    mySync.awaitCheckpoint(lastCheckpoint);
                }
                if (mySync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
                    break; // while
                } else {
                    // Any of the four workers may win tryStartUpdate, so this one may be the one
                    // that builds the next sync.
                    evbelix_consume_reinit(counter, ss, rs, s, size, 2);
                    if (mySync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    mySync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
this.rs = null;
this.s = null;
        }
    }

    /**
     * Same pass structure, using map slot 3 and the last quarter of the array, which runs up to
     * size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1__S1__S2__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_L1__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor4(L1_L1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync mySync = workerSync;
                // cycle through all stripes to update counts
                int pos = 0;
                int lastCheckpoint = 0;
                while (pos < size) {
                    evbelix_stride_actor4(pos, pos + stride);
                    pos += stride;
                    lastCheckpoint += 4;
                    mySync.awaitCheckpoint(lastCheckpoint);
                }
                if (mySync.stopping) {
                    // Quarter 3 ends at (3+1)*size/4, which equals size, so the last slot is
                    // always covered by this thread.
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
                    break; // while
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, size, 3);
                    if (mySync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    mySync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1__S2__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1__S2__S2_S2_Test s = ss[i];
                s.actor4();
            }
        }

        /**
         * Run by the caller after join, like the other workers' purge, to release the shared
         * arrays.
         */
        @Override
        public void purge() {
            this.ss = null;
this.rs = null;
this.s = null;
        }
    }

}
