/*
 * Runs a four-actor concurrency test over arrays of test objects and tallies the outcomes that
 * each object's arbiter records into its result. sanityCheck first runs each actor once on its own
 * thread, then hands config an estimator that times a full pass and measures its allocation.
 * internalRun allocates strideSize * strideCount object/result pairs and starts four
 * CounterThreads, each calling one actor method over every pair, stride by stride. After each full
 * pass, each thread judges and records its own quarter of the pairs and resets them, and the
 * threads share a WorkerSync that one of them replaces every round. Setting control.stopping after
 * config.time makes the threads return their counters once a round ends with a stopping sync.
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
 * Every inner thread class reads config, control or workerSync from this runner, so the runner
 * instance must outlive the threads that internalRun returns.
 */
public final class S1__S1_L2__S1_S1__S2_Test_jcstress extends Runner<III_Result> {
   /**
    * Volatile because a worker thread replaces it at the end of a round while the other workers
    * read it at the start of their next round; a stale read would leave a thread waiting on the
    * retired sync.
    */
   volatile WorkerSync workerSync; 
   

    public S1__S1_L2__S1_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a broken actor or arbiter fails with its own exception before
     * any resource estimate is made.
     */
    @Override
    public void sanityCheck(Counter<III_Result> __counter) throws Throwable {
        evbelix_sanityCheck_API(__counter);
        evbelix_sanityCheck_Resource(__counter);
    }

    /**
     * Thread wrapper for a single actor1 call on the shared instance; t and r are held only so
     * that purge can clear them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S1_S1__S2_Test t;
        S1__S1_L2__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S1_S1__S2_Test t, S1__S1_L2__S1_S1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references once the caller has joined the thread and checked its throwable, so
         * the instance and result are no longer held by the thread object.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    

    /**
     * Unlike actors 1, 3 and 4, actor2 takes the result object, so this wrapper is the one that
     * passes r into the test.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S1_S1__S2_Test t;
        S1__S1_L2__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S1_S1__S2_Test t, S1__S1_L2__S1_S1__S2_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S1_S1__S2_Test t;
        S1__S1_L2__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S1_S1__S2_Test t, S1__S1_L2__S1_S1__S2_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S1_S1__S2_Test t;
        S1__S1_L2__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S1_S1__S2_Test t, S1__S1_L2__S1_S1__S2_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    

    /**
     * Runs each of the four actors exactly once against one shared instance and one result. A
     * failure in any actor is rethrown here, with threads checked in order 1 to 4. The arbiter
     * runs only after all four have joined, and its result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> __counter) throws Throwable {
       S1__S1_L2__S1_S1__S2_Test s = new S1__S1_L2__S1_S1__S2_Test();
        III_Result r = new III_Result();
        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        EvbelixThread_APICheck_actor3 t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        EvbelixThread_APICheck_actor4 t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors may overlap as they do in the real
        // run.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins are done in actor order; if two actors fail, the first one joined wins, and the
        // later threads are left unpurged because the throw leaves the method.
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
        // The arbiter must see the final state left by all four actors, which the preceding joins
        // guarantee.
        s.arbiter(r);
        __counter.record(r, 1);
    }

    

    /**
     * Runs actor1 over the first size instances and returns how many bytes AllocProfileSupport
     * reported as allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The before/after pair covers only the actor loop, so thread setup is not counted in
            // the returned figure.
            final long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            final long allocatedAfter = AllocProfileSupport.getAllocatedBytes();
            return allocatedAfter - allocatedBefore;
        }

        /**
         * Only ss is read here; actor1 does not take a result, so rs is carried but unused in this
         * loop.
         */
        private void evbelix_check_actor1(S1__S1_L2__S1_S1__S2_Test[] ___ss, III_Result[] ___rs, int ___size) {
            for (int i = 0; i < ___size; i++) {
                S1__S1_L2__S1_S1__S2_Test s = ___ss[i];
                S1__S1_L2__S1_S1__S2_Test test = s;
        test.actor1();
    }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            final long allocatedAfter = AllocProfileSupport.getAllocatedBytes();
            return allocatedAfter - allocatedBefore;
        }

