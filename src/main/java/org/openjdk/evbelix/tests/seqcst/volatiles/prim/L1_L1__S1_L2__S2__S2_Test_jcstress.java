/*
 * Runs a four-actor concurrency test on the test class and collects the outcomes seen into
 * counters. sanityCheck first runs each actor once, on its own thread, on a single instance, then
 * runs the arbiter and records the result. It then hands a resource estimator to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount instances and results and
 * starts four CounterThreads that sweep every instance stride by stride, meeting at WorkerSync
 * checkpoints. After each full sweep every worker arbitrates, records and resets its own quarter
 * of the instances. A new WorkerSync carrying control.stopping ends the run: on a stopping sweep
 * each worker records its quarter without reset and returns its counter.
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

/**
 * config and control are not declared here and are used as inherited from Runner; the
 * constructor's config is what every stride, affinity and time setting below reads.
 */
public final class L1_L1__S1_L2__S2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Volatile because the worker that wins tryStartUpdate replaces it at the end of a round, and
     * the other workers read it again at the top of their next round. Each worker copies it into
     * localSync first, so a replacement never changes the checkpoints of a sweep already under
     * way.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before resource estimation, so an actor that throws fails the sanity
     * check before any stride sizing happens. Both steps record outcomes into the same counter.
     */
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

/*

                               API.                                           

 Dedicated threads running all actors on one test instance, followed by the   
 arbiter. The result is recorded in the given counter.                        

*/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1_L2__S2__S2_Test t;
        L1_L1__S1_L2__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_L2__S2__S2_Test t, L1_L1__S1_L2__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Runs actor1 against the shared instance s and writes into the shared result r, the same
         * object the other three threads and later the arbiter use.
         */
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Called only after join, so the thread object stops holding the test instance and result
         * once its work is done.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1_L2__S2__S2_Test t;
        L1_L1__S1_L2__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_L2__S2__S2_Test t, L1_L1__S1_L2__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            // actor2 also writes into the shared result; actors 3 and 4 below take no result.
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1_L2__S2__S2_Test t;
        L1_L1__S1_L2__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1_L2__S2__S2_Test t, L1_L1__S1_L2__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            // actor3 is called without the result object, so r is held here only to be cleared by
            // purge.
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1_L2__S2__S2_Test t;
        L1_L1__S1_L2__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1_L2__S2__S2_Test t, L1_L1__S1_L2__S2__S2_Test s, IIIII_Result r) {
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
     * One instance and one result are shared by all four actors started back to back. The arbiter
     * runs only after every thread has joined, so it reads the final state. Throwables are
     * rethrown in join order: if actor1 failed, threads 2 to 4 are not joined or purged here, and
     * no result is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1__S1_L2__S2__S2_Test t = new L1_L1__S1_L2__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();

        // The first constructor argument is passed as null for all four threads; only s and r are
        // read in internalRun.
        VoidThread r1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread r2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread r3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread r4 = new EvbelixThread_APICheck_actor4(null, t, r);

        r1.start();
        r2.start();
        r3.start();
        r4.start();

        r1.join();
        Throwable ex1 = r1.throwable();
        if (ex1 != null) {
            throw ex1;
        }
        r1.purge();

        r2.join();
        Throwable ex2 = r2.throwable();
        if (ex2 != null) {
            throw ex2;
        }
        r2.purge();

        r3.join();
        Throwable ex3 = r3.throwable();
        if (ex3 != null) {
            throw ex3;
        }
        r3.purge();

        r4.join();
        Throwable ex4 = r4.throwable();
        if (ex4 != null) {
            throw ex4;
        }
        r4.purge();

        // Exactly one outcome per sanity check is recorded, with weight 1, after the arbiter has
        // filled in the result.
        t.arbiter(r);
        counter.record(r, 1);
    }

