/*
 * Runs the three actors of L1_S2_S3__L2_L3__S1_Test concurrently over many instances and counts
 * the outcomes the arbiter reports. sanityCheck first runs one instance on three plain threads to
 * surface exceptions, then hands the config an estimator that times a trial run and measures its
 * allocation. internalRun allocates strideSize * strideCount instances and results, starts one
 * worker per actor, and raises control.stopping after config.time milliseconds. Each worker walks
 * every instance stride by stride, meeting the others at a shared WorkerSync checkpoint. Between
 * rounds it arbitrates, records and resets its own third of the arrays, and one worker swaps in a
 * fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_S2_S3__L2_L3__S1_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate, and read once by each
     * worker at the start of every round. It is volatile so that the new object, and its stopping
     * flag, become visible to the other two workers.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S3__L2_L3__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an actor that throws fails the test before any timing work or
     * stride adjustment is done.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }

    /**
     * Runs actor1 once on instance s with result r. purge clears the references after a successful
     * join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S3__L2_L3__S1_Test t;
        L1_S2_S3__L2_L3__S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__L2_L3__S1_Test t, L1_S2_S3__L2_L3__S1_Test s, IIIIII_Result r) {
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
     * Same as the actor1 check thread, but it calls actor2, which fills r.r2 and r.r3.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__L2_L3__S1_Test t;
        L1_S2_S3__L2_L3__S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__L2_L3__S1_Test t, L1_S2_S3__L2_L3__S1_Test s, IIIIII_Result r) {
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
     * Calls actor3, which takes no result, so r is held here and then cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S3__L2_L3__S1_Test t;
        L1_S2_S3__L2_L3__S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__L2_L3__S1_Test t, L1_S2_S3__L2_L3__S1_Test s, IIIIII_Result r) {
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
     * All three threads start before any join, so the actors can overlap on the single instance t.
     * Joins run in the order thread1, thread2, thread3. The first stored throwable found is
     * rethrown at once, which leaves the later threads unjoined. Only when all three finish
     * cleanly does the arbiter run, and then exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_S2_S3__L2_L3__S1_Test t = new L1_S2_S3__L2_L3__S1_Test();
        IIIIII_Result r = new IIIIII_Result();

        // Launch the requisite number of threads, and wait for them to complete.
        // The first failure found is rethrown to the caller.
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        thread1.start();
        thread2.start();
        thread3.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        } else {
            thread1.purge();
        }
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        } else {
            thread2.purge();
        }
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        } else {
            thread3.purge();
        }

        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances. It returns the bytes this thread allocated
     * meanwhile, taken as the difference of two AllocProfileSupport readings around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S3__L2_L3__S1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor1(L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, int size) {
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
     * Like the actor1 resource thread, but it drives actor2 into each matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__L2_L3__S1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, int size) {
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

    /**
     * Drives actor3 over each instance. rs is held but never passed, because actor3 takes no
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S3__L2_L3__S1_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor3(L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, int size) {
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

    /**
     * Measures one trial run of size instances. sink[0] gets the bytes allocated by the three
     * actor threads plus the main thread, and sink[1] gets the main thread's elapsed nanoseconds.
     * Both are added to whatever the caller already put there.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            long mainTimeBefore = System.nanoTime();
            long mainMemoryBefore = AllocProfileSupport.getAllocatedBytes();

            // Keep all instances around to defend from dead code elimination.
            L1_S2_S3__L2_L3__S1_Test[] ss = new L1_S2_S3__L2_L3__S1_Test[size];
            IIIIII_Result[] rs = new IIIIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2_S3__L2_L3__S1_Test t = new L1_S2_S3__L2_L3__S1_Test();
                IIIIII_Result r = new IIIIII_Result();
                ss[i] = t;
                rs[i] = r;
            }

            // Launch the requisite number of threads, and wait for them to complete.
            // Interruptions are ignored.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, that thread's bytes are left out of sink[0] and its purge
            // is skipped. The run still goes on to the next thread.
            try {
                t1.join();
                sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                sink[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t3.join();
                sink[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // Get the results out, to defend from dead code elimination:
            for (int i = 0; i < size; i++) {
                L1_S2_S3__L2_L3__S1_Test t = ss[i];
                IIIIII_Result r = rs[i];
                t.arbiter(r);
            }

            // Feed the results back to Counter to defend from dead code elimination:
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long mainTimeAfter = System.nanoTime();
            long mainMemoryAfter = AllocProfileSupport.getAllocatedBytes();
            // The main thread's own difference covers both arrays, every instance and result, the
            // worker thread objects and the arbiter loop. For example, size 1000 means 2000
            // objects plus two arrays before any actor runs.
            sink[0] += (mainMemoryAfter - mainMemoryBefore);
            sink[1] += (mainTimeAfter - mainTimeBefore);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        // Passes the config an estimator bound to counter, so any trial runs it performs record
        // their outcomes into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // Total instances per round. For example, strideSize 50 and strideCount 20 give 1000
        // instances, which every worker walks in 20 strides of 50.
        int totalSize = config.strideSize * config.strideCount;

        final L1_S2_S3__L2_L3__S1_Test[] ss = new L1_S2_S3__L2_L3__S1_Test[totalSize];
        final IIIIII_Result[] rs = new IIIIII_Result[totalSize];

        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_S2_S3__L2_L3__S1_Test();
            rs[c] = new IIIIII_Result();
        }

        // Starts with stopping false and three parties, one per actor, so the first round runs a
        // full pass before any worker can leave.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        final ArrayList<CounterThread<IIIIII_Result>> threads =
                        new ArrayList<>(3);

        // prepare all threads
        control.stopping = false;
        // use external affinity condition for bulk init
        if (config.localAffinity) {
            // A failed bind is ignored, and initialisation then just runs unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // pass!
            }
        }
        // Each worker gets the same shared arrays and a null test instance, and picks its
        // per-instance work by index from ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        // queue threads to start simultaneously
        for (CounterThread<IIIIII_Result> cs : threads) {
            cs.start();
        }
        // sleep to let them perform
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // pass
            }
        }
        // Workers only see this through a WorkerSync created after this point. The round in
        // progress finishes, the next replacement carries stopping true, and the round run with it
        // ends in a break. With config.time 0 the first WorkerSync still has stopping false, so at
        // least two full rounds run.
        control.stopping = true;

        // The threads are returned still running, without being joined here.
        return threads;
    }

    /**
     * The chunk bounds multiply before dividing, so the three chunks tile the array without gaps:
     * with totalSize 10, claimIds 0, 1 and 2 get [0,3), [3,6) and [6,10). This runs once after the
     * final round, so instances are arbitrated and recorded but not reset.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> c, L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, L1_S2_S3__L2_L3__S1_Test s, int totalSize, int claimId) {
        // each of the 3 threads consumes its own chunk
        int start = claimId * totalSize / 3;
        int end = (claimId + 1) * totalSize / 3;

        for (int i = start; i < end; i++) {
            IIIIII_Result r = rs[i];
            ss[i].arbiter(r);
            c.record(r, 1);
        }
    }

    /**
     * Each worker touches only its own chunk, so the three calls never write the same index. The
     * shared fields and all six result fields go back to 0, so the next round starts from the same
     * state as a freshly allocated instance. The result fields are zeroed only after r has been
     * passed to record.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> c, L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, L1_S2_S3__L2_L3__S1_Test s, int totalSize, int claimId) {
        // each of the 3 threads consumes and resets its own chunk
        int start = claimId * totalSize / 3;
        int end = (claimId + 1) * totalSize / 3;

        for (int i = start; i < end; i++) {
            IIIIII_Result r = rs[i];
            L1_S2_S3__L2_L3__S1_Test s1 = ss[i];
            s1.arbiter(r);
            s1.x1 = 0;
s1.x2 = 0;
s1.x3 = 0;
            c.record(r, 1);

            r.r1 = 0;
r.r2 = 0;
r.r3 = 0;
r.r4 = 0;
r.r5 = 0;
r.r6 = 0;
        }
    }

    /**
     * Non-static, so it reads the runner's config, control and workerSync directly. It drives
     * actor1 over the shared arrays and returns the counter it filled.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {

        L1_S2_S3__L2_L3__S1_Test[] ss;
        IIIIII_Result[] rs;

        L1_S2_S3__L2_L3__S1_Test test;

        public EvbelixThread_actor1(L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, L1_S2_S3__L2_L3__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks every instance in strides. sync grows by 3 per stride, one per party,
         * so after the k-th stride every worker passes the same value 3k to awaitCheckpoint; with
         * 20 strides the last checkpoint is 60. workerSync is read once per round into ws, so the
         * whole round uses one object even if it is replaced meanwhile.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIIII_Result> c = new Counter<IIIIII_Result>();

            // use external affinity condition for bulk init
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to the first actor, while the other workers
                // use slots 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                int sync = 0;
                WorkerSync ws = workerSync;

                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);

                    sync += 3;
                    ws.awaitCheckpoint(sync);
                }
                // The flag is tested only after a complete pass, so this worker's pass over every
                // instance is finished before it stops.
                if (ws.stopping)
                    break;

                evbelix_consume_reinit(c, ss, rs, null, totalSize, 0);
                // Only the worker for which tryStartUpdate returns true installs the next
                // WorkerSync, taking the current control.stopping value. All three then call
                // postUpdate on the old one.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                ws.postUpdate();
            }

            // Chunk 0 is recorded without a reset, because the arrays are not used for another
            // round.
            evbelix_ni_consume_final(c, ss, rs, null, totalSize, 0);
            return c;
        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_S2_S3__L2_L3__S1_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            // current loop stride:
            for (int c = start; c < end; c++) {
                L1_S2_S3__L2_L3__S1_Test s = ss[c];
                IIIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same round structure as the actor1 worker, bound to affinity slot 1 and consuming chunk 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {

        L1_S2_S3__L2_L3__S1_Test[] ss;
        IIIIII_Result[] rs;

        L1_S2_S3__L2_L3__S1_Test test;

        public EvbelixThread_actor2(L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, L1_S2_S3__L2_L3__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIIII_Result> c = new Counter<IIIIII_Result>();

            // use external affinity condition for bulk init
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                int sync = 0;
                WorkerSync ws = workerSync;

                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);

                    sync += 3;
                    ws.awaitCheckpoint(sync);
                }
                if (ws.stopping)
                    break;

                evbelix_consume_reinit(c, ss, rs, null, totalSize, 1);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                ws.postUpdate();
            }

            // Chunk 1 gets its final arbitration here, between chunk 0 and chunk 2.
            evbelix_ni_consume_final(c, ss, rs, null, totalSize, 1);
            return c;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S2_S3__L2_L3__S1_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            // current loop stride:
            for (int c = start; c < end; c++) {
                L1_S2_S3__L2_L3__S1_Test s = ss[c];
                IIIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Same round structure again for actor3, using affinity slot 2 and chunk 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {

        L1_S2_S3__L2_L3__S1_Test[] ss;
        IIIIII_Result[] rs;

        L1_S2_S3__L2_L3__S1_Test test;

        public EvbelixThread_actor3(L1_S2_S3__L2_L3__S1_Test[] ss, IIIIII_Result[] rs, L1_S2_S3__L2_L3__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIIII_Result> c = new Counter<IIIIII_Result>();

            // use external affinity condition for bulk init
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                int sync = 0;
                WorkerSync ws = workerSync;

                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);

                    sync += 3;
                    ws.awaitCheckpoint(sync);
                }
                if (ws.stopping)
                    break;

                evbelix_consume_reinit(c, ss, rs, null, totalSize, 2);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                ws.postUpdate();
            }

            // Together with the calls for chunks 0 and 1, this covers every index exactly once in
            // the final tally.
            evbelix_ni_consume_final(c, ss, rs, null, totalSize, 2);
            return c;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S2_S3__L2_L3__S1_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            // current loop stride:
            for (int c = start; c < end; c++) {
                // No result is fetched in this stride, since actor3 takes no result argument.
                L1_S2_S3__L2_L3__S1_Test s = ss[c];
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
