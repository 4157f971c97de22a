/*
 * Drives a four-actor concurrency test over instances of S1__S1_S2_S2__S2__S2_Test, where each
 * worker thread calls one of actor1 through actor4 on every instance and each instance's arbiter
 * fills in an LL_Result that is tallied. sanityCheck first runs one instance once on four plain
 * threads. It then hands a TestResourceEstimator to the config, which sizes strides from measured
 * allocation and time. internalRun then builds strideSize * strideCount instances and results,
 * starts the four CounterThreads and sleeps config.time milliseconds before raising
 * control.stopping. The workers share the instance and result arrays and the volatile workerSync
 * field, which they meet on after each stride and replace between rounds; each worker arbitrates
 * and records its own quarter of the arrays into its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class S1__S1_S2_S2__S2__S2_Test_jcstress extends Runner<LL_Result> {

    /**
     * Created with four parties in internalRun before any worker starts, then replaced between
     * rounds by whichever worker wins tryStartUpdate. It is volatile so that a worker reading it
     * at the start of a round sees a replacement made by another thread.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first; if it throws, the resource estimate is never made.
     */
    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single shared instance for the API check; t and r are only stored
     * here and cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_S2__S2__S2_Test t;
        S1__S1_S2_S2__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 API-check thread, calling actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_S2__S2__S2_Test t;
        S1__S1_S2_S2__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, LL_Result r) {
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
     * Same shape again, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_S2__S2__S2_Test t;
        S1__S1_S2_S2__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, LL_Result r) {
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
     * Same shape again, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2_S2__S2__S2_Test t;
        S1__S1_S2_S2__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, LL_Result r) {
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
     * All four threads are started before any join, so the actors can overlap on the one instance.
     * Joins go in thread order, and the first stored throwable is rethrown at once, so any later
     * threads are then neither joined nor purged. arbiter runs only after every join succeeds, so
     * it reads the instance once all four actors have finished, and that single outcome is
     * recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        S1__S1_S2_S2__S2__S2_Test s = new S1__S1_S2_S2__S2__S2_Test();
        LL_Result r = new LL_Result();
        VoidThread ts1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread ts2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread ts3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread ts4 = new EvbelixThread_APICheck_actor4(null, s, r);
        ts1.start();
        ts2.start();
        ts3.start();
        ts4.start();
        ts1.join();
        if (ts1.throwable() != null) throw ts1.throwable();
        ts1.purge();
        ts2.join();
        if (ts2.throwable() != null) throw ts2.throwable();
        ts2.purge();
        ts3.join();
        if (ts3.throwable() != null) throw ts3.throwable();
        ts3.purge();
        ts4.join();
        if (ts4.throwable() != null) throw ts4.throwable();
        ts4.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker that calls actor1 on every instance in turn and returns the bytes
     * allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Taking the difference of the two readings isolates the loop's allocation; for
            // example, readings of 1000 and 1400 give 400.
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops the array references once the thread has been joined; size is a primitive and
         * stays as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check worker, calling actor2 over all instances.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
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
     * Same as the actor1 resource-check worker, calling actor3 over all instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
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
     * Same as the actor1 resource-check worker, calling actor4 over all instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount to measure trial runs. Outcomes from those trials are
     * recorded into the counter passed to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] collects allocated bytes and results[1] elapsed nanoseconds. Both are added
         * to rather than overwritten, so repeated calls accumulate. Each thread adds the
         * allocation of its own loop, and the allocation across the whole call, from startAlloc to
         * endAlloc, is added on top at the end.
         */
        @Override
        public void runWith(int explodeSize, long[] results) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            S1__S1_S2_S2__S2__S2_Test[] ss = new S1__S1_S2_S2__S2__S2_Test[explodeSize];
            LL_Result[] rs = new LL_Result[explodeSize];
            for (int i = 0; i < explodeSize; i++) {
                S1__S1_S2_S2__S2__S2_Test s = new S1__S1_S2_S2__S2__S2_Test();
                rs[i] = new LL_Result();
                ss[i] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, explodeSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, explodeSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, explodeSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, explodeSize);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's result and purge, and the code moves on to
            // the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            // Arbitration starts only after all four join attempts, and every instance is
            // arbitrated before any outcome is recorded.
            for (int c = 0; c < explodeSize; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < explodeSize; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            results[0] += endAlloc - startAlloc;
            results[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator runs only inside adjustStrideCount, which decides the resulting stride count.
     */
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        // Try to estimate how many test instances we need to run in parallel
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Each instance gets its own fresh result object. The two arrays are shared by all four
     * workers: every worker runs its actor over all of them, but each consumes only its own
     * quarter.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // For example, strideSize 5 and strideCount 4 give 20 instances, which each worker walks
        // in four strides of five.
        int ni1 = config.strideSize * config.strideCount;
        S1__S1_S2_S2__S2__S2_Test[] ss = new S1__S1_S2_S2__S2__S2_Test[ni1];
        LL_Result[] rs = new LL_Result[ni1];
        for (int i = 0; i < ni1; i++) {
            ss[i] = new S1__S1_S2_S2__S2__S2_Test();
            rs[i] = new LL_Result();
        }
        // This must be assigned before the threads start, because each worker reads the field as
        // the first step of its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared so that WorkerSync objects created by workers during the run carry a false stop
        // flag until the sleep below ends.
        control.stopping = false;
        if (config.localAffinity) {
            // A failure to bind is swallowed, and the run continues unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) { }
        }
        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LL_Result> r : threads) {
            r.start();
        }
        // With a time of 0 or less there is no sleep and the flag is raised at once. The flag
        // reaches workers only through the next WorkerSync a worker creates, so they still
        // complete at least the round already under way.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        control.stopping = true;
        // The threads are returned still running, since stopping is cooperative through the
        // WorkerSync flag.
        return threads;
    }

    /**
     * Used on the final round: it arbitrates and records this worker's quarter and clears nothing.
     * Integer division makes the four quarters tile 0 to strideAll with no gaps or overlap. With
     * strideAll 10, aid 0 takes indexes 0 to 1, aid 1 takes 2 to 4, aid 2 takes 5 to 6 and aid 3
     * takes 7 to 9.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S2__S2__S2_Test s, int strideAll, int aid) {
        int aStart = aid * strideAll / 4;
        int aEnd   = (aid + 1) * strideAll / 4;
        for (int c = aStart; c < aEnd; c++) {
            LL_Result r = rs[c];
            ss[c].arbiter(r);
            // Record
            counter.record(r, 1);
        }
    }

    /**
     * Splits the arrays into the same quarters as the final consume. After arbitrating, it sets
     * each instance's x1 and x2 and each result's r1 and r2 back to null so the next round starts
     * from that state.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S2__S2__S2_Test s, int strideAll, int aid) {
        int aStart = aid * strideAll / 4;
        int aEnd   = (aid + 1) * strideAll / 4;
        for (int c = aStart; c < aEnd; c++) {
            LL_Result r = rs[c];
            S1__S1_S2_S2__S2__S2_Test si = ss[c];
            si.arbiter(r);
            si.x1 = null;
            si.x2 = null;
            // Record
            counter.record(r, 1);
            // Cleared only after record has run, so the counter sees this round's values first.
            r.r1 = null;
            r.r2 = null;
        }
    }

/**
 * Worker for aid 0. It runs actor1 over all instances stride by stride, in rounds that meet the
 * other workers at checkpoints, and returns its Counter when a round ends with stopping set.
 */