/*

                                Resource.                                     

 Dedicated threads running all actors on a batch of test instances.           
                                                                              
 Allocated bytes and elapsed time are added to the provided sink array.       

*/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the change in AllocProfileSupport.getAllocatedBytes() across the loop alone, so
         * thread start and setup fall outside the figure handed back through result().
         */
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            // Walks the first size instances in index order; size equals the batch size the arrays
            // were built with.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // actor3 takes no result, so rs is carried but never indexed in this loop.
                ss[i].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Like actor3, actor4 touches only the test instances.
                ss[i].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount. Each runWith call builds a batch, runs all four actors on
     * it, arbitrates and records it, and adds bytes to sink[0] and nanoseconds to sink[1]. The
     * counter passed in receives every batch outcome.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int batchSize, long[] sink) {
            // Both baselines are taken before the arrays are built, so allocation and time for
            // building, running, arbitrating and recording all land in the sink.
            long t0 = System.nanoTime();
            long a0 = AllocProfileSupport.getAllocatedBytes();

            L1_L1__S1_L2__S2__S2_Test[] ss = new L1_L1__S1_L2__S2__S2_Test[batchSize];
            IIIII_Result[] rs = new IIIII_Result[batchSize];

            /*
                    Build
             */
            for (int i = 0; i < batchSize; i++) {
                L1_L1__S1_L2__S2__S2_Test t = new L1_L1__S1_L2__S2__S2_Test();
                IIIII_Result r = new IIIII_Result();
                rs[i] = r;
                ss[i] = t;
            }

            /*
                    Concurrent check
             */
            LongThread r1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize);
            LongThread r2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize);
            LongThread r3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, batchSize);
            LongThread r4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, batchSize);

            /*
                    Feed
             */
            r1.start();
            r2.start();
            r3.start();
            r4.start();

            // Wait for the threads to join, and collect the resource usage.

            try {
                // If a join is interrupted, that thread's allocation is not added and it is not
                // purged; the next thread is still joined.
                r1.join();
                // The per-thread allocation deltas are added here and the whole-run delta is added
                // again at the end. For example, thread figures of 100, 200, 0 and 0 with a
                // whole-run delta of 1000 raise sink[0] by 1300.
                sink[0] += r1.result();
                r1.purge();
            } catch (InterruptedException ex) {
                // Do nothing
            }

            try {
                r2.join();
                sink[0] += r2.result();
                r2.purge();
            } catch (InterruptedException ex) {
                // Do nothing
            }

            try {
                r3.join();
                sink[0] += r3.result();
                r3.purge();
            } catch (InterruptedException ex) {
                // Do nothing
            }

            try {
                r4.join();
                sink[0] += r4.result();
                r4.purge();
            } catch (InterruptedException ex) {
                // Do nothing
            }

            /*
                    Arbitrate
             */
            for (int i = 0; i < batchSize; i++) {
                // Arbitration runs only after all four joins, on the same instance and result
                // index the actors used.
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < batchSize; i++) {
                // Every batch result is recorded once with weight 1, after all arbiters have run.
                counter.record(rs[i], 1);
            }

            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            // sink[0] accumulates bytes and sink[1] accumulates nanoseconds, added to whatever the
            // caller's array already holds.
            sink[0] += (a1 - a0);
            sink[1] += (t1 - t0);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // How strides are sized from the estimator's figures is left to config.adjustStrideCount;
        // this class only supplies runWith.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