        /**
         * Indexes ss and rs together, so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor2(S1__S1_L2__S1_S1__S2_Test[] ___ss, III_Result[] ___rs, int ___size) {
            for (int i = 0; i < ___size; i++) {
                S1__S1_L2__S1_S1__S2_Test s = ___ss[i];
                III_Result r = ___rs[i];
                S1__S1_L2__S1_S1__S2_Test test = s;
                test.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            final long allocatedAfter = AllocProfileSupport.getAllocatedBytes();
            return allocatedAfter - allocatedBefore;
        }

        private void evbelix_check_actor3(S1__S1_L2__S1_S1__S2_Test[] ___ss, III_Result[] ___rs, int ___size) {
            for (int i = 0; i < ___size; i++) {
                S1__S1_L2__S1_S1__S2_Test s = ___ss[i];
                S1__S1_L2__S1_S1__S2_Test test = s;
        test.actor3();
    }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            final long allocatedAfter = AllocProfileSupport.getAllocatedBytes();
            return allocatedAfter - allocatedBefore;
        }

        private void evbelix_check_actor4(S1__S1_L2__S1_S1__S2_Test[] ___ss, III_Result[] ___rs, int ___size) {
            for (int i = 0; i < ___size; i++) {
                S1__S1_L2__S1_S1__S2_Test s = ___ss[i];
                S1__S1_L2__S1_S1__S2_Test test = s;
        test.actor4();
    }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    

    /**
     * Estimates the cost of one full pass of size instances: allocation goes into estimates[0] and
     * elapsed nanoseconds into estimates[1]. Every outcome it produces is also recorded into the
     * counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * The arrays are accumulated with +=, not assigned, so the caller can sum several calls
         * into the same two-slot array. The caller must supply at least two slots.
         */
        @Override
        public void runWith(final int size, final long[] estimates) {
            final long startTime = System.nanoTime();
            final long startAllocated = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L2__S1_S1__S2_Test[] ss = new S1__S1_L2__S1_S1__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            // Each index gets a fresh instance and result, so no state carries over between calls.
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_S1__S2_Test s = new S1__S1_L2__S1_S1__S2_Test();
                III_Result r = new III_Result();
                
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();

            // An interruption here skips both the allocation add and the purge for this actor
            // only; the remaining actors are still joined and counted.
            try {
                t_actor1.join();
                estimates[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // it is ok, estimating
            }

            try {
                t_actor2.join();
                estimates[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
                // it is ok, estimating
            }

            try {
                t_actor3.join();
                estimates[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) {
                // it is ok, estimating
            }

            try {
                t_actor4.join();
                estimates[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) {
                // it is ok, estimating
            }

            // Arbitration starts only after all joins, so every instance has seen all four actors,
            // unless a join was interrupted.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            final long endTime = System.nanoTime();
            final long endAllocated = AllocProfileSupport.getAllocatedBytes();

            // estimates[0] receives the four per-actor deltas plus this method's own start-to-end
            // delta. With actor deltas of 100 each and an overall delta of 1000, for example, it
            // grows by 1400.
            estimates[0] += (endAllocated - startAllocated);
            estimates[1] += (endTime - startTime);
        }

    }

    /**
     * Gives config an estimator bound to the counter, so any outcome observed while the stride
     * count is adjusted is tallied along with the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> __counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(__counter);
        config.adjustStrideCount(est);
    }

    

    /**
     * Returns the four worker threads while they are still running; the caller is left to join
     * them and collect their counters. This method only sets control.stopping once the configured
     * time is up.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        int actors = 4;
        // Total work items. For example, strideSize 100 and strideCount 3 give 300 instance/result
        // pairs, and all four actors work through all 300.
        int strides = config.strideSize * config.strideCount;

        final S1__S1_L2__S1_S1__S2_Test[] ss = new S1__S1_L2__S1_S1__S2_Test[strides];
        III_Result[] rs = new III_Result[strides];

        for (int i = 0; i < strides; i++) {
            ss[i] = new S1__S1_L2__S1_S1__S2_Test();
            rs[i] = new III_Result();
        }

        // The first sync is built with stopping false, so at least one full round always runs
        // before any thread can exit.
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        // Reset before the threads start, so a value left over from an earlier run does not leak
        // into the first replacement sync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // The test argument is null for all four threads; each one reads its instances from ss by
        // index.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(actors);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // wait out the time
        if (config.time > 0) {
            // With time 0 or less, there is no sleep and stopping is set at once. The threads
            // still finish the round they are in, plus the round whose sync picks up the flag.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Running threads do not see this directly. It is copied into the next WorkerSync built at
        // the end of a round, and the threads exit after the round run on that sync.
        control.stopping = true;

        return threads;
    }

    

    /**
     * Final pass for thread tid: it judges and records its quarter of the pairs without resetting
     * them, because no further round will reuse them.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter,
        S1__S1_L2__S1_S1__S2_Test[] ss,
        III_Result[] rs,
        S1__S1_L2__S1_S1__S2_Test test,
        int strides,
        int tid) {

        // Integer division splits the range into four contiguous slices, and each tid's upper
        // bound equals the next tid's lower bound, so together the slices cover 0 to strides
        // exactly once. With strides 10, tids 0 to 3 get 0-2, 2-5, 5-7 and 7-10.
        int lower = tid * strides / 4;
        int upper = (tid + 1) * strides / 4;

        for (int c = lower; c < upper; c++) {
            III_Result r = rs[c];
            S1__S1_L2__S1_S1__S2_Test s = ss[c];
            
            // The arbiter runs before record, so the recorded result includes whatever the arbiter
            // adds.
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    

    /**
     * Between-round pass for thread tid: it judges and records its quarter, as in the final pass,
     * then clears the instance and result fields so the next round starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter,
        S1__S1_L2__S1_S1__S2_Test[] ss,
        III_Result[] rs,
        S1__S1_L2__S1_S1__S2_Test test,
        int strides,
        int tid) {

        int lower = tid * strides / 4;
        int upper = (tid + 1) * strides / 4;

        for (int c = lower; c < upper; c++) {
            III_Result r = rs[c];
            S1__S1_L2__S1_S1__S2_Test s = ss[c];
            
            // x1 and x2 are cleared only after the arbiter has read them; clearing first would
            // hand the arbiter reset state.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            
            
            counter.record(r, 1);
            
            // r1 to r3 are zeroed only after record has been called with r.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            
        }
    }

    /**
     * Worker for actor1; it is an inner class because it reads config, control and workerSync from
     * the enclosing runner. Its run returns its counter only after a round whose sync carries
     * stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S1__S2_Test test;
        public EvbelixThread_actor1(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {

            // Each worker computes the same workItems and groupSize from config, so all four step
            // through identical stride boundaries.
            final int workItems = (config.strideSize * config.strideCount);
            final int groupSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                // Index 0 of the affinity map belongs to actor1; actors 2 to 4 use indices 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round into a local, so every checkpoint wait and the update calls
                // of this round use one object, even after another thread publishes a replacement.
                final WorkerSync sync = workerSync;
                
                int checkpoint = 0;
                // Assumes workItems is a multiple of groupSize, which holds because it is built as
                // strideSize * strideCount.
                for (int c = 0; c < workItems; c += groupSize) {
                    evbelix_stride_actor1(c, c + groupSize);
                    // Grows by 4, the actor count, per stride. With three strides, the values
                    // passed are 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Tested after the full pass, so a stopping round still runs every stride before
                // the final consume.
                if (sync.stopping) {
                    S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, workItems, 0);
                    return counter;
                }

                // Each tid consumes only its own quarter, but a quarter can hold pairs that other
                // actors touched in this round. The consume relies on the last checkpoint wait
                // having passed first.
                S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, workItems, 0);

                // Only the thread for which tryStartUpdate returns true builds the replacement. It
                // copies the current control.stopping, which is how the time limit reaches the
                // workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every thread, including the one that published the new sync, before
                // the loop rereads workerSync.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each instance in [lower, upper); the result array is not touched because
         * actor1 takes no result.
         */
        private void evbelix_stride_actor1(int lower, int upper) {
            S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            S1__S1_L2__S1_S1__S2_Test test;
            
            for (int c = lower; c < upper; c++) {
                test = ss[c];
                
                test.actor1();
                
            }
        }

        @Override
        public void purge() {
            test = null;
            ss = null;
            rs = null;
        }

    }

    /**
     * Worker for actor2; it matches the actor1 worker except that it binds to affinity index 1,
     * consumes quarter 1, and passes each result to the actor.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S1__S2_Test test;
        public EvbelixThread_actor2(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test test) {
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

            final int workItems = (config.strideSize * config.strideCount);
            final int groupSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                
                int checkpoint = 0;
                for (int c = 0; c < workItems; c += groupSize) {
                    evbelix_stride_actor2(c, c + groupSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, workItems, 1);
                    return counter;
                }

                S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, workItems, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Walks ss and rs in step, so each actor2 call writes into the result paired with its
         * instance.
         */
        private void evbelix_stride_actor2(int lower, int upper) {
            S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            S1__S1_L2__S1_S1__S2_Test test;
            III_Result r;
            for (int c = lower; c < upper; c++) {
                test = ss[c];
                r = rs[c];
                int trap = r.evbelix_trap;
                test.actor2(r);
            }
        }

        @Override
        public void purge() {
            test = null;
            ss = null;
            rs = null;
        }

    }

    /**
     * Worker for actor3; it matches the actor1 worker except that it binds to affinity index 2 and
     * consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S1__S2_Test test;
        public EvbelixThread_actor3(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test test) {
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

            final int workItems = (config.strideSize * config.strideCount);
            final int groupSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                
                int checkpoint = 0;
                for (int c = 0; c < workItems; c += groupSize) {
                    evbelix_stride_actor3(c, c + groupSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, workItems, 2);
                    return counter;
                }

                S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, workItems, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each instance in [lower, upper), with no result argument.
         */
        private void evbelix_stride_actor3(int lower, int upper) {
            S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            S1__S1_L2__S1_S1__S2_Test test;
            
            for (int c = lower; c < upper; c++) {
                test = ss[c];
                
                test.actor3();
                
            }
        }

        @Override
        public void purge() {
            test = null;
            ss = null;
            rs = null;
        }

    }

    /**
     * Worker for actor4; it matches the actor1 worker except that it binds to affinity index 3 and
     * consumes the last quarter, which ends exactly at workItems.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S1__S2_Test test;
        public EvbelixThread_actor4(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test test) {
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

            final int workItems = (config.strideSize * config.strideCount);
            final int groupSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                
                int checkpoint = 0;
                for (int c = 0; c < workItems; c += groupSize) {
                    evbelix_stride_actor4(c, c + groupSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, workItems, 3);
                    return counter;
                }

                S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, workItems, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in [lower, upper), with no result argument.
         */
        private void evbelix_stride_actor4(int lower, int upper) {
            S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            S1__S1_L2__S1_S1__S2_Test test;
            
            for (int c = lower; c < upper; c++) {
                test = ss[c];
                
                test.actor4();
                
            }
        }

        /**
         * Clears the array references so the finished thread object no longer holds the instances
         * and results.
         */
        @Override
        public void purge() {
            test = null;
            ss = null;
            rs = null;
        }

    }
}
