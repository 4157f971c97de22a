/*
 * Runs a four-thread stress test of S1_L1__S1_L1__S2__S2_Test and counts the IIII_Result values
 * that its arbiter produces. sanityCheck runs first. It makes one single-instance pass to check
 * that all four actors finish without throwing, then runs a resource estimator over arrays of
 * instances and passes it to config. internalRun then builds arrays of test instances and results
 * that all four CounterThreads share, starts the threads, sleeps for the configured time and
 * raises control.stopping. Each worker walks the whole array stride by stride, meeting the others
 * at WorkerSync checkpoints. It then scores and resets its own quarter, until a pass ends under a
 * sync whose stopping flag is set.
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
 * Runner specialised for four actors whose results are IIII_Result; the nested thread classes call
 * the test's actor methods and the static helpers score the results.
 */
public final class S1_L1__S1_L1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Each worker reads this field at the start of every pass, and the worker that wins
     * tryStartUpdate replaces it; volatile makes the replacement visible to the other three.
     */
    volatile WorkerSync workerSync;

    public S1_L1__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a failing actor stops the sanity check
     * before any estimation work.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs s.actor1(r) exactly once; a failure is kept by VoidThread and read back through
     * throwable() after join.
     */
    private static
    class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, IIII_Result r) {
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

    private static
    class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, IIII_Result r) {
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
     * actor3 takes no result argument, so r is only held here and cleared in purge.
     */
    private static
    class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, IIII_Result r) {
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

    private static
    class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, IIII_Result r) {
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
     * All four threads share one test instance and one result, so one complete execution of the
     * actors is scored once by the arbiter and recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1_L1__S1_L1__S2__S2_Test t = new S1_L1__S1_L1__S2__S2_Test();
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
        // Threads are joined in start order, so if several actors fail, the failure of the
        // lowest-numbered actor is the one thrown.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // The arbiter runs only after all four joins, so it sees every actor's writes.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements and returns the bytes allocated during the loop, as
     * measured by AllocProfileSupport before and after.
     */
    private static
    class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static
    class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but actor3 ignores the result array; rs is kept only to
     * be cleared in purge.
     */
    private static
    class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static
    class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Measures one trial run of count instances for the stride estimate and records each result
     * into the shared counter.
     */
    private static
    class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * res[0] collects allocated bytes and res[1] elapsed nanoseconds; both are added to, not
         * overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int count, long[] res) {
            long startTimeNanos = System.nanoTime();
            long startProfileBytes = AllocProfileSupport.getAllocatedBytes();
            S1_L1__S1_L1__S2__S2_Test[] ss = new S1_L1__S1_L1__S2__S2_Test[count];
            IIII_Result[] rs = new IIII_Result[count];
            for (int i = 0; i < count; i++) {
                S1_L1__S1_L1__S2__S2_Test e = new S1_L1__S1_L1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = e;
                rs[i] = r;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged; execution moves on to the next thread.
            try {
                actor1.join();
                res[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                res[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                res[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                res[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }
            // Arbiters run only after every join, so each result reflects all four actors on that
            // instance.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < count; i++) {
                counter.record(rs[i], 1);
            }
            long stopTimeNanos = System.nanoTime();
            long stopProfileBytes = AllocProfileSupport.getAllocatedBytes();
            // res[0] receives the whole-run allocation delta on top of the per-thread amounts
            // added above.
            res[0] += stopProfileBytes - startProfileBytes;
            res[1] += stopTimeNanos - startTimeNanos;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount, which uses it to adjust the stride count
     * that internalRun later reads.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator estimator;
        estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total element count; for example, strideSize 100 and strideCount 5 give 500 test
        // instances and 500 results shared by all workers.
        int stride = config.strideSize * config.strideCount;
        S1_L1__S1_L1__S2__S2_Test[] ss = new S1_L1__S1_L1__S2__S2_Test[stride];
        IIII_Result[] rs = new IIII_Result[stride];
        for (int e = 0; e < stride; e++) {
            ss[e] = new S1_L1__S1_L1__S2__S2_Test();
            rs[e] = new IIII_Result();
        }
        // The first sync is created for 4 parties with stopping false, so the first pass never
        // ends the loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start, so a stop flag left from an earlier run cannot carry
        // into the first sync replacement.
        control.stopping = false;

        // Any exception from tryBind is swallowed and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        // The single-instance argument is passed as null; the workers use only the shared arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }

        // The run length is bounded by this sleep; with time zero or less the stop flag is raised
        // immediately after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Once control.stopping is true, the next WorkerSync that a winning worker creates carries
        // the flag. The threads are returned still running.
        control.stopping = true;
        return list;
    }

    /**
     * Worker for actor1. It runs actor1 on every element of the shared arrays each pass and scores
     * quarter 0 of them.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor1(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over whole passes until it sees a stopping sync, then returns its own counter
         * holding every result it scored.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 0 of the affinity map belongs to actor1; the other workers use 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so a replacement made by another worker takes
                // effect only at the next pass.
                WorkerSync sync = workerSync;
                int cycles = 0;
                for (int strideStart = 0; strideStart < stride; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // The checkpoint value grows by 4, the party count, per stride; with
                    // strideCount 5 the values are 4, 8, 12, 16 and 20.
                    cycles += 4;
                    sync.awaitCheckpoint(cycles);
                }
                // On a stopping pass the worker scores its quarter without resetting it and leaves
                // the loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    break;
                }

                // Scores and resets only quarter 0, so the four workers together cover the whole
                // array once per pass without overlap.
                evbelix_consume_reinit(counter, ss, rs, null, stride, 0);

                // Only the worker that wins tryStartUpdate installs the next sync, copying the
                // current control.stopping into it; postUpdate is then called by every worker.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor1 to elements strideStart through strideEnd - 1, pairing each instance with
         * the result at the same index.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int e = strideStart; e < strideEnd; e++) {
                S1_L1__S1_L1__S2__S2_Test t = ss[e];
                IIII_Result r = rs[e];
                int warmUp = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2. It uses affinity index 1 and scores quarter 1, otherwise following the
     * same loop as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor2(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cycles = 0;
                for (int strideStart = 0; strideStart < stride; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    cycles += 4;
                    sync.awaitCheckpoint(cycles);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, stride, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int e = strideStart; e < strideEnd; e++) {
                S1_L1__S1_L1__S2__S2_Test t = ss[e];
                IIII_Result r = rs[e];
                int warmUp = r.evbelix_trap;
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor3. actor3 takes no result, so the stride loop reads only the instance array;
     * it uses affinity index 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor3(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cycles = 0;
                for (int strideStart = 0; strideStart < stride; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    cycles += 4;
                    sync.awaitCheckpoint(cycles);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, stride, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int e = strideStart; e < strideEnd; e++) {
                S1_L1__S1_L1__S2__S2_Test t = ss[e];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor4. It calls actor4 without a result, binds to affinity index 3 and scores
     * quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor4(S1_L1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cycles = 0;
                for (int strideStart = 0; strideStart < stride; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor4(strideStart, strideEnd);
                    cycles += 4;
                    sync.awaitCheckpoint(cycles);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, stride, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int e = strideStart; e < strideEnd; e++) {
                S1_L1__S1_L1__S2__S2_Test t = ss[e];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Final scoring for one worker's quarter. It runs the arbiter and records each result but
     * leaves the state untouched, since no further pass follows.
     */
    public static
    void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                                   S1_L1__S1_L1__S2__S2_Test[] ss,
                                   IIII_Result[] rs,
                                   S1_L1__S1_L1__S2__S2_Test t, int stride, int absoluteIndex) {
        // Integer division splits the array into four adjacent ranges; for stride 10 they are
        // [0,2), [2,5), [5,7) and [7,10), which cover every index exactly once.
        int from = absoluteIndex*stride/4;
        int to = (absoluteIndex+1)*stride/4;
        for (int e = from; e < to; e++) {
            IIII_Result r = rs[e];
            ss[e].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Scoring between passes. It uses the same quarter split as the final scoring, then zeroes the
     * instance fields and result fields so the next pass starts from zero.
     */
    public static
    void evbelix_consume_reinit(Counter<IIII_Result> counter,
                                 S1_L1__S1_L1__S2__S2_Test[] ss,
                                 IIII_Result[] rs,
                                 S1_L1__S1_L1__S2__S2_Test t, int stride, int absoluteIndex) {
        int from = absoluteIndex*stride/4;
        int to = (absoluteIndex+1)*stride/4;
        for (int e = from; e < to; e++) {
            IIII_Result r = rs[e];
            S1_L1__S1_L1__S2__S2_Test s = ss[e];
            // The arbiter runs before x1 and x2 are cleared and the result is recorded before r1
            // to r4 are cleared, so both see this pass's values.
            s.arbiter(r);
            // x1 and x2 are the instance fields reset here; the next pass on this element starts
            // from these zeros.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

}
