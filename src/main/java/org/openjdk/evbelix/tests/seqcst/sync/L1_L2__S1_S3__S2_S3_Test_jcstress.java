/*
 * Drives three actor threads over arrays of test-state objects and counts the outcomes that each
 * arbiter call produces. sanityCheck first runs the actors once on a single instance. It then lets
 * the config size its strides through a resource estimator that measures allocation and time.
 * internalRun builds strideSize*strideCount instances, starts one CounterThread per actor, sleeps
 * for config.time and raises control.stopping. Each worker walks the shared arrays stride by
 * stride, meets the others at WorkerSync checkpoints, then arbitrates and resets its own third of
 * the arrays; workerSync is replaced every pass, and that replacement is how the stop flag reaches
 * the workers.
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

public final class L1_L2__S1_S3__S2_S3_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Replaced once per pass by whichever worker wins tryStartUpdate; volatile so the other
     * workers read the new instance when they begin their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_S3__S2_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws ends sanityCheck
     * before any stride sizing starts.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; t is passed null by the shown
     * caller, so only s and r matter.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_S3__S2_S3_Test t;
        L1_L2__S1_S3__S2_S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_S3__S2_S3_Test t, L1_L2__S1_S3__S2_S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

            /**
             * Drops the references so the instance and result can be collected once the thread has
             * been joined.
             */
            @Override
            public void purge() {
                t = null;
                s = null;
                r = null;
            }
        }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is only
     * held and cleared.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_S3__S2_S3_Test t;
        L1_L2__S1_S3__S2_S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_S3__S2_S3_Test t, L1_L2__S1_S3__S2_S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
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
     * Same shape again for actor3, which also takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_S3__S2_S3_Test t;
        L1_L2__S1_S3__S2_S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_S3__S2_S3_Test t, L1_L2__S1_S3__S2_S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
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
     * All three actors run at once on one instance and one result. Joins go in order 1, 2, 3 and
     * each throwable is rethrown as soon as it is found, so a failure in t2 or t3 surfaces only if
     * the earlier threads succeeded. arbiter runs after every join so it sees the final state, and
     * the single result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1_S3__S2_S3_Test s = new L1_L2__S1_S3__S2_S3_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every instance in sequence and returns the bytes this thread allocated
     * meanwhile, taken as the difference of two readings around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_S3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor1(L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, int size) {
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
     * As the actor1 resource thread, but it calls actor2, which takes no result, so only ss is
     * read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_S3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor2(L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, int size) {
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
     * As the actor2 resource thread, calling actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_S3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor3(L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Handed to config.adjustStrideCount. Each runWith call builds size fresh instances, runs the
     * three actors over them on separate threads, arbitrates, records into the shared counter and
     * adds the measured costs into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] costs) {
            // costs[0] collects allocated bytes and costs[1] elapsed nanoseconds; both are added
            // to, not assigned, so repeated calls accumulate. Example: size 100 gives 100
            // instances, 100 calls per actor and 100 recorded results.
            long lastTime = System.nanoTime();
            long lastBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1_S3__S2_S3_Test[] ss = new L1_L2__S1_S3__S2_S3_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__S1_S3__S2_S3_Test s = new L1_L2__S1_S3__S2_S3_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s; rs[c] = r;
            }


            Thread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            Thread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            Thread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            // All three threads start before any join, so the actors race on each instance as they
            // do in the real run.
            t1.start();
            t2.start();
            t3.start();

            // If a join is interrupted, that thread's byte count and purge are skipped and the
            // method carries on.
            try {
                t1.join();
                costs[0] += ((LongThread) t1).result();
                ((LongThread) t1).purge();
            } catch (InterruptedException e) {}

            try {
                t2.join();
                costs[0] += ((LongThread) t2).result();
                ((LongThread) t2).purge();
            } catch (InterruptedException e) {}

            try {
                t3.join();
                costs[0] += ((LongThread) t3).result();
                ((LongThread) t3).purge();
            } catch (InterruptedException e) {}

            // Arbitration waits until every actor thread has been joined so that it reads final
            // values; results are recorded only after all arbiter calls.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }


            long currTime = System.nanoTime();
            long currBytes = AllocProfileSupport.getAllocatedBytes();

            // The whole-call byte delta is added on top of the per-thread deltas summed above, so
            // it also covers setup, arbitration and recording.
            costs[0] += (currBytes - lastBytes);

            costs[1] += currTime - lastTime;
        }
    }

    /**
     * The estimator records into the same counter as the API check, so outcomes from the sizing
     * runs are counted as well.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns right after raising control.stopping; the workers only see the flag through a later
     * WorkerSync, so the returned threads may still be running.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Example: strideSize 10 and strideCount 5 give 50 instances, shared by all three workers.
        int stride = config.strideSize * config.strideCount;
        L1_L2__S1_S3__S2_S3_Test[] ss = new L1_L2__S1_S3__S2_S3_Test[stride];
        IIIII_Result[] rs = new IIIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            ss[c] = new L1_L2__S1_S3__S2_S3_Test();
            rs[c] = new IIIII_Result();
        }
        // Built with stopping false and a count of 3, one per worker thread.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is swallowed, so the run goes on without pinning.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(3);
        list.add(new EvbelixThread_actor1(ss, rs, null));
            list.add(new EvbelixThread_actor2(ss, rs, null));
            list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> t : list) {
            t.start();
        }

        // With time 0 or less the flag is raised at once, yet each worker still completes at least
        // two passes: the first WorkerSync was built with stopping false, and the flag arrives
        // only through its replacement.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        return list;
    }

    /**
     * Final pass for one worker: it arbitrates and records its slice without resetting anything.
     * Slices come from integer division; for example stride 100 gives aid 0 indices 0..32, aid 1
     * 33..65 and aid 2 66..99, so the three slices cover the array exactly once even when stride
     * is not a multiple of 3.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter,
              L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, L1_L2__S1_S3__S2_S3_Test s,
              int stride, int aid) {
        int off = stride * aid / 3;
        int off_end = stride * (aid+1) / 3;
        for (int c = off; c < off_end; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Per-pass consume over this worker's slice: arbitrate, zero the state fields, record, then
     * zero the result. Recording must come before the result is cleared or zeros would be counted,
     * and the state fields are zeroed so the next pass starts from initial values. The caller
     * invokes this only after its checkpoints, so the actors have finished with these instances.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter,
              L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, L1_L2__S1_S3__S2_S3_Test s,
              int stride, int aid) {
        int off = stride * aid / 3;
        int off_end = stride * (aid+1) / 3;
        for (int c = off; c < off_end; c++) {
            IIIII_Result r = rs[c];
            L1_L2__S1_S3__S2_S3_Test t = ss[c];
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            t.x3 = 0;

            counter.record(r, 1L);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1, pinned to localAffinityMap[0] when affinity is on. s is passed null by
     * internalRun, and the arrays are the same ones the other two workers use.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__S1_S3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_S3__S2_S3_Test s;

        public EvbelixThread_actor1(L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, L1_L2__S1_S3__S2_S3_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int stride = L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.strideSize * L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.strideCount;
            int size = L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.strideSize;
            int check = 0;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {

                // The sync is captured once per pass, so a replacement installed during the pass
                // does not change which object this pass waits on.
                WorkerSync sync = L1_L2__S1_S3__S2_S3_Test_jcstress.this.workerSync;

                check = 0;
                // Checkpoint targets grow by 3 per stride, one for each worker; with 5 strides the
                // targets are 3, 6, 9, 12 and 15.
                for (int off = 0; off < stride; off += size) {

                    evbelix_stride_actor1(off, off + size);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }

                // stopping is read from this pass's own sync, which copied control.stopping when
                // it was created.
                if (sync.stopping) {
                    L1_L2__S1_S3__S2_S3_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    return counter;
                }

                // Consumes slice 0 of the arrays; the other two workers take slices 1 and 2.
                L1_L2__S1_S3__S2_S3_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                
                // Only the worker for which tryStartUpdate returns true installs the next
                // WorkerSync, copying the current control.stopping; every worker then calls
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    L1_L2__S1_S3__S2_S3_Test_jcstress.this.workerSync = new WorkerSync(
                                          L1_L2__S1_S3__S2_S3_Test_jcstress.this.control.stopping,
                                          3, L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each instance in [off, off_end) and passes the paired result, which
         * receives actor1's reads.
         */
        private void evbelix_stride_actor1(int off, int off_end) {
            L1_L2__S1_S3__S2_S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = off; c < off_end; c++) {
                L1_L2__S1_S3__S2_S3_Test s = ss[c];
                IIIII_Result r = rs[c];

                int evbelix_check = r.evbelix_trap;

                s.actor1(r);
            }
        }

        /**
         * Clears the array references after the run so the instances can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same loop as the actor1 worker, with affinity slot 1 and consume slice 1; its stride calls
     * actor2, which takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1_S3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_S3__S2_S3_Test s;

        public EvbelixThread_actor2(L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, L1_L2__S1_S3__S2_S3_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int stride = L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.strideSize * L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.strideCount;
            int size = L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.strideSize;
            int check = 0;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {

                WorkerSync sync = L1_L2__S1_S3__S2_S3_Test_jcstress.this.workerSync;

                check = 0;
                for (int off = 0; off < stride; off += size) {

                    evbelix_stride_actor2(off, off + size);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    L1_L2__S1_S3__S2_S3_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    return counter;
                }

                L1_L2__S1_S3__S2_S3_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                
                if (sync.tryStartUpdate()) {
                    L1_L2__S1_S3__S2_S3_Test_jcstress.this.workerSync = new WorkerSync(
                                          L1_L2__S1_S3__S2_S3_Test_jcstress.this.control.stopping,
                                          3, L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int off, int off_end) {
            L1_L2__S1_S3__S2_S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = off; c < off_end; c++) {
                L1_L2__S1_S3__S2_S3_Test s = ss[c];
                s.actor2();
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
     * Same loop again, with affinity slot 2 and consume slice 2, calling actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1_S3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_S3__S2_S3_Test s;

        public EvbelixThread_actor3(L1_L2__S1_S3__S2_S3_Test[] ss, IIIII_Result[] rs, L1_L2__S1_S3__S2_S3_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int stride = L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.strideSize * L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.strideCount;
            int size = L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.strideSize;
            int check = 0;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {

                WorkerSync sync = L1_L2__S1_S3__S2_S3_Test_jcstress.this.workerSync;

                check = 0;
                for (int off = 0; off < stride; off += size) {

                    evbelix_stride_actor3(off, off + size);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    L1_L2__S1_S3__S2_S3_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    return counter;
                }

                L1_L2__S1_S3__S2_S3_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, stride, 2);
                
                if (sync.tryStartUpdate()) {
                    L1_L2__S1_S3__S2_S3_Test_jcstress.this.workerSync = new WorkerSync(
                                          L1_L2__S1_S3__S2_S3_Test_jcstress.this.control.stopping,
                                          3, L1_L2__S1_S3__S2_S3_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int off, int off_end) {
            L1_L2__S1_S3__S2_S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = off; c < off_end; c++) {
                L1_L2__S1_S3__S2_S3_Test s = ss[c];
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
