/*
 * Drives the three-actor volatile test through three stages. A sanity step first runs each actor
 * once on a single state and then hands a resource estimator to the config to size batches. The
 * main run then keeps three worker threads executing actor1, actor2 and actor3 over shared arrays
 * of states and results. Workers advance stride by stride, meeting at WorkerSync checkpoints, and
 * after each full pass each worker runs the arbiter over its own third of the entries, records the
 * outcomes and resets them. Between passes the volatile workerSync is replaced by one carrying the
 * current stopping flag, which ends the loop after one last pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class S1_L2__S1_L3__S2_S3_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Each worker reads this afresh at the top of every pass, so a replacement installed between
     * passes governs the next pass; volatile makes the new instance visible to the other two
     * threads.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S1_L3__S2_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API check runs before the resource estimate, so an exception thrown by an
     * actor surfaces before any batches are allocated.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> sink) throws Throwable {
        evbelix_sanityCheck_API(sink);
        evbelix_sanityCheck_Resource(sink);
    }


/**
 * Runs actor1 once on the shared state; t is carried but only s and r are used, and purge drops
 * all three references so they can be collected.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1_L2__S1_L3__S2_S3_Test t;
    S1_L2__S1_L3__S2_S3_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor1(S1_L2__S1_L3__S2_S3_Test t, S1_L2__S1_L3__S2_S3_Test s, LLLLL_Result r) {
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
 * Same shape as the actor1 check thread, calling actor2.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1_L2__S1_L3__S2_S3_Test t;
    S1_L2__S1_L3__S2_S3_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor2(S1_L2__S1_L3__S2_S3_Test t, S1_L2__S1_L3__S2_S3_Test s, LLLLL_Result r) {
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
 * Same shape, calling actor3, which takes no result, so r is held only to be purged.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1_L2__S1_L3__S2_S3_Test t;
    S1_L2__S1_L3__S2_S3_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor3(S1_L2__S1_L3__S2_S3_Test t, S1_L2__S1_L3__S2_S3_Test s, LLLLL_Result r) {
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
 * All three actors race once on one fresh state; joins happen in actor order and the first failure
 * found in that order is rethrown. Only after all three joins does the arbiter read the final
 * fields, and that single outcome is recorded with count 1.
 */
private void evbelix_sanityCheck_API(Counter<LLLLL_Result> sink) throws Throwable {
    S1_L2__S1_L3__S2_S3_Test s = new S1_L2__S1_L3__S2_S3_Test();
    LLLLL_Result r = new LLLLL_Result();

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
    sink.record(r, 1);
}

