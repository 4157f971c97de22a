/*
 * Runs four actor methods of L1_S2__S1__S1__S2_S1_Test at the same time over arrays of test
 * instances and LLL_Result objects, then calls arbiter on each pair and tallies the results in
 * Counter objects. sanityCheck first runs each actor once on a single instance so thrown errors
 * surface early, then passes config a ResourceEstimator that measures allocation and time.
 * internalRun builds strideSize * strideCount pairs, starts one CounterThread per actor, sleeps
 * for config.time milliseconds and then raises control.stopping. Workers sweep the arrays stride
 * by stride and meet at WorkerSync checkpoints. After each full sweep every worker arbitrates and
 * records its own quarter of the indices, and a fresh WorkerSync replaces the shared one.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * internalRun returns the started worker threads without joining them, so waiting for them and
 * reading their counters happens outside this class.
 */
public final class L1_S2__S1__S1__S2_S1_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Barrier for the current sweep. It is volatile because one worker replaces it between sweeps,
     * and the others must see the new instance when they reread it at the top of their loop.
     */
    volatile WorkerSync workerSync;


    public L1_S2__S1__S1__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared sample. Of the four actors, only actor1 is handed the result
     * object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S2_S1_Test t;
        L1_S2__S1__S1__S2_S1_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_S1_Test t, L1_S2__S1__S1__S2_S1_Test s, LLL_Result r) {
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
     * Runs actor2 once on the shared sample; this actor takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S2_S1_Test t;
        L1_S2__S1__S1__S2_S1_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_S1_Test t, L1_S2__S1__S1__S2_S1_Test s, LLL_Result r) {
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
     * Runs actor3 once on the shared sample, with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S2_S1_Test t;
        L1_S2__S1__S1__S2_S1_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_S1_Test t, L1_S2__S1__S1__S2_S1_Test s, LLL_Result r) {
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
     * Runs actor4 once on the shared sample, with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S2_S1_Test t;
        L1_S2__S1__S1__S2_S1_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_S1_Test t, L1_S2__S1__S1__S2_S1_Test s, LLL_Result r) {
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
     * Runs one instance of the test with four real threads, so that an exception in any actor or
     * in arbiter shows up before the long run starts.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S2__S1__S1__S2_S1_Test sample = new L1_S2__S1__S1__S2_S1_Test();
        LLL_Result result = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, sample, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, sample, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, sample, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, sample, result);
        // All four threads are started before any join so the actors can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in order, and the first stored throwable is rethrown at once. If both t1
        // and t3 failed, only t1's error is reported, and t2 through t4 are left unjoined.
        t1.join();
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
        // arbiter runs only after all four joins, so it sees every actor's effect on the sample.
        // The outcome is recorded once with count 1.
        sample.arbiter(result);
        counter.record(result, 1);
    }



    /**
     * Sweeps actor1 over every index and returns the bytes this thread allocated during the sweep.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference of two readings. For example, readings of 1200 and 5200
            // give 4000 bytes.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor1(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Unlike the main workers, there are no strides or checkpoints here. Each thread
                // runs through all size entries without waiting for the others.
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
     * Same as the actor1 resource thread, but it calls actor2 without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor2(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same pattern, calling actor3 on every index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor3(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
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
     * Same pattern, calling actor4 on every index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor4(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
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
     * Each runWith call builds fresh arrays of the requested size and records every outcome into
     * the counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S1__S2_S1_Test[] sampleArray = new L1_S2__S1__S1__S2_S1_Test[size];
            LLL_Result[] rArray = new LLL_Result[size];
            for (int i = 0 ; i < size; i++) {
                L1_S2__S1__S1__S2_S1_Test sample = new L1_S2__S1__S1__S2_S1_Test();
                rArray[i] = new LLL_Result();
                sampleArray[i] = sample;
            }
            // The threads are created only after every slot is filled, because the sweeps index
            // the arrays without null checks.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(sampleArray, rArray, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(sampleArray, rArray, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(sampleArray, rArray, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(sampleArray, rArray, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join sits in its own try block, so an interrupt while waiting on one thread
            // still lets the later threads be joined. An interrupted thread's bytes are not added
            // and it is not purged.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // arbiter runs over all entries only after every thread has been joined, and recording
            // follows in a separate pass.
            for (int i = 0; i < size; i++) {
                sampleArray[i].arbiter(rArray[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rArray[i], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // This total covers everything done on the calling thread, including building the
            // arrays and recording. It is added on top of the per-thread byte counts already
            // gathered.
            results[0] += (endBytes - startBytes);
            results[1] += (endTime - startTime);
        }
    }

    /**
     * Uses the same counter as the API check, so outcomes seen during estimation are tallied along
     * with it.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 sample/result pairs, shared by
        // all four workers.
        int size = config.strideSize * config.strideCount;


        L1_S2__S1__S1__S2_S1_Test[] ss = new L1_S2__S1__S1__S2_S1_Test[size];
        LLL_Result[] rs = new LLL_Result[size];

        // Every slot is filled before the threads start. The workers read ss[i] and rs[i] directly
        // and reuse the same objects in every sweep.
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S2__S1__S1__S2_S1_Test();
            rs[i] = new LLL_Result();
        }

        // The party count of 4 matches the four worker threads added below. The first instance is
        // built with stopping set to false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any worker starts, because replacement WorkerSync instances copy this flag
        // when they are built.
        control.stopping = false;

        // Binds the calling thread. Any exception is swallowed, so the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);

        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // Raw CounterThread type; start only launches each worker, and each one then loops on its
        // own.
        for (CounterThread t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so the stop flag is raised right after the
        // workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Workers do not read control.stopping directly. It reaches them only through a WorkerSync
        // built by a worker after this assignment, so they finish at least the sweep in progress.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records one quarter of the indices, chosen by offset 0 to 3. For size 10 the
     * ranges are [0,2), [2,5), [5,7) and [7,10). Integer division makes the quarters uneven, but
     * they are contiguous and cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> c, L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S1_Test test, int size, int offset) {
        int from = (size * offset) / 4;
        int to = (size * (offset + 1)) / 4;
        for (int i = from; i < to; i++) {
            LLL_Result result = rs[i];
            L1_S2__S1__S1__S2_S1_Test sample = ss[i];
            // arbiter must run before record so the counter sees the arbitrated result.
            sample.arbiter(result);
            c.record(result, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but it also resets the sample and result, because
     * the same objects are reused in the next sweep.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> c, L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S1_Test test, int size, int offset) {
        int from = (size * offset) / 4;
        int to = (size * (offset + 1)) / 4;
        for (int i = from; i < to; i++) {
            LLL_Result result = rs[i];
            L1_S2__S1__S1__S2_S1_Test sample = ss[i];
            sample.arbiter(result);
            // Clears x1 and x2 so the next sweep starts with nulls rather than the values left by
            // this one.
            sample.x1 = null;
            sample.x2 = null;
            c.record(result, 1);
            // The result fields are cleared only after record has read them; clearing them earlier
            // would record nulls.
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
        }
    }

    /**
     * Inner, not static, because it reads config, control and the outer workerSync field. It calls
     * actor1 and arbitrates quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the loop is one full sweep over all strides. It then either ends with the
         * final consume or reinitialises its quarter, helps replace the WorkerSync, and starts
         * again.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            // Each actor uses its own slot of localAffinityMap, index 0 for actor1.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // A local snapshot keeps the whole sweep on one instance, even after another
                // worker stores a replacement in the field.
                WorkerSync sync = L1_S2__S1__S1__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // Since size is strideSize * strideCount, i + stride never passes size. For
                // example, strideSize 50 with strideCount 4 gives [0,50), [50,100), [100,150) and
                // [150,200).
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // Grows by 4 per stride, one per worker, so the example above waits on
                    // checkpoints 4, 8, 12 and 16.
                    checkpoint +=4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked only after the last checkpoint of the sweep, so all four actors have
                // finished with every index before any quarter is consumed.
                if (sync.stopping) {
                    // No reset is needed here, because the loop ends right after.
                    L1_S2__S1__S1__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    break;
                } else {
                    L1_S2__S1__S1__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                }
                // When tryStartUpdate returns true, this worker builds the next WorkerSync, taking
                // its stopping flag from control.stopping at that moment.
                if (sync.tryStartUpdate()) {
                    L1_S2__S1__S1__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker whether or not it installed the replacement.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Local copies of the arrays are read once per stride instead of through the fields on
         * every index.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_S1_Test sample = ss[i];
                LLL_Result result = rs[i];
                // touch the result object before running the actor
                int trap = result.evbelix_trap;
                sample.actor1(result);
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
     * Mirrors the actor1 worker but calls actor2 without a result, binds to map slot 1 and
     * consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            // Slot 1 of the affinity map.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = L1_S2__S1__S1__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint +=4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Quarter 1, from size/4 up to size*2/4.
                    L1_S2__S1__S1__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    break;
                } else {
                    L1_S2__S1__S1__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                }
                if (sync.tryStartUpdate()) {
                    L1_S2__S1__S1__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_S1_Test sample = ss[i];
                // actor2 takes no result, so rs is not read in this loop.
                sample.actor2();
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
     * Mirrors the actor1 worker but calls actor3, binds to map slot 2 and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            // Slot 2 of the affinity map.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync sync = L1_S2__S1__S1__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint +=4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Quarter 2, from size*2/4 up to size*3/4.
                    L1_S2__S1__S1__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    break;
                } else {
                    L1_S2__S1__S1__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 2);
                }
                if (sync.tryStartUpdate()) {
                    L1_S2__S1__S1__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_S1_Test sample = ss[i];
                // actor3 takes no result, so only the sample is read.
                sample.actor3();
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
     * Mirrors the actor1 worker but calls actor4, binds to map slot 3 and consumes the last
     * quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1__S2_S1_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            // Slot 3 of the affinity map.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync sync = L1_S2__S1__S1__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    checkpoint +=4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Quarter 3 ends at size*4/4, which equals size, so the final index is always
                    // covered.
                    L1_S2__S1__S1__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, size, 3);
                    break;
                } else {
                    L1_S2__S1__S1__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, size, 3);
                }
                if (sync.tryStartUpdate()) {
                    L1_S2__S1__S1__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker passes through postUpdate before reading workerSync again at the
                // top of the loop.
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S2_S1_Test sample = ss[i];
                // actor4 takes no result, so only the sample is read.
                sample.actor4();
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
