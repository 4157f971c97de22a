/*
 * Runs L1_L2__L1_S1__S2_Test under the forked harness. sanityCheck first runs each actor once on
 * its own thread and then the arbiter, and then passes a resource estimator to the config so it
 * can size the stride count from timed, allocation-measured batches. internalRun fills totalSize
 * state/result pairs, starts one CounterThread per actor and sets control.stopping after
 * config.time. Each worker walks every instance stride by stride and meets the others at
 * WorkerSync checkpoints. After each full pass, each worker consumes and resets its own third of
 * the arrays, and one worker publishes a fresh WorkerSync; a pass ending on a stopping sync makes
 * every worker do a final consume and return its counter.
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

public final class L1_L2__L1_S1__S2_Test_jcstress extends Runner<IIIII_Result> {

    public L1_L2__L1_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Rendezvous shared by the three workers for the current pass; it is replaced after each pass,
     * and it is volatile so a worker reading it at the top of its loop sees the instance the
     * updating worker published.
     */
    volatile WorkerSync workerSync;

    /**
     * The API check runs before the resource check, so an exception thrown by an actor stops the
     * check before any stride sizing happens.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared state for the API check; the caller passes null for
     * t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S1__S2_Test t;
        L1_L2__L1_S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_S1__S2_Test t, L1_L2__L1_S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Clears the references after the join, so the state and result are not held by a finished
         * thread object.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S1__S2_Test t;
        L1_L2__L1_S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_S1__S2_Test t, L1_L2__L1_S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S1__S2_Test t;
        L1_L2__L1_S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_S1__S2_Test t, L1_L2__L1_S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * One state object and one result are shared by all three threads, so the actors really
     * contend on the same x1 and x2. The threads are started together and joined in order, and the
     * arbiter runs only after all three have joined so it reads the final field values. The single
     * outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__L1_S1__S2_Test s = new L1_L2__L1_S1__S2_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        t1.join();
        // A non-null throwable() is rethrown here, so a failing actor ends the sanity check before
        // the arbiter runs or anything is recorded.
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();

        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();

        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();

        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every instance of a batch and returns the bytes this thread allocated while
     * doing so, measured as the difference of two getAllocatedBytes readings; for example,
     * readings of 1000 and 1400 give 400.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        /**
         * Instance c always pairs with result c, the same pairing that the other actor threads and
         * the estimator's arbiter loop use.
         */
        private void evbelix_check_actor1(L1_L2__L1_S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        private void evbelix_check_actor2(L1_L2__L1_S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor3 takes no result, so rs is stored here but the loop below never indexes it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        private void evbelix_check_actor3(L1_L2__L1_S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of size instances for config.adjustStrideCount: allocatedBytes[0]
     * accumulates allocated bytes and allocatedBytes[1] accumulates elapsed nanoseconds, both
     * added to whatever the array already holds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] allocatedBytes) {
            // Both readings are taken before the arrays are built, so the setup and the arbiter
            // pass below count toward time and allocation.
            long pre1 = System.nanoTime();
            long pre2 = AllocProfileSupport.getAllocatedBytes();

            L1_L2__L1_S1__S2_Test[] ss = new L1_L2__L1_S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];

            for (int c = 0; c < size; c++) {
                L1_L2__L1_S1__S2_Test s = new L1_L2__L1_S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged;
            // the remaining joins still run.
            try {
                t1.join();
                allocatedBytes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignore) { }

            try {
                t2.join();
                allocatedBytes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignore) { }

            try {
                t3.join();
                allocatedBytes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ignore) { }

            // The arbiter pass starts only after all three joins above, so each arbiter sees the
            // finished actor writes for its instance.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long post1 = System.nanoTime();
            long post2 = AllocProfileSupport.getAllocatedBytes();

            // allocatedBytes[0] now sums the three worker threads' allocations plus this thread's
            // own allocations for the arrays, the objects, the arbiter calls and the recording.
            allocatedBytes[0] += (post2 - pre2);
            allocatedBytes[1] += (post1 - pre1);
        }
    }

    /**
     * The stride count left in config after this call determines totalSize in internalRun.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * totalSize is strideSize * strideCount; for example, a stride size of 100 and 10 strides give
     * 1000 fresh state/result pairs, all shared by the three workers. The workers are started and
     * returned without being joined, and control.stopping is raised after config.time
     * milliseconds.
     */
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int totalSize = config.strideSize * config.strideCount;
        L1_L2__L1_S1__S2_Test[] ss = new L1_L2__L1_S1__S2_Test[totalSize];
        IIIII_Result[] rs = new IIIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_L2__L1_S1__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The first sync is created with stopping false and 3 parties, one for each actor thread,
        // so at least one full pass is always made.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start because every WorkerSync made after a pass copies
        // control.stopping; a leftover true would end the run after its second pass.
        control.stopping = false;

        if (config.localAffinity) {
            // Affinity binding is best effort here; an exception is ignored and the run continues
            // unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<CounterThread<IIIII_Result>> workerList = new ArrayList<>(3);

        workerList.add(new EvbelixThread_actor1(ss, rs, null));
        workerList.add(new EvbelixThread_actor2(ss, rs, null));
        workerList.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> worker : workerList) {
            worker.start();
        }

        // With time 0 or less, stopping is set at once: pass 1 uses the false sync, the worker
        // that updates then publishes a sync carrying true, and pass 2 ends with the final
        // consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        control.stopping = true;

        return workerList;
    }

    /**
     * Splits [0, totalSize) into three contiguous ranges by worker index; for example, with
     * totalSize 10, index 0 gets 0..3, index 1 gets 3..6 and index 2 gets 6..10, so floor division
     * leaves no gap or overlap. Each arbiter runs and its result is recorded, with no reset
     * because no later pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L1_S1__S2_Test[] ss, IIIII_Result rs[], L1_L2__L1_S1__S2_Test sf, int totalSize, int index) {
        int a = index * totalSize / 3;
        int b = (index + 1) * totalSize / 3;
        for (int c = a; c < b; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same three-way split as the final consume, but after the arbiter each state and
     * result is zeroed back to the values a fresh object has, so the next pass starts from x1 = x2
     * = 0. The arbiter must run before x1 and x2 are cleared, and record is called before r's
     * fields are zeroed.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L1_S1__S2_Test[] ss, IIIII_Result rs[], L1_L2__L1_S1__S2_Test sf, int totalSize, int index) {
        int a = index * totalSize / 3;
        int b = (index + 1) * totalSize / 3;
        for (int c = a; c < b; c++) {
            IIIII_Result r = rs[c];
            L1_L2__L1_S1__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Inner, non-static class because it reads the enclosing runner's config, control and
     * workerSync fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L1_S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs passes over all instances until a pass ends on a sync marked stopping, and
         * accumulates outcomes from its third of the arrays (index 0) into its own counter.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so every checkpoint of this pass uses the same
                // instance even if another worker publishes a new one meanwhile.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int index = 0; index < totalSize; index += strideSize) {
                    evbelix_stride_actor1(index, index + strideSize);
                    // The target grows by the party count for each stride; with 4 strides, the
                    // checkpoints awaited are 3, 6, 9 and 12.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping is tested only after a complete pass, and all three workers test the
                // same sync object, so they leave after the same pass.
                if (sync.stopping) { break; } // safe to consume

                // Consume and re-initialize
                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 0);
                // Only the worker whose tryStartUpdate succeeds publishes the next sync, which
                // copies the current control.stopping; every worker calls postUpdate whether or
                // not it updated.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Consumes this worker's third of the arrays one last time, for the pass that ended on
            // the stopping sync.
            evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 0);

            return counter;
        }

        /**
         * The fields are copied to locals so the loop indexes the arrays directly; instance c is
         * paired with result c.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L1_S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int v = r.evbelix_trap;
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same pass, checkpoint and consume protocol as the actor1 worker, but it runs actor2, binds
     * to localAffinityMap[1] and consumes the middle third of the arrays (index 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L1_S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int index = 0; index < totalSize; index += strideSize) {
                    evbelix_stride_actor2(index, index + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) { break; } // safe to consume

                // Consume and re-initialize
                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 1);
                // As with actor1, only a successful tryStartUpdate publishes the next sync, while
                // postUpdate runs for every worker.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 1);

            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L1_S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int v = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same protocol again for actor3, with localAffinityMap[2] and the last third of the arrays
     * (index 2); its stride never touches rs because actor3 takes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L1_S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int index = 0; index < totalSize; index += strideSize) {
                    evbelix_stride_actor3(index, index + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) { break; } // safe to consume

                // Consume and re-initialize
                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // The last range runs up to totalSize itself, so it receives any remainder the floor
            // division leaves.
            evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 2);

            return counter;
        }

        /**
         * Only the state array is walked, since actor3 writes x2 and produces no result values.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
