/*
 * Runs a four-thread concurrency test over instances of S1__S1__S1_L2__S2_L2_Test and tallies the
 * IIII_Result outcome of each instance. sanityCheck first runs every actor once on one instance,
 * then lets a TestResourceEstimator size the stride count. internalRun fills arrays of strideSize
 * * strideCount instances and results and starts four CounterThreads; each calls one actor method
 * across the whole array, stride by stride, waiting on the shared workerSync after every stride.
 * At the end of each round, each worker judges, records and resets its own quarter of the array,
 * and one worker installs a fresh WorkerSync; once control.stopping is set, the next WorkerSync
 * carries the stop flag and each worker returns its Counter.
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
 * evbelix harness, for
 * org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_L2__S2_L2_Test
 */
public final class S1__S1__S1_L2__S2_L2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate; volatile so that the other
     * workers see the new object when they read it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor or arbiter that throws ends
        // sanityCheck before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // ****************************** API sanity checks ******************************

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * evbelix_sanityCheck_API passes t as null; s is the one instance all four threads share,
         * and r is the one shared result.
         */
        S1__S1__S1_L2__S2_L2_Test t;
        S1__S1__S1_L2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_L2_Test t, S1__S1__S1_L2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result, so r is held here but not passed on; evbelix_sanityCheck_API
            // checks throwable() after joining and rethrows a non-null value.
            s.actor1();
        }

        @Override
        public void purge() {
            // Clearing the references means the joined thread object no longer keeps the instance
            // and result reachable.
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2__S2_L2_Test t;
        S1__S1__S1_L2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_L2_Test t, S1__S1__S1_L2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Like actor1, actor2 is called without the result.
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2__S2_L2_Test t;
        S1__S1__S1_L2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_L2_Test t, S1__S1__S1_L2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 and actor4 are the two actors that receive the shared result r.
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2__S2_L2_Test t;
        S1__S1__S1_L2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_L2_Test t, S1__S1__S1_L2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Runs each of the four actor methods once, each on its own thread, against a single fresh
     * instance and result, so a failure in any actor surfaces before the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1__S1_L2__S2_L2_Test s = new S1__S1__S1_L2__S2_L2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actor calls can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in actor order and rethrows the first non-null throwable found in that order;
        // purge is reached only when the thread raised nothing, because a throw leaves the method.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge(); 
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge(); 
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge(); 
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge(); 

        // arbiter runs only after all four joins, so it follows every actor call; the single
        // outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    // ****************************** Resource checks ******************************

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * The arrays are shared with the other three resource-check threads; size is how many
         * leading entries the loop walks.
         */
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the byte difference reported by AllocProfileSupport around the loop; for
            // example, 4000 before and 4800 after gives 800, which runWith adds into recs[0].
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

    private void evbelix_check_actor1(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int count) {
        for (int i = 0; i < count; i++) {
            // actor1 takes no result, so rs is held but never indexed in this loop.
            ss[i].actor1();
        }
    }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

    private void evbelix_check_actor2(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int count) {
        for (int i = 0; i < count; i++) {
            ss[i].actor2();
        }
    }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

    private void evbelix_check_actor3(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int count) {
        for (int i = 0; i < count; i++) {
            // Passes the result at the same index as the instance, so result i is always paired
            // with instance i.
            ss[i].actor3(rs[i]);
        }
    }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

    private void evbelix_check_actor4(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int count) {
        for (int i = 0; i < count; i++) {
            ss[i].actor4(rs[i]);
        }
    }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Gives config.adjustStrideCount a way to try a batch size: runWith runs one untimed round
     * over size fresh instances, records each outcome into the counter given to sanityCheck, and
     * adds the cost into recs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] recs) {
            // Timing and allocation are sampled before the arrays are built, so setup cost is
            // counted in both totals.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

                S1__S1__S1_L2__S2_L2_Test[] ss = new S1__S1__S1_L2__S2_L2_Test[size];
                IIII_Result[] rs = new IIII_Result[size];
                for (int c = 0; c < size; c++) {
                    S1__S1__S1_L2__S2_L2_Test s = new S1__S1__S1_L2__S2_L2_Test();
                    IIII_Result r = new IIII_Result();
                    ss[c] = s;
                    rs[c] = r;
                }

            // All four threads share the same arrays with no stride barrier, so each walks the
            // whole array at its own pace.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // Each worker's reported bytes go into recs[0]; if the join is interrupted, that
            // thread's result and purge are skipped.
            try { actor1.join(); recs[0] += actor1.result(); actor1.purge(); } catch (InterruptedException e) { }
            try { actor2.join(); recs[0] += actor2.result(); actor2.purge(); } catch (InterruptedException e) { }
            try { actor3.join(); recs[0] += actor3.result(); actor3.purge(); } catch (InterruptedException e) { }
            try { actor4.join(); recs[0] += actor4.result(); actor4.purge(); } catch (InterruptedException e) { }

            // arbiter runs only after all joins, and then every outcome is recorded once.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // recs[0] gets the calling thread's own measured difference on top of the workers'
            // reported bytes, and recs[1] gets the elapsed nanoseconds; both use +=, so repeated
            // calls accumulate.
            recs[0] += (endAlloc - startAlloc);
            recs[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    // ****************************** Test execution ******************************

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Number of instances per round; for example, strideSize 100 and strideCount 5 give 500
        // instances, which each worker walks in 5 strides.
        int strides = config.strideSize * config.strideCount;

        S1__S1__S1_L2__S2_L2_Test[] ss = new S1__S1__S1_L2__S2_L2_Test[strides];
        IIII_Result[] rs = new IIII_Result[strides];
        for (int c = 0; c < strides; c++) {
            ss[c] = new S1__S1__S1_L2__S2_L2_Test();
            rs[c] = new IIII_Result();
        }

        // The first WorkerSync is built with stopping false and the count 4, one for each worker
        // added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start and set only after the sleep; the workers never read it
        // directly, only through the next WorkerSync built from it.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Bad luck.
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);

        // s is passed as null; each worker also uses a local null s, which is only forwarded to
        // the consume methods as their ignore argument.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less the flag is set at once, but the first WorkerSync was already
        // built with false, so every worker still completes at least one resetting round and one
        // final round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // go ahead to the reports
            }
        }

        // Workers return at the end of the first round whose WorkerSync was built after this
        // write, so they may run past this point for a round or two.
        this.control.stopping = true;
        // The threads are returned without being joined.
        return threads;
    }

    /**
     * Used only on the final round, so it judges and records this worker's share without resetting
     * it. The share is [actor*length/4, (actor+1)*length/4); for length 10 the actors get 0-1,
     * 2-4, 5-6 and 7-9, so the four slices meet with no gap or overlap. ignore is not read.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1__S1_L2__S2_L2_Test[] instances, IIII_Result[] results, S1__S1__S1_L2__S2_L2_Test ignore, int length, int actor) {
        int from = (actor * length / 4);
        int to   = ((actor + 1) * length / 4);
        for (int c = from; c < to; c++) {
            IIII_Result r = results[c];
            instances[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    // record the result and reinit the test state
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1__S1_L2__S2_L2_Test[] instances, IIII_Result[] results, S1__S1__S1_L2__S2_L2_Test ignore, int length, int actor) {
        // Same slicing as evbelix_ni_consume_final; each worker reaches this only after its last
        // awaitCheckpoint of the round.
        int from = (actor * length / 4);
        int to   = ((actor + 1) * length / 4);
        for (int c = from; c < to; c++) {
            IIII_Result r = results[c];
            S1__S1__S1_L2__S2_L2_Test instance = instances[c];
            // arbiter runs before x1 and x2 are zeroed, so it sees the state the actors left
            // behind.
            instance.arbiter(r);
            // The next round reuses these same instances rather than allocating new ones, so the
            // shared fields are set back to 0 here.
            instance.x1 = 0;
            instance.x2 = 0;
            counter.record(r, 1);
                // The result is recorded before r1 to r4 are cleared, so the counter receives this
                // round's values.
                r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
                r.r4 = 0;
            }
    }

    /**
     * Timed worker for actor1; it is an inner class, so its loop can read the outer config,
     * control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;

        S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor1(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

    private Counter<IIII_Result> evbelix_iteration_actor1() {
        // Read once per thread; every round walks the same length in steps of strideSize.
        final int length = S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideSize * S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideCount;
        final int strideSize = S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideSize;

        S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        S1__S1__S1_L2__S2_L2_Test s = null;
        int checkpoint;
        int localStrides;

        Counter<IIII_Result> counter = new Counter<IIII_Result>();
        if (S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.localAffinity) {
            // Binds this worker to slot 0 of localAffinityMap; the other three workers use slots 1
            // to 3.
            AffinitySupport.bind(S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.localAffinityMap[0]);
        }

        while (true) {
            // The local copy keeps the whole round, including the postUpdate call, on one
            // WorkerSync even after the field is replaced.
            WorkerSync sync = S1__S1__S1_L2__S2_L2_Test_jcstress.this.workerSync;
            checkpoint = 0;

            // Each stride is strideSize consecutive instances. After each stride, checkpoint rises
            // by 4, the worker count, and the worker waits on that value: with strideCount 3 the
            // waits are on 4, 8 and 12.
            for (localStrides = 0; localStrides < length; localStrides += strideSize) {
                evbelix_stride_actor1(localStrides, localStrides + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            // stopping was fixed when this WorkerSync was built, so all four workers make the same
            // choice for the same round.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, length, 0);
                return counter;
            }

            // Actor index 0 handles the first quarter of the array.
            evbelix_consume_reinit(counter, ss, rs, s, length, 0);

            // Reset
            if (sync.tryStartUpdate()) {
                // Only the worker for which tryStartUpdate returned true builds the next
                // WorkerSync, copying the current control.stopping into it.
                S1__S1__S1_L2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L2__S2_L2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
            };
            // Every worker calls this on the old sync, whether or not it built the new one.
            sync.postUpdate();
        }
    }

    private void evbelix_stride_actor1(int start, int end) {
        S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int i = start; i < end; i++) {
            // actor1 takes no result, so rs is held but not passed.
            ss[i].actor1();
        }
    }

        @Override
        public void purge() {
            // Clearing the arrays means the returned thread object no longer keeps every instance
            // and result reachable.
            ss = null;
            rs = null;
            s = null;
        }

    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;

        S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor2(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

    private Counter<IIII_Result> evbelix_iteration_actor2() {
        final int length = S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideSize * S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideCount;
        final int strideSize = S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideSize;

        S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        S1__S1__S1_L2__S2_L2_Test s = null;
        int checkpoint;
        int localStrides;

        Counter<IIII_Result> counter = new Counter<IIII_Result>();
        if (S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.localAffinity) {
            // Worker 2 binds to slot 1 of localAffinityMap.
            AffinitySupport.bind(S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.localAffinityMap[1]);
        }

        while (true) {
            WorkerSync sync = S1__S1__S1_L2__S2_L2_Test_jcstress.this.workerSync;
            checkpoint = 0;

            for (localStrides = 0; localStrides < length; localStrides += strideSize) {
                evbelix_stride_actor2(localStrides, localStrides + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                // Actor index 1 handles the second quarter, the same slice that
                // evbelix_consume_reinit gives it on earlier rounds.
                evbelix_ni_consume_final(counter, ss, rs, s, length, 1);
                return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, s, length, 1);

            // Reset
            if (sync.tryStartUpdate()) {
                S1__S1__S1_L2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L2__S2_L2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
            };
            sync.postUpdate();
        }
    }

    private void evbelix_stride_actor2(int start, int end) {
        S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int i = start; i < end; i++) {
            // actor2 is also called without a result.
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

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;

        S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor3(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

    private Counter<IIII_Result> evbelix_iteration_actor3() {
        final int length = S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideSize * S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideCount;
        final int strideSize = S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideSize;

        S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        S1__S1__S1_L2__S2_L2_Test s = null;
        int checkpoint;
        int localStrides;

        Counter<IIII_Result> counter = new Counter<IIII_Result>();
        if (S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.localAffinity) {
            // Worker 3 binds to slot 2 of localAffinityMap.
            AffinitySupport.bind(S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.localAffinityMap[2]);
        }

        while (true) {
            WorkerSync sync = S1__S1__S1_L2__S2_L2_Test_jcstress.this.workerSync;
            checkpoint = 0;

            for (localStrides = 0; localStrides < length; localStrides += strideSize) {
                evbelix_stride_actor3(localStrides, localStrides + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                // Actor index 2 handles the third quarter of the array.
                evbelix_ni_consume_final(counter, ss, rs, s, length, 2);
                return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, s, length, 2);

            // Reset
            if (sync.tryStartUpdate()) {
                S1__S1__S1_L2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L2__S2_L2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
            };
            sync.postUpdate();
        }
    }

    private void evbelix_stride_actor3(int start, int end) {
        S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int i = start; i < end; i++) {
            S1__S1__S1_L2__S2_L2_Test s = ss[i];
            // The result is taken from the same index as the instance, keeping each pair together.
            IIII_Result r = rs[i];
            // touch the result before the actor runs
            int evbelix_trap = r.evbelix_trap;
            s.actor3(r);
        }
    }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;

        S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor4(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

    private Counter<IIII_Result> evbelix_iteration_actor4() {
        final int length = S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideSize * S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideCount;
        final int strideSize = S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.strideSize;

        S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        S1__S1__S1_L2__S2_L2_Test s = null;
        int checkpoint;
        int localStrides;

        Counter<IIII_Result> counter = new Counter<IIII_Result>();
        if (S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.localAffinity) {
            // Worker 4 binds to slot 3 of localAffinityMap.
            AffinitySupport.bind(S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.localAffinityMap[3]);
        }

        while (true) {
            WorkerSync sync = S1__S1__S1_L2__S2_L2_Test_jcstress.this.workerSync;
            checkpoint = 0;

            for (localStrides = 0; localStrides < length; localStrides += strideSize) {
                evbelix_stride_actor4(localStrides, localStrides + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                // Actor index 3 handles the last quarter, which ends exactly at length because
                // (3+1)*length/4 equals length.
                evbelix_ni_consume_final(counter, ss, rs, s, length, 3);
                return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, s, length, 3);

            // Reset
            if (sync.tryStartUpdate()) {
                S1__S1__S1_L2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L2__S2_L2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
            };
            sync.postUpdate();
        }
    }

    private void evbelix_stride_actor4(int start, int end) {
        S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int i = start; i < end; i++) {
            S1__S1__S1_L2__S2_L2_Test s = ss[i];
            // As in evbelix_stride_actor3, the result is paired with the instance at the same
            // index.
            IIII_Result r = rs[i];
            // touch the result before the actor runs
            int evbelix_trap = r.evbelix_trap;
            s.actor4(r);
        }
    }

        @Override
        public void purge() {
            // Clears the arrays and s once the Counter has been returned.
            ss = null;
            rs = null;
            s = null;
        }

    }

}
