/*
 * Drives a three-thread concurrency test over L1_S2__S1_S3__S2_S3_Test states and counts the
 * IIII_Result outcomes. sanityCheck first runs each actor once on a single state, then hands a
 * resource estimator to config.adjustStrideCount. internalRun then allocates
 * strideSize*strideCount states and starts one worker per actor. After config.time milliseconds it
 * sets control.stopping. The workers share the state and result arrays and the volatile
 * workerSync. They step stride by stride through checkpoints, and after each full pass each
 * arbitrates and records its own third of the slots before resetting it.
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

public final class L1_S2__S1_S3__S2_S3_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Barrier shared by the three workers for one pass. It is volatile because the worker that
     * wins tryStartUpdate replaces it, and the others must read the new instance when they start
     * their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_S3__S2_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor or arbiter that throws fails
        // on a single instance before any sized run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s with the shared result r. t is only stored so purge
     * can clear it, and evbelix_sanityCheck_API passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_S3__S2_S3_Test t;
        L1_S2__S1_S3__S2_S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_S3__S2_S3_Test t, L1_S2__S1_S3__S2_S3_Test s, IIII_Result r) {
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
         * Drops the references after join so the finished thread no longer holds the state and
         * result.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1_S3__S2_S3_Test t;
        L1_S2__S1_S3__S2_S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_S3__S2_S3_Test t, L1_S2__S1_S3__S2_S3_Test s, IIII_Result r) {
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
     * Same shape as the actor1 wrapper, but calls actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_S3__S2_S3_Test t;
        L1_S2__S1_S3__S2_S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_S3__S2_S3_Test t, L1_S2__S1_S3__S2_S3_Test s, IIII_Result r) {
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
     * Starts all three actor threads on one fresh state before joining any, so the actors can
     * overlap. Threads are joined in order and any throwable is rethrown at once, leaving later
     * threads unjoined. Only after all three finish does arbiter read the final state into r, and
     * that single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1_S3__S2_S3_Test s = new L1_S2__S1_S3__S2_S3_Test();
        IIII_Result r = new IIII_Result();
        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        EvbelixThread_APICheck_actor3 t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over all size states and returns the bytes allocated in between, as the
     * difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_S3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_S3__S2_S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long origAlloc;
            long stopAlloc;
            origAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - origAlloc);
        }

        private void evbelix_check_actor1(L1_S2__S1_S3__S2_S3_Test[] sss, IIII_Result[] rrs, int size) {
            for (int c = 0; c < size; c++) {
                sss[c].actor1(rrs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor2 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_S3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_S3__S2_S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long origAlloc;
            long stopAlloc;
            origAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - origAlloc);
        }

        private void evbelix_check_actor2(L1_S2__S1_S3__S2_S3_Test[] sss, IIII_Result[] rrs, int size) {
            for (int c = 0; c < size; c++) {
                sss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_S3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_S3__S2_S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long origAlloc;
            long stopAlloc;
            origAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - origAlloc);
        }

        private void evbelix_check_actor3(L1_S2__S1_S3__S2_S3_Test[] sss, IIII_Result[] rrs, int size) {
            for (int c = 0; c < size; c++) {
                sss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator for sizing runs. Each runWith builds size fresh states and runs the three actors
     * over them in parallel threads. It then arbitrates and records every result, adding
     * allocation into resources[0] and elapsed nanoseconds into resources[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] resources) {
            // Time and allocation are sampled before the arrays are built, so the totals cover
            // setup, actors, arbitration and recording.
            long origTime = System.nanoTime();
            long origAlloc = AllocProfileSupport.getAllocatedBytes();
            {

                L1_S2__S1_S3__S2_S3_Test[] ss = new L1_S2__S1_S3__S2_S3_Test[size];
                IIII_Result[] rs = new IIII_Result[size];
                for (int c = 0; c < size; c++) {
                    L1_S2__S1_S3__S2_S3_Test s = new L1_S2__S1_S3__S2_S3_Test();
                    IIII_Result r = new IIII_Result();
                    ss[c] = s;
                    rs[c] = r;
                }
                LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                t1.start();
                t2.start();
                t3.start();
                // An interrupt while joining skips that thread's result and purge; the remaining
                // joins still run.
                try {
                    t1.join();
                    resources[0] += t1.result();
                    t1.purge();
                } catch (InterruptedException e) {}
                try {
                    t2.join();
                    resources[0] += t2.result();
                    t2.purge();
                } catch (InterruptedException e) {}
                try {
                    t3.join();
                    resources[0] += t3.result();
                    t3.purge();
                } catch (InterruptedException e) {}
                // Arbitration starts only after all three joins, so each arbiter call sees the
                // state its slot ended with.
                for (int c = 0; c < size; c++) {
                    ss[c].arbiter(rs[c]);
                }
                for (int c = 0; c < size; c++) {
                    counter.record(rs[c], 1);
                }
            }
            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // Values are added rather than assigned, so repeated calls accumulate in the caller's
            // array.
            resources[0] += (stopAlloc - origAlloc);
            resources[1] += (stopTime - origTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator e = new TestResourceEstimator(counter);
        // The estimator records into the same counter the API check used.
        config.adjustStrideCount(e);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {

        // Example: strideSize 50 and strideCount 20 give 1000 states, each paired with the result
        // at the same index.
        int size = config.strideSize * config.strideCount;
        L1_S2__S1_S3__S2_S3_Test[] ss = new L1_S2__S1_S3__S2_S3_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2__S1_S3__S2_S3_Test();
            rs[c] = new IIII_Result();
        }

        // Three parties, one per worker. It is created with false, which the workers read back as
        // s.stopping, so the first pass never ends the run.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the threads start, so a WorkerSync built while the run is timed copies
        // false.
        control.stopping = false;

        if (config.localAffinity) {
            // A failed bind is ignored and the run goes on unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) { }
        }

        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(3);

        // The null third argument is only passed on to the consume methods as their s parameter.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread j : list) {
            j.start();
        }

        // With time 0 or less there is no wait, and stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue regardless
            }
        }

        // Workers never read this directly. It is copied into the next WorkerSync, so each worker
        // stops after the first pass whose WorkerSync was built once this is true. The returned
        // threads may still be running.
        control.stopping = true;
        return list;
    }

    /**
     * Last pass for one worker: arbitrates and records the worker's third of the slots without
     * resetting them.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__S1_S3__S2_S3_Test[] ss, IIII_Result[] rs, L1_S2__S1_S3__S2_S3_Test s, int size, int worker) {
        // Example: size 1000 gives worker 0 the slots 0 to 332, worker 1 the slots 333 to 665 and
        // worker 2 the slots 666 to 999. With integer division the three ranges cover every index
        // exactly once.
        int start = size * worker / 3;
        int end = size * (worker + 1) / 3;
        for (int c = start; c < end; c++) {
            IIII_Result v = rs[c];
            ss[c].arbiter(v);
            counter.record(v, 1);
        }
    }

    /**
     * Uses the same split as the final consume. Arbitration must read the state before x1 to x3
     * are zeroed, and recording must happen before r1 to r4 are cleared, so the next pass starts
     * from zeroed state and results.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__S1_S3__S2_S3_Test[] ss, IIII_Result[] rs, L1_S2__S1_S3__S2_S3_Test s, int size, int worker) {
        int start = size * worker / 3;
        int end = size * (worker + 1) / 3;
        for (int c = start; c < end; c++) {
            IIII_Result v = rs[c];
            L1_S2__S1_S3__S2_S3_Test sc = ss[c];
            sc.arbiter(v);
            sc.x1 = 0;
            sc.x2 = 0;
            sc.x3 = 0;
            counter.record(v, 1);
            v.r1 = 0;
            v.r2 = 0;
            v.r3 = 0;
            v.r4 = 0;
        }
    }

    /**
     * Worker that runs actor1 over the shared arrays and returns a counter of the outcomes from
     * its own third of the slots. It is an inner class because it reads the runner's config,
     * control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_S2__S1_S3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_S3__S2_S3_Test test;

        public EvbelixThread_actor1(L1_S2__S1_S3__S2_S3_Test[] ss, IIII_Result[] rs, L1_S2__S1_S3__S2_S3_Test test) {
            super("EvbelixThread_actor1");

            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;

            int strideSize = config.strideSize;

            L1_S2__S1_S3__S2_S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_S2__S1_S3__S2_S3_Test test = this.test;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Pins this thread to entry 0 of localAffinityMap; the actor2 and actor3 workers
                // use entries 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass reads workerSync once and uses that instance for every checkpoint and for
            // the stop test, even if another worker replaces the field mid-pass.
            while (true) {
                final WorkerSync s = workerSync;
                int check = 0;
                for (int idx = 0; idx < size; idx += strideSize) {
                    int start = idx;
                    int end = idx + strideSize;
                    evbelix_stride_actor1(start, end);
                    // The checkpoint target grows by 3 per stride, one per worker. With
                    // strideCount 20 the last checkpoint of a pass is 60.
                    check += 3;
                    s.awaitCheckpoint(check);
                }
                // The stop test reads the flag fixed in this pass's WorkerSync, so all three
                // workers take the same branch for the pass.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                    // Only the worker winning tryStartUpdate installs the next WorkerSync, copying
                    // control.stopping into it. Every worker calls postUpdate, winner or not.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }

            }
            return counter;
        }

        /**
         * Calls actor1 on each slot in [start, end) with its matching result. end stays within
         * size because size is a whole number of strides.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1_S3__S2_S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1_S3__S2_S3_Test s = ss[c];
                IIII_Result result = rs[c];
                int trap = result.evbelix_trap;
                s.actor1(result);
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
     * Worker for actor2. It runs the same pass, checkpoint and consume loop as the actor1 worker,
     * using worker index 1 and affinity entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_S2__S1_S3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_S3__S2_S3_Test test;

        public EvbelixThread_actor2(L1_S2__S1_S3__S2_S3_Test[] ss, IIII_Result[] rs, L1_S2__S1_S3__S2_S3_Test test) {
            super("EvbelixThread_actor2");

            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;

            int strideSize = config.strideSize;

            L1_S2__S1_S3__S2_S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_S2__S1_S3__S2_S3_Test test = this.test;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int check = 0;
                for (int idx = 0; idx < size; idx += strideSize) {
                    int start = idx;
                    int end = idx + strideSize;
                    evbelix_stride_actor2(start, end);
                    check += 3;
                    s.awaitCheckpoint(check);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                    // Same election as the actor1 worker: one winner builds the next WorkerSync,
                    // and all three call postUpdate.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }

            }
            return counter;
        }

        /**
         * actor2 takes no result, so only the state array is used per slot.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1_S3__S2_S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1_S3__S2_S3_Test s = ss[c];
                s.actor2();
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
     * Worker for actor3. It runs the same loop as the other workers, using worker index 2 and
     * affinity entry 2, which consumes the last third, up to size.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_S2__S1_S3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_S3__S2_S3_Test test;

        public EvbelixThread_actor3(L1_S2__S1_S3__S2_S3_Test[] ss, IIII_Result[] rs, L1_S2__S1_S3__S2_S3_Test test) {
            super("EvbelixThread_actor3");

            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;

            int strideSize = config.strideSize;

            L1_S2__S1_S3__S2_S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_S2__S1_S3__S2_S3_Test test = this.test;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int check = 0;
                for (int idx = 0; idx < size; idx += strideSize) {
                    int start = idx;
                    int end = idx + strideSize;
                    evbelix_stride_actor3(start, end);
                    check += 3;
                    s.awaitCheckpoint(check);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 2);
                    // Same election as the other workers: one winner installs the next WorkerSync.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }

            }
            return counter;
        }

        /**
         * Calls actor3 on each state in the stride; actor3 takes no result here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1_S3__S2_S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1_S3__S2_S3_Test s = ss[c];
                s.actor3();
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
