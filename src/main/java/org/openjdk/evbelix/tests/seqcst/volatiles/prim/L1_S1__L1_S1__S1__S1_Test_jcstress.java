/*
 * Runs four actor methods concurrently against many instances of L1_S1__L1_S1__S1__S1_Test and
 * tallies the outcomes that each instance's arbiter leaves in an III_Result. The sanity check
 * first drives one instance through four short-lived threads, then times and measures allocation
 * for batches of a given stride so the config can pick a stride count. The main run allocates
 * strideSize*strideCount instance/result pairs, starts four worker threads that sweep the arrays
 * stride by stride in lockstep through a shared WorkerSync, and then sets control.stopping after
 * config.time milliseconds. Each worker scores and resets its own quarter of the arrays between
 * passes and scores that quarter one last time when it stops.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * Binds the runner to III_Result, so every Counter and CounterThread here records III_Result
 * outcomes; the counter threads are inner classes so they can read config, control and workerSync
 * from this runner.
 */
public final class L1_S1__L1_S1__S1__S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Volatile because the worker that wins tryStartUpdate replaces it mid-run, and the other
     * three must see the new object when they start their next pass; each worker copies it into a
     * local at the top of a pass, so a replacement never affects a pass already under way.
     */
    volatile WorkerSync workerSync;

    public L1_S1__L1_S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check; only s and r are used, and t is passed as null by the
     * only caller shown.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references after join so the test instance and result can be collected even
         * while the thread object is still reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor3 takes no result argument, so r is held only to be cleared by purge.
     */
    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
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
     * Drives a single shared instance through all four actors at once, each on its own thread, and
     * records exactly one outcome. An exception in any actor is captured by its thread and
     * rethrown here, in the order c1 to c4, after the join for that thread.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1__L1_S1__S1__S1_Test t = new L1_S1__L1_S1__S1__S1_Test();
        III_Result r = new III_Result();
        VoidThread c1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread c2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread c3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread c4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // All four threads are started before any join so the actors can overlap on the shared
        // instance t.
        c1.start();
        c2.start();
        c3.start();
        c4.start();
        c1.join();
        if (c1.throwable() != null) throw c1.throwable();
        c1.purge();
        c2.join();
        if (c2.throwable() != null) throw c2.throwable();
        c2.purge();
        c3.join();
        if (c3.throwable() != null) throw c3.throwable();
        c3.purge();
        c4.join();
        if (c4.throwable() != null) throw c4.throwable();
        c4.purge();
        // arbiter runs only after every actor thread has joined, so it sees the writes of all four
        // actors on t and r.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 across every instance of a batch with no per-stride synchronisation and returns
     * the bytes allocated during that sweep.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTotal = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endTotal = AllocProfileSupport.getAllocatedBytes();
            // The difference of the two readings taken around the sweep is the thread's
            // allocation; for example readings of 1000 and 1480 give 480.
            return (endTotal - startTotal);
        }

        private void evbelix_check_actor1(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S1__S1__S1_Test s = ss[i];
                III_Result r = rs[i];
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTotal = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endTotal = AllocProfileSupport.getAllocatedBytes();
            return (endTotal - startTotal);
        }

        private void evbelix_check_actor2(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S1__S1__S1_Test s = ss[i];
                III_Result r = rs[i];
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor3 takes no result, so its sweep reads only ss; rs is held just so purge can clear it.
     */
    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTotal = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endTotal = AllocProfileSupport.getAllocatedBytes();
            return (endTotal - startTotal);
        }

        private void evbelix_check_actor3(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S1__S1__S1_Test s = ss[i];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTotal = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endTotal = AllocProfileSupport.getAllocatedBytes();
            return (endTotal - startTotal);
        }

        private void evbelix_check_actor4(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S1__S1__S1_Test s = ss[i];
                s.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config measure one batch of a given stride: runWith adds the bytes allocated to
     * out[0] and the elapsed nanoseconds to out[1], adding to what the caller already put there
     * rather than overwriting it.
     */
    static private class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] out) {
            // The timestamp and allocation reading are taken before the arrays are built, so the
            // cost of allocating stride instances is counted in both totals.
            long stamp = System.nanoTime();
            long startTotal = AllocProfileSupport.getAllocatedBytes();
            L1_S1__L1_S1__S1__S1_Test[] ss = new L1_S1__L1_S1__S1__S1_Test[stride];
            III_Result[] rs = new III_Result[stride];
            for (int i = 0; i < stride; i++) {
                L1_S1__L1_S1__S1__S1_Test t = new L1_S1__L1_S1__S1__S1_Test();
                III_Result r = new III_Result();
                ss[i] = t;
                rs[i] = r;
            }
            // Each of the four threads sweeps the whole batch from index 0 to stride, so the
            // actors race on the same instances without waiting for each other.
            LongThread c1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread c2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread c3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread c4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            c1.start();
            c2.start();
            c3.start();
            c4.start();
            // Each thread's own allocation is added to out[0] once it has joined; an interrupt
            // while joining skips that thread's result and purge and moves on to the next thread.
            try {
                c1.join();
                out[0] += c1.result();
                c1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                c2.join();
                out[0] += c2.result();
                c2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                c3.join();
                out[0] += c3.result();
                c3.purge();
            } catch (InterruptedException ie) {
            }
            try {
                c4.join();
                out[0] += c4.result();
                c4.purge();
            } catch (InterruptedException ie) {
            }
            // Every instance is arbitrated before any outcome is recorded, after all four sweeps
            // have finished, so each arbiter sees the final writes of all actors.
            for (int i = 0; i < stride; i++) {
                L1_S1__L1_S1__S1__S1_Test t = ss[i];
                III_Result r = rs[i];
                t.arbiter(r);
            }
            for (int i = 0; i < stride; i++) {
                III_Result r = rs[i];
                counter.record(r, 1);
            }
            long stopTotal = System.nanoTime();
            long endTotal = AllocProfileSupport.getAllocatedBytes();
            // Adds this thread's allocation over the whole run to out[0], on top of the four
            // per-thread figures added above.
            out[0] += (endTotal - startTotal);
            // Wall time covers setup, the four sweeps, arbitration and recording.
            out[1] += (stopTotal - stamp);
        }
    }

    /**
     * Hands the estimator to the config, which calls runWith with the strides it tries and adjusts
     * strideCount from the results.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strides = config.strideCount;
        // Total instance count; with strideSize 4 and strideCount 3 the arrays hold 12 pairs and
        // each worker does 3 checkpoints per pass.
        int size = strideSize * strides;
        L1_S1__L1_S1__S1__S1_Test[] ss = new L1_S1__L1_S1__S1__S1_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S1__L1_S1__S1__S1_Test();
            rs[i] = new III_Result();
        }
        // Four parties, one per worker thread; the first sync starts with stopping false so at
        // least one full pass runs.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync copies
        // control.stopping when it is created.
        this.control.stopping = false;
        // When local affinity is on, binding is attempted here and any exception is ignored, so
        // the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<III_Result>> counters = new ArrayList<>(4);

        CounterThread<III_Result> c1_actor1 = new EvbelixThread_actor1(ss, rs, null);
        counters.add(c1_actor1);
        CounterThread<III_Result> c2_actor2 = new EvbelixThread_actor2(ss, rs, null);
        counters.add(c2_actor2);
        CounterThread<III_Result> c3_actor3 = new EvbelixThread_actor3(ss, rs, null);
        counters.add(c3_actor3);
        CounterThread<III_Result> c4_actor4 = new EvbelixThread_actor4(ss, rs, null);
        counters.add(c4_actor4);

        // All four workers are started before the sleep, so the sleep measures their common
        // running time.
        for (CounterThread t : counters) {
            t.start();
        }
        // A config.time of zero or less skips the sleep, so stopping is set at once and the
        // workers finish after the pass of the sync they already hold, plus one more if a sync
        // with stopping false was created before the flag was set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Only a WorkerSync created after this point carries stopping true; workers stop at the
        // end of the first pass that uses such a sync.
        this.control.stopping = true;
        return counters;
    }

    /**
     * Arbitrates and records the final outcomes for worker tid's quarter without resetting them,
     * since no later pass will reuse the instances.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test, int size, int tid) {
        // Quarters are computed with integer division so they cover every index with no overlap;
        // for size 10 the bounds are 0, 2, 5, 7 and 10 for tids 0 to 3. (tid+1)*size must fit in
        // an int.
        int tidOffset = tid * size / 4;
        int endOffset = (tid + 1) * size / 4;
        for (int index = tidOffset; index < endOffset; index++) {
            III_Result r = rs[index];
            ss[index].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Arbitrates, records and then clears worker tid's quarter so the next pass starts from zeroed
     * state; it uses the same quarter bounds as evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test, int size, int tid) {
        int tidOffset = tid * size / 4;
        int endOffset = (tid + 1) * size / 4;
        for (int index = tidOffset; index < endOffset; index++) {
            III_Result r = rs[index];
            L1_S1__L1_S1__S1__S1_Test s = ss[index];
            // arbiter must run before record, and record before the result fields are cleared, or
            // the zeroed values would be counted.
            s.arbiter(r);
            // Resets the test field x1 to zero before the instance is swept again.
            s.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1 with tid 0; it reads config, control and workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_S1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor1(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass sweeps the entire array stride by stride, waiting at a checkpoint after every
         * stride, then either stops or scores and resets its quarter and takes part in swapping in
         * a new WorkerSync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it must match the arrays sized in the runner's
            // internalRun.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            int checkpoint;
            Counter<III_Result> counter = new Counter<>();
            // Binds this worker to slot 0 of localAffinityMap; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Reads the volatile field once per pass so the whole pass, including postUpdate,
                // uses the same sync even if another worker swaps in a new one.
                sync = workerSync;
                // The checkpoint value starts again from zero on each new sync.
                checkpoint = 0;
                for (int index = 0; index < size; index += strideSize) {
                    evbelix_stride_actor1(index, index + strideSize);
                    // The target grows by 4 per stride, matching the four parties given to
                    // WorkerSync; after three strides this worker waits on 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop decision comes from the sync of the pass just finished, so all four
                // workers leave after the same pass.
                if (sync.stopping) {
                    break;
                }
                // Scores and clears only quarter 0; the other quarters are handled by their own
                // workers, and all sweeps finished before the last checkpoint.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // postUpdate is called whether or not this thread started the update
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the old sync in local variable sync, not the new one stored in
                // workerSync.
                sync.postUpdate();
            }
            // Runs once after the loop to score the outcomes of the last pass, which were not
            // reset.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        /**
         * Runs actor1 on each instance in [start, end) with its matching result object; end is
         * start plus strideSize.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__L1_S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int evbelix_trap;
            for (int index = start; index < end; index++) {
                L1_S1__L1_S1__S1__S1_Test s = ss[index];
                III_Result r = rs[index];
                evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2 with tid 1; its loop matches actor1's but binds to localAffinityMap[1] and
     * handles the second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_S1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor2(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            int checkpoint;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                sync = workerSync;
                checkpoint = 0;
                for (int index = 0; index < size; index += strideSize) {
                    evbelix_stride_actor2(index, index + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Quarter for tid 1; with size 10 that is indexes 2 to 4.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                // postUpdate is called whether or not this thread started the update
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__L1_S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int evbelix_trap;
            for (int index = start; index < end; index++) {
                L1_S1__L1_S1__S1__S1_Test s = ss[index];
                III_Result r = rs[index];
                evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor3 with tid 2; it binds to localAffinityMap[2] and scores the third quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_S1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor3(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            int checkpoint;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                sync = workerSync;
                checkpoint = 0;
                for (int index = 0; index < size; index += strideSize) {
                    evbelix_stride_actor3(index, index + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                // postUpdate is called whether or not this thread started the update
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }

        /**
         * actor3 takes no result, so only the test instances are touched during the sweep.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__L1_S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                L1_S1__L1_S1__S1__S1_Test s = ss[index];
                s.actor3();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor4 with tid 3; it binds to localAffinityMap[3] and scores the last quarter,
     * which runs up to size.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_S1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor4(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            int checkpoint;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                sync = workerSync;
                checkpoint = 0;
                for (int index = 0; index < size; index += strideSize) {
                    evbelix_stride_actor4(index, index + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                // postUpdate is called whether or not this thread started the update
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
        }

        /**
         * actor4 takes no result, so the sweep reads only ss.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__L1_S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                L1_S1__L1_S1__S1__S1_Test s = ss[index];
                s.actor4();
            }
        }

        /**
         * Clears the array references so the instances and results can be collected while the
         * thread object is still held.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