/*

                              Worker Loop.                                    

 Starts one worker thread per actor (actor1..actor4) over the shared test    
 instances, optionally binding them to CPUs, and stops them after the        
 configured time.                                                            

*/

    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total instances across all strides, for example strideSize 100 and strideCount 8 give
        // 800 instances. Each worker sweeps all 800 in 8 strides before the round ends.
        final int stateSize = config.strideSize * config.strideCount;
        L1_L1__S1_L2__S2__S2_Test[] states = new L1_L1__S1_L2__S2__S2_Test[stateSize];
        IIIII_Result[] rs = new IIIII_Result[stateSize];

        for (int c = 0; c < stateSize; c++) {
            states[c] = new L1_L1__S1_L2__S2__S2_Test();
            // Instance c pairs with result c throughout; both stride loops and consume methods
            // index them together.
            rs[c] = new IIIII_Result();
        }

        // The first WorkerSync is built with stopping false for 4 workers. The first full sweep
        // therefore always ends in reinit, even if config.time is 0, and stopping only takes hold
        // through a WorkerSync created at the end of a round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Any failure to bind is ignored; each worker later binds itself to its own entry
                // of config.localAffinityMap when localAffinity is set.
                AffinitySupport.tryBind();
            } catch (Exception c) {
                // Ignore all.
            }
        }

        /*
                Setup all main actors.
         */

        ArrayList<CounterThread<IIIII_Result>> runners = new ArrayList<>(4);
        // All four workers get the same states and rs arrays; the third argument is null for each.
        runners.add(new EvbelixThread_actor1(states, rs, null));
        runners.add(new EvbelixThread_actor2(states, rs, null));
        runners.add(new EvbelixThread_actor3(states, rs, null));
        runners.add(new EvbelixThread_actor4(states, rs, null));

        for (CounterThread<IIIII_Result> r : runners) {
            r.start();
        }

        // With time 0 or less the sleep is skipped and stopping is raised at once. Workers still
        // finish the round they are in, plus one more.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass-through
            }
        }

        // Workers see this only when the next WorkerSync is built from control.stopping, so the
        // threads are returned while they may still be sweeping.
        control.stopping = true;

        return runners;
    }

    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2__S2_Test s, int strideSize, int strideOff) {
        // Each worker handles one quarter of strideSize, which the workers pass as the total
        // instance count. With 10 instances the offsets 0 to 3 give [0,2), [2,5), [5,7) and
        // [7,10), so integer division still covers every index exactly once.
        int startIdx = strideOff * strideSize / 4;
        int endIdx = (strideOff + 1) * strideSize / 4;
        for (int c = startIdx; c < endIdx; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            // The result is recorded without reset, since this is the last round.
            counter.record(r, 1);
        }
    }

    /**
     * An inner class rather than static, so it reads config, control and workerSync of the
     * enclosing runner directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps every instance with actor1, waiting at a checkpoint after each stride.
         * It then either records its quarter and returns, or records, resets and starts another
         * round. The counter lives across rounds, so the returned counter holds every round this
         * worker arbitrated.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int stateSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            L1_L1__S1_L2__S2__S2_Test s = this.s;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Snapshot taken once per round; the whole sweep and the stopping check below use
                // this object even if another worker installs a new one meanwhile.
                WorkerSync localSync = workerSync;
                int nextSync = 0;

                // The checkpoint target grows by 4 each stride, matching the four workers given to
                // WorkerSync. With strideCount 3 a worker awaits 4, then 8, then 12.
                for (int c = 0; c < stateSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    nextSync += 4;
                    localSync.awaitCheckpoint(nextSync);
                }

                // The stopping flag comes from the snapshot, so it reflects control.stopping as it
                // was when this WorkerSync was built, not its current value.
                if (localSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, stateSize, 0);

                    return counter;

                } else {

                    // Offset 0 means this worker arbitrates and resets the first quarter. The
                    // other workers take quarters 1 to 3, so each instance is reset by exactly one
                    // thread.
                    evbelix_consume_reinit(counter, ss, rs, s, stateSize, 0);

                    // When tryStartUpdate returns true, this worker builds the next round's
                    // WorkerSync from the current control.stopping. postUpdate below is called by
                    // every worker whether or not it built one.
                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    localSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1_L2__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                // actor1 writes into result c of the instance at index c, the same pair that is
                // later arbitrated and reset.
                s.actor1(r);
            }
        }

        /**
         * Clears the arrays and instance reference the worker holds, once its counter has been
         * taken.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but after recording each result it zeroes
     * the test fields and the result fields. The next round then starts from the same all-zero
     * state a fresh instance has, so outcomes from rounds never mix.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2__S2_Test s, int strideSize, int strideOff) {
        int startIdx = strideOff * strideSize / 4;
        int endIdx = (strideOff + 1) * strideSize / 4;
        for (int c = startIdx; c < endIdx; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);

            L1_L1__S1_L2__S2__S2_Test t1 = ss[c];
            t1.x1 = 0;
            t1.x2 = 0;

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, with actor2 on every instance, affinity entry 1 and
         * quarter offset 1 for consume.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int stateSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            L1_L1__S1_L2__S2__S2_Test s = this.s;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync localSync = workerSync;
                int nextSync = 0;

                for (int c = 0; c < stateSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    nextSync += 4;
                    localSync.awaitCheckpoint(nextSync);
                }

                if (localSync.stopping) {
                    // Offset 1 selects the second quarter, for example [2,5) of 10 instances.
                    evbelix_ni_consume_final(counter, ss, rs, s, stateSize, 1);

                    return counter;

                } else {

                    evbelix_consume_reinit(counter, ss, rs, s, stateSize, 1);

                    if (localSync.tryStartUpdate()) {
                        // Whichever of the four workers wins tryStartUpdate installs the shared
                        // replacement, so the new sync can come from any actor thread.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    localSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1_L2__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                // Like actor1, actor2 writes into the result paired with instance c.
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure, with actor3 on every instance, affinity entry 2 and quarter offset
         * 2; this worker still arbitrates and records results it never writes.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int stateSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            L1_L1__S1_L2__S2__S2_Test s = this.s;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync localSync = workerSync;
                int nextSync = 0;

                for (int c = 0; c < stateSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    nextSync += 4;
                    localSync.awaitCheckpoint(nextSync);
                }

                if (localSync.stopping) {
                    // Offset 2 selects the third quarter, for example [5,7) of 10 instances.
                    evbelix_ni_consume_final(counter, ss, rs, s, stateSize, 2);

                    return counter;

                } else {

                    evbelix_consume_reinit(counter, ss, rs, s, stateSize, 2);

                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    localSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1_L2__S2__S2_Test s = ss[c];
                // actor3 takes no result, so only the instance array is read in this loop.
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure, with actor4 on every instance, affinity entry 3 and the last
         * quarter, offset 3.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int stateSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            L1_L1__S1_L2__S2__S2_Test s = this.s;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync localSync = workerSync;
                int nextSync = 0;

                for (int c = 0; c < stateSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    nextSync += 4;
                    localSync.awaitCheckpoint(nextSync);
                }

                if (localSync.stopping) {
                    // Offset 3 ends at the full count, for example [7,10) of 10, so any remainder
                    // from integer division lands in this quarter.
                    evbelix_ni_consume_final(counter, ss, rs, s, stateSize, 3);

                    return counter;

                } else {

                    evbelix_consume_reinit(counter, ss, rs, s, stateSize, 3);

                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    localSync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__S1_L2__S2__S2_Test s = ss[c];
                // actor4, like actor3, works on the instance alone, with no result written.
                s.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
