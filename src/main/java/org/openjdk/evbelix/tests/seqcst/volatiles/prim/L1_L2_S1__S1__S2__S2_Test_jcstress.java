/*
 * Runs four actor methods of a test class concurrently on shared arrays of test objects and
 * IIII_Result slots, and counts how often each arbiter outcome occurs. sanityCheck runs the actors
 * once on a single instance, then times a batch through TestResourceEstimator, which
 * config.adjustStrideCount receives. internalRun allocates strideSize*strideCount objects, starts
 * one CounterThread per actor, sleeps config.time milliseconds and raises control.stopping.
 * Workers walk the arrays stride by stride and meet at a WorkerSync checkpoint after each stride.
 * Between passes each worker judges, records and resets its own quarter, and whichever worker wins
 * tryStartUpdate publishes a fresh WorkerSync through the volatile workerSync field.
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

public final class L1_L2_S1__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Barrier shared by the four workers for the current pass. It is volatile so that a
     * replacement written by one worker at the end of a pass is seen by the others when they read
     * it at the top of the next pass.
     */
    volatile WorkerSync workerSync;

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception from an actor or the
        // arbiter surfaces from one plain run before any batch is sized.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

public L1_L2_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs actor1 once on the shared instance s, passing the shared result r; purge drops the
     * references after the join so the objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        IIII_Result r;

        
        public EvbelixThread_APICheck_actor1(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        
        public void internalRun() {
            s.actor1(r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        IIII_Result r;

        
        public EvbelixThread_APICheck_actor2(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        
        public void internalRun() {
            s.actor2();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Single-shot runner for actor3, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        IIII_Result r;

        
        public EvbelixThread_APICheck_actor3(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, IIII_Result r) {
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
     * Single-shot runner for actor4, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        IIII_Result r;

        
        public EvbelixThread_APICheck_actor4(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        
        public void internalRun() {
            s.actor4();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Each actor runs in its own thread against one shared instance and one shared result. Joins
     * go in actor order, and the first stored throwable found is rethrown. If none is found,
     * arbiter fills r and the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2_S1__S1__S2__S2_Test t = new L1_L2_S1__S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so by the Java join rule it sees every actor's
        // writes.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the whole batch, index by index. It returns how many bytes this thread
     * allocated meanwhile, as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        
        public EvbelixThread_ResourceCheck_actor1(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        
        /**
         * Readings of 1000 and 1400 bytes give a result of 400.
         */
        public long internalRun() {
            long current = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long result = AllocProfileSupport.getAllocatedBytes();
            return result - current;
        }

        /**
         * No strides or checkpoints here: the thread sweeps indices 0 to count-1 without waiting
         * for the other workers.
         */
        private void evbelix_check_actor1(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Allocation-measuring sweep for actor2; rs is held but actor2 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        
        public EvbelixThread_ResourceCheck_actor2(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        
        public long internalRun() {
            long current = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long result = AllocProfileSupport.getAllocatedBytes();
            return result - current;
        }

        private void evbelix_check_actor2(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Allocation-measuring sweep for actor3 over the full batch.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        
        public EvbelixThread_ResourceCheck_actor3(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        
        public long internalRun() {
            long current = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long result = AllocProfileSupport.getAllocatedBytes();
            return result - current;
        }

        private void evbelix_check_actor3(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Allocation-measuring sweep for actor4 over the full batch.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        
        public EvbelixThread_ResourceCheck_actor4(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        
        public long internalRun() {
            long current = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long result = AllocProfileSupport.getAllocatedBytes();
            return result - current;
        }

        private void evbelix_check_actor4(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor4();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Times one batch of batchSize fresh instances and adds its cost to the caller's ret array:
     * ret[0] gathers bytes and ret[1] gathers nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        
        /**
         * ret is added to, not overwritten, so repeated calls sum. ret[0] gets each worker's own
         * allocation delta plus the whole-call delta measured on this thread. That whole-call
         * delta starts before the arrays are allocated.
         */
        public void runWith(int batchSize, long[] ret) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_L2_S1__S1__S2__S2_Test[] ss = new L1_L2_S1__S1__S2__S2_Test[batchSize];
            IIII_Result[] rs = new IIII_Result[batchSize];

            // Each slot gets its own fresh instance and result, so the four sweeping threads meet
            // only at equal indices.
            for (int i = 0; i < batchSize; i++) {
                L1_L2_S1__S1__S2__S2_Test s = new L1_L2_S1__S1__S2__S2_Test();
                rs[i] = new IIII_Result();
                ss[i] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, batchSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, batchSize);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupt during a join skips adding that worker's bytes and its purge. The
            // method then moves on to the next worker.
            try {
                t1.join();
                ret[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                ret[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                ret[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                ret[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // arbiter runs for every index only after all four joins. Every result is then
            // recorded once into the counter passed to sanityCheck.
            for (int i = 0; i < batchSize; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < batchSize; i++) {
                counter.record(rs[i], 1);
            }
            long stop = System.nanoTime();
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            // With startBytes 5000 and stopBytes 9000, 4000 is added on top of the per-worker sums
            // already in ret[0].
            ret[0] += (stopBytes - startBytes);
            ret[1] += (stop - start);
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount, which decides when and with what batchSize
     * runWith is called. Outcomes from those calls land in the same counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // strideSize 100 and strideCount 40 give 4000 instances and 4000 results. All four workers
        // use each one at the same index.
        int size = config.strideSize * config.strideCount;
        L1_L2_S1__S1__S2__S2_Test[] ss = new L1_L2_S1__S1__S2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        L1_L2_S1__S1__S2__S2_Test s = null;
        // Every slot is filled before any worker starts, so the stride loops never meet a null.
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L2_S1__S1__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
        // The first barrier has stopping false and four parties, one per actor. It must be set
        // before the threads start, since each worker reads it at the top of its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared so that WorkerSync objects built between passes carry false until the sleep
        // below ends.
        control.stopping = false;
        // Failures of tryBind are ignored. The workers' own bind calls use localAffinityMap
        // entries 0 to 3.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // s is null here, so each worker's test field starts null. The workers pass null in that
        // position to the consume methods as well.
        threads.add(new L1_L2_S1__S1__S2__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, s));
        threads.add(new L1_L2_S1__S1__S2__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, s));
        threads.add(new L1_L2_S1__S1__S2__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, s));
        threads.add(new L1_L2_S1__S1__S2__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, s));
        for (CounterThread t : threads) {
            t.start();
        }
        // Run length is config.time milliseconds; with 0 or less, stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers stop only through a WorkerSync: a sync built after this write carries true, and
        // a pass run on it ends in break. The threads are returned still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Consume this thread's share of the results in the batch, without reinit
     */

    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test s, int size, int spawnId) {
        // Worker spawnId takes indices from spawnId*size/4 up to (spawnId+1)*size/4. The four
        // ranges are disjoint and cover the array even when size is not a multiple of 4: size 10
        // gives 0-2, 2-5, 5-7 and 7-10.
        int start = spawnId * size / 4;
        int stop = (spawnId + 1) * size / 4;
        // Final pass: results are judged and recorded, but objects keep their values, since no
        // pass follows.
        for (int c = start; c < stop; c++) {
            IIII_Result r = rs[c];
            L1_L2_S1__S1__S2__S2_Test t = ss[c];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between passes, each worker judges and records its own quarter. It then zeroes x1, x2 and r1
     * to r4 so the next pass starts from the same state. The range split matches
     * evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test s, int size, int spawnId) {
        int start = spawnId * size / 4;
        int stop = (spawnId + 1) * size / 4;
        for (int c = start; c < stop; c++) {
            IIII_Result r = rs[c];
            L1_L2_S1__S1__S2__S2_Test t = ss[c];
            // Order matters: arbiter reads the object before x1 and x2 are cleared, and record
            // receives r before its fields are zeroed.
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
     * Worker for actor1. It is an inner class so it can read config, control and workerSync from
     * the enclosing runner. It is the only worker that passes a result slot to its actor.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;

        
        public EvbelixThread_actor1(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each outer iteration is one pass over all size slots in strides of strideSize. After
         * every stride the checkpoint grows by 4, the party count, and is handed to
         * awaitCheckpoint. strideSize 100 and strideCount 3 give checkpoints 4, 8 and 12.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int step = L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                // Worker 0 pins itself to the first entry of the affinity map.
                AffinitySupport.bind(L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass and used for every checkpoint of that pass.
                WorkerSync sync = L1_L2_S1__S1__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                int start = 0;
                while (start < size) {
                    evbelix_stride_actor1(start, start + step);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    start += step;
                }
                // Breaking here skips the reset, so the last pass's results are handled by
                // evbelix_ni_consume_final below.
                if (sync.stopping) break;
                // spawnId 0 selects the first quarter of the arrays.
                L1_L2_S1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only a worker whose tryStartUpdate returns true builds the next WorkerSync. The
                // new sync copies control.stopping, which is how the end of the run reaches the
                // workers.
                if (sync.tryStartUpdate()) {
                    L1_L2_S1__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it built the new
                // one.
                sync.postUpdate();
            }
            L1_L2_S1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }
        /**
         * Applies actor1 to slots start through stop-1, each with its own result slot.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            L1_L2_S1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                L1_L2_S1__S1__S2__S2_Test t = ss[c];
                IIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                t.actor1(r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor2, bound to localAffinityMap[1] and consuming the second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;

        
        public EvbelixThread_actor2(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass and checkpoint scheme as actor1. Checkpoint values must stay in step across
         * all four workers.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int step = L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = L1_L2_S1__S1__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                int start = 0;
                while (start < size) {
                    evbelix_stride_actor2(start, start + step);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    start += step;
                }
                if (sync.stopping) break;
                // spawnId 1 selects indices size/4 up to 2*size/4.
                L1_L2_S1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    L1_L2_S1__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            L1_L2_S1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }
        /**
         * actor2 takes no result, so rs is not read in this loop.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            L1_L2_S1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                L1_L2_S1__S1__S2__S2_Test t = ss[c];
                t.actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor3, bound to localAffinityMap[2] and consuming the third quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;

        
        public EvbelixThread_actor3(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass and checkpoint scheme as the other workers. Any change to strides or
         * checkpoint steps must be made in all four.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int step = L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = L1_L2_S1__S1__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                int start = 0;
                while (start < size) {
                    evbelix_stride_actor3(start, start + step);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    start += step;
                }
                if (sync.stopping) break;
                // spawnId 2 selects indices 2*size/4 up to 3*size/4.
                L1_L2_S1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    L1_L2_S1__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            L1_L2_S1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }
        /**
         * Calls actor3 on each object in the stride, with no result argument.
         */
        private void evbelix_stride_actor3(int start, int stop) {
            L1_L2_S1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                L1_L2_S1__S1__S2__S2_Test t = ss[c];
                t.actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor4, bound to localAffinityMap[3] and consuming the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;

        
        public EvbelixThread_actor4(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass and checkpoint scheme as the other workers. It exits only after a pass on a
         * sync whose stopping flag is true.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int step = L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = L1_L2_S1__S1__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                int start = 0;
                while (start < size) {
                    evbelix_stride_actor4(start, start + step);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    start += step;
                }
                if (sync.stopping) break;
                // spawnId 3 selects indices 3*size/4 up to size, so any remainder from the
                // division falls here.
                L1_L2_S1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    L1_L2_S1__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L2_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final consumption of the last quarter, without reset, after the stopping pass.
            L1_L2_S1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
        }
        /**
         * Calls actor4 on each object in the stride, with no result argument.
         */
        private void evbelix_stride_actor4(int start, int stop) {
            L1_L2_S1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                L1_L2_S1__S1__S2__S2_Test t = ss[c];
                t.actor4();
            }
        }
        /**
         * Drops the array references once the thread is done so the batch can be collected.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
