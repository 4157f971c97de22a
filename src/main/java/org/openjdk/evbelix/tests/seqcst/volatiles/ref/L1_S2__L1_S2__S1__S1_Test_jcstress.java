/*
 * Runs four actor methods of L1_S2__L1_S2__S1__S1_Test at the same time over arrays of test
 * instances and LLLL_Result objects, then calls arbiter on each instance and tallies the results
 * in Counters. sanityCheck first runs every actor once against a single shared instance and
 * rethrows any failure, then passes a resource estimator to the config so it can adjust the stride
 * count. internalRun allocates strideSize * strideCount instances, starts four CounterThreads that
 * walk all of them stride by stride, meeting at WorkerSync checkpoints, then sleeps for the
 * configured time and sets control.stopping. After each full pass a worker handles one quarter of
 * the instances: it resets them for another pass, or records them a final time and returns its
 * Counter once the current WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class L1_S2__L1_S2__S1__S1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by all four workers and replaced between passes by whichever worker wins
     * tryStartUpdate; volatile so that replacement is visible when the other workers reread the
     * field at the top of their loop.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L1_S2__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs first, so a throwable from any actor propagates out of sanityCheck
        // before the resource estimator is ever built.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared instance with the shared result; a failure is kept by
     * the thread and read back by the caller through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Same pattern as the actor1 check thread, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Same pattern, calling actor3, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Same pattern, calling actor4, which also takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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

    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        // One instance and one result are shared by all four threads, so the actors really race on
        // the same object.
        L1_S2__L1_S2__S1__S1_Test s = new L1_S2__L1_S2__S1__S1_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so they can overlap; joins then happen in
        // order 1 to 4, and the first stored throwable found is rethrown before the later threads
        // are joined or purged.
        t1.start(); t2.start(); t3.start(); t4.start();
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

        // arbiter runs only after all four joins have returned, so it sees every actor's writes;
        // the single outcome is recorded with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop, which the estimator adds to its
     * memory total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor1(L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            // ss and rs must each hold at least size entries, and entry i of one array pairs with
            // entry i of the other.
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
     * Same as the actor1 resource thread, but the loop calls actor2 with each paired result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor2(L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Same pattern for actor3; rs is held but actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor3(L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Same pattern for actor4; rs is held but actor4 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor4(L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Measures one run of size instances for the config's stride tuning: runWith adds allocated
     * bytes into res[0] and elapsed nanoseconds into res[1], and records every outcome in the
     * shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Time and allocation are sampled before the arrays are built, so creating the
            // instances and results is counted too.
            long time = System.nanoTime();
            long mem = AllocProfileSupport.getAllocatedBytes();

            L1_S2__L1_S2__S1__S1_Test[] ss = new L1_S2__L1_S2__S1__S1_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__L1_S2__S1__S1_Test s = new L1_S2__L1_S2__S1__S1_Test();
                LLLL_Result r = new LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four threads share the same two arrays, so entry i is driven by every actor at
            // the same time.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start(); t2.start(); t3.start(); t4.start();
            // Each join sits in its own try, so an interrupt while waiting for one thread skips
            // only that thread's result and purge, and the remaining threads are still joined.
            try {
                t1.join();
                // Each worker's own allocation delta is added here, in addition to the outer
                // before/after difference added at the end.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // arbiter runs over every entry only after all joins, then a separate loop records
            // each result with a count of 1.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long timeFinish = System.nanoTime();
            long memFinish = AllocProfileSupport.getAllocatedBytes();

            // += rather than = because res accumulates across calls; a caller that wants a single
            // run's figures must pass zeroed slots.
            res[0] += (memFinish - mem);
            res[1] += (timeFinish - time);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // Results recorded during estimation go into the same counter that the API check used.
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        super.config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // One instance per slot across all strides; for example strideSize 4 and strideCount 10
        // gives 40 instances and results, paired by index.
        int size = super.config.strideSize * super.config.strideCount;
        L1_S2__L1_S2__S1__S1_Test[] ss = new L1_S2__L1_S2__S1__S1_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2__L1_S2__S1__S1_Test();
            rs[c] = new LLLL_Result();
        }

        // Built before any worker starts, because each worker reads this field at the head of its
        // loop; 4 is the number of workers that meet at each checkpoint.
        workerSync = new WorkerSync(false, 4, super.config.spinLoopStyle);
        // Cleared before the run; the workers never read control.stopping directly but pass it
        // into each replacement WorkerSync, so setting it below takes effect only through a sync
        // built after that point.
        control.stopping = false;

        if (super.config.localAffinity) {
            try {
                // Any exception from binding is swallowed, so the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);

        // Every worker gets the same two arrays and a null test reference.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, and stopping is set as soon as the threads are
        // started.
        if (super.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(super.config.time);
            } catch (InterruptedException e) {
            }
        }

        control.stopping = true;
        // The threads are returned while still running; each one's Counter is the value of its
        // internalRun.
        return threads;
    }

    /**
     * Gives the final tally for worker index's quarter of the instances: arbiter then record for
     * each one, with no reset afterwards.
     */
    static public void evbelix_ni_consume_final(
            Counter<LLLL_Result> counter,
            L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L1_S2__S1__S1_Test __ji__test, int size,
            int index) {

        int t_size = 4;
        // The integer division splits size into four contiguous slices with no gap or overlap; for
        // size 10 the indexes get 0..2, 2..5, 5..7 and 7..10.
        int from = index * size / t_size;
        int to = (index + 1) * size / t_size;

        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as the final pass, but after arbiter and record it puts the instance and result
     * fields back to null, so the next pass starts from the same state as freshly allocated
     * objects.
     */
    static public void evbelix_consume_reinit(
            Counter<LLLL_Result> counter,
            L1_S2__L1_S2__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L1_S2__S1__S1_Test __ji__test, int size,
            int index) {

        int t_size = 4;
        int from = index * size / t_size;
        int to = (index + 1) * size / t_size;

        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            L1_S2__L1_S2__S1__S1_Test s = ss[c];

            s.arbiter(r);

            // The instance fields are reset only after arbiter has read them, and the result
            // fields only after the result has been recorded.
            s.x1 = null;
            s.x2 = null;

            counter.record(r, 1);

            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Inner, not static, class, so it can read the outer config, control and the volatile
     * workerSync; it loops over the shared arrays until a pass ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        L1_S2__L1_S2__S1__S1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__L1_S2__S1__S1_Test test;

        public EvbelixThread_actor1(
                L1_S2__L1_S2__S1__S1_Test[] ss,
                LLLL_Result[] rs,
                L1_S2__L1_S2__S1__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // Recomputed from the same config as internalRun, so it matches the length of the
            // arrays the thread was given.
            int size = L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideSize * L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            int checkpoint = 0;

            if (L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.localAffinity) {
                // Workers use affinity-map slots 0 to 3 in actor order; this one takes slot 0.
                AffinitySupport.bind(L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so every checkpoint in the pass goes to the same sync even
                // if another worker swaps the field.
                WorkerSync sync = L1_S2__L1_S2__S1__S1_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Grows by 4, the party count given to WorkerSync, per stride (4, 8, 12, ...),
                    // so all four workers use the same checkpoint values in step.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Checked only after a whole pass, so the final tally always follows a complete
                // walk over every stride.
                if (sync.stopping) {
                    L1_S2__L1_S2__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }

                // Index 0 picks this worker's quarter; the other workers handle indexes 1 to 3, so
                // every instance is consumed exactly once per pass.
                L1_S2__L1_S2__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only the worker for which tryStartUpdate returns true builds the next sync,
                // carrying the current control.stopping; every worker then calls postUpdate on the
                // old sync.
                if (sync.tryStartUpdate()) {
                    L1_S2__L1_S2__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L1_S2__S1__S1_Test_jcstress.this.control.stopping, 4, L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }


        /**
         * Copies the arrays into locals and runs actor1 on each entry in the half-open range
         * [from, to) together with its paired result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                LLLL_Result r = rs[c];

                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2; same loop as the actor1 worker, using affinity slot 1 and slice index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        L1_S2__L1_S2__S1__S1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__L1_S2__S1__S1_Test test;

        public EvbelixThread_actor2(
                L1_S2__L1_S2__S1__S1_Test[] ss,
                LLLL_Result[] rs,
                L1_S2__L1_S2__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideSize * L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            int checkpoint = 0;

            if (L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                // Reread at the start of every pass, so a sync replaced by another worker is
                // picked up here.
                WorkerSync sync = L1_S2__L1_S2__S1__S1_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Final tally for slice index 1 only; the other slices are handled by the
                    // other workers.
                    L1_S2__L1_S2__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }

                L1_S2__L1_S2__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                // The worker that wins the update publishes a fresh sync; all four call
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    L1_S2__L1_S2__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L1_S2__S1__S1_Test_jcstress.this.control.stopping, 4, L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }


        /**
         * Runs actor2 on each entry in [from, to) with its paired result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                LLLL_Result r = rs[c];

                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor3; same loop, using affinity slot 2 and slice index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        L1_S2__L1_S2__S1__S1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__L1_S2__S1__S1_Test test;

        public EvbelixThread_actor3(
                L1_S2__L1_S2__S1__S1_Test[] ss,
                LLLL_Result[] rs,
                L1_S2__L1_S2__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideSize * L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            int checkpoint = 0;

            if (L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = L1_S2__L1_S2__S1__S1_Test_jcstress.this.workerSync;
                // The checkpoint restarts at 0 for each pass because each pass uses the sync read
                // just above.
                checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Final tally for slice index 2, then this worker's Counter is returned.
                    L1_S2__L1_S2__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }

                L1_S2__L1_S2__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    L1_S2__L1_S2__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L1_S2__S1__S1_Test_jcstress.this.control.stopping, 4, L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }


        /**
         * Runs actor3 on each entry in [from, to); actor3 takes no result, so rs is not indexed.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor4; same loop, using affinity slot 3 and slice index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

        L1_S2__L1_S2__S1__S1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__L1_S2__S1__S1_Test test;

        public EvbelixThread_actor4(
                L1_S2__L1_S2__S1__S1_Test[] ss,
                LLLL_Result[] rs,
                L1_S2__L1_S2__S1__S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideSize * L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            int checkpoint = 0;

            if (L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = L1_S2__L1_S2__S1__S1_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Final tally for slice index 3, the last quarter, which runs up to size.
                    L1_S2__L1_S2__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }

                // Resets slice index 3 for the next pass.
                L1_S2__L1_S2__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    L1_S2__L1_S2__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L1_S2__S1__S1_Test_jcstress.this.control.stopping, 4, L1_S2__L1_S2__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }


        /**
         * Runs actor4 on each entry in [from, to); like actor3, it takes no result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