public
class EvbelixThread_actor1 extends CounterThread<LL_Result> {
    S1__S1_S2_S2__S2__S2_Test[] ss;
    LL_Result[] rs;
    S1__S1_S2_S2__S2__S2_Test s;

    public EvbelixThread_actor1(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S2__S2__S2_Test s) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<LL_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<LL_Result> evbelix_iteration_actor1() {
        // aid selects both the affinity map slot and the quarter of the arrays this worker
        // consumes.
        final int aid = 0;
        final int strideAll = config.strideSize * config.strideCount;
        final int strideSize = config.strideSize;
        Counter<LL_Result> counter = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[aid]);
        }
        while (true) {
            // Read once per round. Any worker may replace the field after the consume step, so the
            // rest of this round, including postUpdate, uses this snapshot.
            WorkerSync workerSync = S1__S1_S2_S2__S2__S2_Test_jcstress.this.workerSync;
            final int nSyncs = 4;
            int syncCount = 0;
            
            // Each stride raises syncCount by nSyncs, the worker count, before waiting on it. With
            // strideAll 20 and strideSize 5 the checkpoints are 4, 8, 12 and 16, and every worker
            // passes the same sequence. Because strideAll is a multiple of strideSize, the last
            // stride ends exactly at strideAll.
            for (int c = 0; c < strideAll; c += strideSize) {
                evbelix_stride_actor1(c, c + strideSize);
                syncCount += nSyncs;
                workerSync.awaitCheckpoint(syncCount);
            }
            // Stopping is read from the round's WorkerSync rather than from control, so all
            // workers sharing that object see the same value.
            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, strideAll, aid);
                return counter;
            }

            // Runs after this worker's final checkpoint of the round.
            evbelix_consume_reinit(counter, ss, rs, s, strideAll, aid);

            // Only the worker whose tryStartUpdate succeeds installs a new WorkerSync. It copies
            // control.stopping, which is how the stop raised in internalRun reaches the workers.
            if (workerSync.tryStartUpdate()) {
                S1__S1_S2_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Achtung: workerSync field is potentially changed from this point!
            workerSync.postUpdate();
        }
    }

    /**
     * Calls actor1 on instances from c up to end, exclusive; the fields are copied into locals
     * before the loop.
     */
    private void evbelix_stride_actor1(int c, int end) {
        S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;
        LL_Result[] rs = this.rs;
        for (int i = c; i < end; i++) {
            ss[i].actor1();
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
 * Same loop as EvbelixThread_actor1, with actor id 1 calling actor2.
 */
public
class EvbelixThread_actor2 extends CounterThread<LL_Result> {
    S1__S1_S2_S2__S2__S2_Test[] ss;
    LL_Result[] rs;
    S1__S1_S2_S2__S2__S2_Test s;

    public EvbelixThread_actor2(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S2__S2__S2_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<LL_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<LL_Result> evbelix_iteration_actor2() {
        // aid 1 binds to localAffinityMap[1] and consumes indexes from strideAll/4 up to
        // 2*strideAll/4.
        final int aid = 1;
        final int strideAll = config.strideSize * config.strideCount;
        final int strideSize = config.strideSize;
        Counter<LL_Result> counter = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[aid]);
        }
        while (true) {
            WorkerSync workerSync = S1__S1_S2_S2__S2__S2_Test_jcstress.this.workerSync;
            final int nSyncs = 4;
            int syncCount = 0;
            
            for (int c = 0; c < strideAll; c += strideSize) {
                evbelix_stride_actor2(c, c + strideSize);
                syncCount += nSyncs;
                // The checkpoint sequence is the same as for every other worker, because syncCount
                // restarts at zero each round.
                workerSync.awaitCheckpoint(syncCount);
            }
            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, strideAll, aid);
                return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, s, strideAll, aid);

            // Any of the four workers may win this update, not only the actor1 worker.
            if (workerSync.tryStartUpdate()) {
                S1__S1_S2_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Achtung: workerSync field is potentially changed from this point!
            workerSync.postUpdate();
        }
    }

    /**
     * Calls actor2 on instances from c up to end, exclusive.
     */
    private void evbelix_stride_actor2(int c, int end) {
        S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;
        LL_Result[] rs = this.rs;
        for (int i = c; i < end; i++) {
            ss[i].actor2();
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
 * Same loop as EvbelixThread_actor1, with actor id 2 calling actor3.
 */
public
class EvbelixThread_actor3 extends CounterThread<LL_Result> {
    S1__S1_S2_S2__S2__S2_Test[] ss;
    LL_Result[] rs;
    S1__S1_S2_S2__S2__S2_Test s;

    public EvbelixThread_actor3(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S2__S2__S2_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<LL_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<LL_Result> evbelix_iteration_actor3() {
        // aid 2 binds to localAffinityMap[2] and consumes indexes from 2*strideAll/4 up to
        // 3*strideAll/4.
        final int aid = 2;
        final int strideAll = config.strideSize * config.strideCount;
        final int strideSize = config.strideSize;
        Counter<LL_Result> counter = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[aid]);
        }
        while (true) {
            WorkerSync workerSync = S1__S1_S2_S2__S2__S2_Test_jcstress.this.workerSync;
            final int nSyncs = 4;
            int syncCount = 0;
            
            for (int c = 0; c < strideAll; c += strideSize) {
                evbelix_stride_actor3(c, c + strideSize);
                syncCount += nSyncs;
                workerSync.awaitCheckpoint(syncCount);
            }
            // On a stopping round this worker records its quarter without resetting it and leaves
            // the loop.
            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, strideAll, aid);
                return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, s, strideAll, aid);

            if (workerSync.tryStartUpdate()) {
                S1__S1_S2_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Achtung: workerSync field is potentially changed from this point!
            workerSync.postUpdate();
        }
    }

    /**
     * Calls actor3 on instances from c up to end, exclusive.
     */
    private void evbelix_stride_actor3(int c, int end) {
        S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;
        LL_Result[] rs = this.rs;
        for (int i = c; i < end; i++) {
            ss[i].actor3();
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
 * Same loop as EvbelixThread_actor1, with actor id 3 calling actor4.
 */
public
class EvbelixThread_actor4 extends CounterThread<LL_Result> {
    S1__S1_S2_S2__S2__S2_Test[] ss;
    LL_Result[] rs;
    S1__S1_S2_S2__S2__S2_Test s;

    public EvbelixThread_actor4(S1__S1_S2_S2__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S2__S2__S2_Test s) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<LL_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<LL_Result> evbelix_iteration_actor4() {
        // aid 3 takes the last quarter, which ends exactly at strideAll and absorbs any remainder
        // of the division; with strideAll 10 it gets three indexes, 7 to 9.
        final int aid = 3;
        final int strideAll = config.strideSize * config.strideCount;
        final int strideSize = config.strideSize;
        Counter<LL_Result> counter = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[aid]);
        }
        while (true) {
            WorkerSync workerSync = S1__S1_S2_S2__S2__S2_Test_jcstress.this.workerSync;
            final int nSyncs = 4;
            int syncCount = 0;
            
            for (int c = 0; c < strideAll; c += strideSize) {
                evbelix_stride_actor4(c, c + strideSize);
                syncCount += nSyncs;
                workerSync.awaitCheckpoint(syncCount);
            }
            // A non-stopping round instead falls through to consume_reinit and a possible
            // WorkerSync replacement.
            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, strideAll, aid);
                return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, s, strideAll, aid);

            if (workerSync.tryStartUpdate()) {
                S1__S1_S2_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Achtung: workerSync field is potentially changed from this point!
            workerSync.postUpdate();
        }
    }

    /**
     * Calls actor4 on instances from c up to end, exclusive.
     */
    private void evbelix_stride_actor4(int c, int end) {
        S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;
        LL_Result[] rs = this.rs;
        for (int i = c; i < end; i++) {
            ss[i].actor4();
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