/**
 * Runs actor1 over the first size entries and returns the change in AllocProfileSupport's
 * allocated-byte count across just that loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    S1_L2__S1_L3__S2_S3_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long alloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - alloc;
    }

    private void evbelix_check_actor1(S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
        for (int t = 0; t < size; t++) {
            ss[t].actor1(rs[t]);
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Same as the actor1 resource thread, calling actor2.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    S1_L2__S1_L3__S2_S3_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long alloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - alloc;
    }

    private void evbelix_check_actor2(S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
        for (int t = 0; t < size; t++) {
            ss[t].actor2(rs[t]);
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Same as the actor1 resource thread, calling actor3.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

    S1_L2__S1_L3__S2_S3_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long alloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - alloc;
    }

    private void evbelix_check_actor3(S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
        for (int t = 0; t < size; t++) {
            ss[t].actor3();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}



    /**
     * Each runWith builds count fresh states and results, runs all three actors over them in
     * parallel, then arbitrates and records every entry into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * optResults[0] accumulates bytes, namely each worker's result() plus the delta measured
         * around the whole call, and optResults[1] accumulates elapsed nanoseconds; both are added
         * to, so earlier totals carry over.
         */
        @Override
        public void runWith(int count, long[] optResults) {
            long timeStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            S1_L2__S1_L3__S2_S3_Test[] ss = new S1_L2__S1_L3__S2_S3_Test[count];
            LLLLL_Result[] rs = new LLLLL_Result[count];
            for (int i = 0; i < count; i++) {
                S1_L2__S1_L3__S2_S3_Test s = new S1_L2__S1_L3__S2_S3_Test();
                rs[i] = new LLLLL_Result();
                ss[i] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            t1.start();
            t2.start();
            t3.start();

            // An interrupted join is ignored; that worker's bytes are then not added and it is not
            // purged.
            try {
                t1.join();
                optResults[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t2.join();
                optResults[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t3.join();
                optResults[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration waits for all three joins, so every entry holds its finished values.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }

            long timeStop = System.nanoTime();
            long allocStop = AllocProfileSupport.getAllocatedBytes();

            optResults[0] += (allocStop - allocStart);
            optResults[1] += (timeStop - timeStart);
        }
    }

    /**
     * Every outcome recorded by runWith calls lands in the same counter as the API check result.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        this.config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Entries per pass; strideSize 100 and strideCount 5 give 500 states, walked as five
        // strides in the same order by every worker.
        int count = config.strideSize * config.strideCount;

        S1_L2__S1_L3__S2_S3_Test[] ss = new S1_L2__S1_L3__S2_S3_Test[count];
        LLLLL_Result[] rs = new LLLLL_Result[count];
        for (int c = 0; c < count; c++) {
            ss[c] = new S1_L2__S1_L3__S2_S3_Test();
            rs[c] = new LLLLL_Result();
        }

    // The false argument fills the stopping slot, the same slot that later receives
    // control.stopping when a worker builds the next WorkerSync.
    workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

    control.stopping = false;

        // Failures to bind here are ignored; each worker later binds itself to its own
        // localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }


    ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<CounterThread<LLLLL_Result>>(3);

        // The null test argument is overwritten with each entry inside the consume methods before
        // use.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }

        // This sleep sets the run length; with time zero or less, stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing to do here...
            }
        }

        // Returns the threads still running; they pick up the flag when the next WorkerSync is
        // built.
        control.stopping = true;
        return threads;
    }



    /**
     * Covers entries [k*n/3, (k+1)*n/3) for actor index k, where n is the count passed as
     * strideSize. With n = 10 the ranges are [0,3), [3,6) and [6,10), so adjacent ranges meet and
     * together cover every entry once. Entries are recorded but not reset, since no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, S1_L2__S1_L3__S2_S3_Test test, int strideSize, int actor) {
        int from = (actor + 0) * strideSize / 3;
        int to = (actor + 1) * strideSize / 3;

        for (int t = from; t < to; t++) {
            LLLLL_Result r = rs[t];
            test = ss[t];

            test.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same split as the final consume, but it also readies each entry for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, S1_L2__S1_L3__S2_S3_Test test, int strideSize, int actor) {
        int from = (actor + 0) * strideSize / 3;
        int to = (actor + 1) * strideSize / 3;

        for (int t = from; t < to; t++) {
            LLLLL_Result r = rs[t];
            test = ss[t];

            // The arbiter must read the fields before they are reset.
            test.arbiter(r);
            // Null is the value a fresh state starts with, so the next pass begins from the same
            // initial state.
            test.x1 = null;
            test.x2 = null;
            test.x3 = null;

            // Recorded before the result fields are cleared; the reverse order would record
            // all-null outcomes.
            counter.record(r, 1);

            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }


    /**
     * Worker for actor1, bound to affinity slot 0 and consuming the first third of each pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        S1_L2__S1_L3__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2__S1_L3__S2_S3_Test test;


        public EvbelixThread_actor1(S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, S1_L2__S1_L3__S2_S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int count = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taken once per pass, so the checkpoints and the stopping test use the same
                // WorkerSync even after another worker installs its replacement.
                WorkerSync sync = workerSync;

        int localCheckpoint = 0;
                // After each stride the checkpoint target grows by 3, the party count given to
                // WorkerSync; with strideCount 4 the targets are 3, 6, 9 and 12.
                for (int c = 0; c < count; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
        localCheckpoint += 3;
                    sync.awaitCheckpoint(localCheckpoint);
                }

        // Tested only after the last checkpoint of the pass, so stopping never cuts a pass short.
        if (sync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, test, count, 0);
            return counter;
        }

        // Consumes index 0's third while the other workers handle the other two thirds of the same
        // pass.
        evbelix_consume_reinit(counter, ss, rs, test, count, 0);

        // When tryStartUpdate returns true, this worker installs the next WorkerSync with the
        // current control.stopping; every worker calls postUpdate whether or not it did.
        boolean updated = sync.tryStartUpdate();

		if (updated) {
        	workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
		}

        sync.postUpdate();
        }
        }
        private void evbelix_stride_actor1(int ssStart, int ssEnd) {
            S1_L2__S1_L3__S2_S3_Test[] ss = this.ss;
        LLLLL_Result[] rs = this.rs;

        for (int t = ssStart; t < ssEnd; t++) {
            S1_L2__S1_L3__S2_S3_Test s = ss[t];
        LLLLL_Result r = rs[t];
        int trap = r.evbelix_trap;

            s.actor1(r);
        }
        }

        /**
         * Drops the arrays and state so they can be collected after the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
        rs = null;
        test = null;
        }
    }

    /**
     * Same loop as EvbelixThread_actor1, for actor2 with affinity slot 1 and consume index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        S1_L2__S1_L3__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2__S1_L3__S2_S3_Test test;


        public EvbelixThread_actor2(S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, S1_L2__S1_L3__S2_S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int count = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

        int localCheckpoint = 0;
                for (int c = 0; c < count; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
        localCheckpoint += 3;
                    sync.awaitCheckpoint(localCheckpoint);
                }

        if (sync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, test, count, 1);
            return counter;
        }

        evbelix_consume_reinit(counter, ss, rs, test, count, 1);

        boolean updated = sync.tryStartUpdate();

		if (updated) {
        	workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
		}

        sync.postUpdate();
        }
        }
        private void evbelix_stride_actor2(int ssStart, int ssEnd) {
            S1_L2__S1_L3__S2_S3_Test[] ss = this.ss;
        LLLLL_Result[] rs = this.rs;

        for (int t = ssStart; t < ssEnd; t++) {
            S1_L2__S1_L3__S2_S3_Test s = ss[t];
        LLLLL_Result r = rs[t];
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
     * Same loop for actor3 with affinity slot 2 and consume index 2; its stride never touches rs,
     * since actor3 writes no result fields.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        S1_L2__S1_L3__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2__S1_L3__S2_S3_Test test;


        public EvbelixThread_actor3(S1_L2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, S1_L2__S1_L3__S2_S3_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int count = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

        int localCheckpoint = 0;
                for (int c = 0; c < count; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
        localCheckpoint += 3;
                    sync.awaitCheckpoint(localCheckpoint);
                }

        if (sync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, test, count, 2);
            return counter;
        }

        evbelix_consume_reinit(counter, ss, rs, test, count, 2);

        boolean updated = sync.tryStartUpdate();

		if (updated) {
        	workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
		}

        sync.postUpdate();
        }
        }
        private void evbelix_stride_actor3(int ssStart, int ssEnd) {
            S1_L2__S1_L3__S2_S3_Test[] ss = this.ss;
        LLLLL_Result[] rs = this.rs;

        for (int t = ssStart; t < ssEnd; t++) {
            ss[t].actor3();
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
