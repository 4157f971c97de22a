/*
 * Runs a four-actor concurrency test over L1_L1_S1__S1__S1__S1_Test states and tallies the
 * III_Result outcomes in Counter objects. sanityCheck first runs all four actors once on one
 * shared state, then gives the config a resource estimator that times and measures allocation for
 * sized trial runs. internalRun fills arrays of states and results and starts four CounterThread
 * workers. The workers sweep those arrays stride by stride in lockstep through a shared volatile
 * WorkerSync, while the runner sleeps for the configured time and then raises control.stopping.
 * Between passes each worker judges, records and resets its own quarter of the arrays.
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

public final class L1_L1_S1__S1__S1__S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four workers. Each pass reads it once into a local, and at the end of a pass
     * one worker may replace it with a fresh instance. It is volatile so that the replacement is
     * visible to the others on their next read.
     */
    volatile WorkerSync workerSync;

    public L1_L1_S1__S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check and rethrows any actor failure, so the
     * estimator runs only after one plain run has completed.
     */
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state; of the four actors, only actor1 is handed the result
     * object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        
        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * The runner's single-run check joins this thread and reads throwable() afterwards.
         */
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references after the join so the state and result can be collected.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        
        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * actor2 takes no result, so r is held only so that purge can clear it.
         */
        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        
        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Like actor2, actor3 gets only the shared state.
         */
        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        
        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * actor4 also gets only the shared state; it is the last of the four threads started and
         * joined.
         */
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
     * Single-instance run: all four actors race on one state, arbiter runs after every join, and
     * the one outcome is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_L1_S1__S1__S1__S1_Test s = new L1_L1_S1__S1__S1__S1_Test();
        III_Result r = new III_Result();

        // The first constructor argument is never read by these threads and is passed as null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in actor order and rethrows a failure at once, so if an earlier thread failed, the
        // later threads are left unjoined and unpurged here.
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

        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();

        // Calling arbiter only after all four joins gives it a happens-before view of every
        // actor's writes.
        s.arbiter(r);

        counter.record(r, 1);
    }

    
    /**
     * Measures how many bytes actor1 allocates while it runs over size states; the returned
     * difference is added to the estimator's cost.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(
                L1_L1_S1__S1__S1__S1_Test[] ss,
                III_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The two readings bracket only the loop, so the thread's construction is left out of the
         * figure.
         */
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            return (stopBytes - startBytes);
        }

        /**
         * Index i pairs ss[i] with rs[i], so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[i];
                III_Result r = rs[i];
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement as the actor1 variant, but actor2 takes no result, so rs is kept only to be
     * cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(
                L1_L1_S1__S1__S1__S1_Test[] ss,
                III_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            return (stopBytes - startBytes);
        }

        /**
         * Only ss is read; the loop touches each of the first size states once.
         */
        private void evbelix_check_actor2(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[i];
                s.actor2();
            }
        }

        /**
         * Only the array references are cleared; size stays as it was.
         */
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement pattern, applied to actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(
                L1_L1_S1__S1__S1__S1_Test[] ss,
                III_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            return (stopBytes - startBytes);
        }

        private void evbelix_check_actor3(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[i];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement pattern, applied to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(
                L1_L1_S1__S1__S1__S1_Test[] ss,
                III_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            return (stopBytes - startBytes);
        }

        private void evbelix_check_actor4(L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[i];
                s.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Runs one sized trial for the config. It builds size fresh states, drives them through all
     * four actors on four threads, judges and records every result, and adds the memory and time
     * cost to costs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * costs must have at least two slots: costs[0] collects bytes and costs[1] collects
         * nanoseconds. Both are added to rather than overwritten, so repeated calls accumulate.
         */
        public void runWith(int size, long[] costs) {
            // The time and byte readings start before the arrays are allocated, so setup cost is
            // counted too.
            long current_time = System.nanoTime();
            long current_bytes = AllocProfileSupport.getAllocatedBytes();

            L1_L1_S1__S1__S1__S1_Test[] ss = new L1_L1_S1__S1__S1__S1_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int t = 0; t < size; t++) {
                L1_L1_S1__S1__S1__S1_Test s = new L1_L1_S1__S1__S1__S1_Test();
                III_Result r = new III_Result();
                ss[t] = s;
                rs[t] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join skips that thread's allocation figure and its purge, but the
            // remaining threads are still joined.
            try {
                t1.join();
                costs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            
            try {
                t2.join();
                costs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            
            try {
                t3.join();
                costs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            
            try {
                t4.join();
                costs[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Nothing
            }
            
            // Judging runs only after all four joins, so arbiter sees each actor's final writes.
            for (int t = 0; t < size; t++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[t];
                III_Result r = rs[t];
                s.arbiter(r);
            }

            // Recording is a separate pass after judging, and each of the size results adds one to
            // its outcome.
            for (int t = 0; t < size; t++) {
                counter.record(rs[t], 1);
            }

            // costs[0] receives both the four per-thread loop figures above and this whole-call
            // figure.
            long time_spent = System.nanoTime() - current_time;
            long bytes_spent = AllocProfileSupport.getAllocatedBytes() - current_bytes;
            costs[0] += bytes_spent;
            costs[1] += time_spent;
        }
    }

    /**
     * Hands the estimator to the config, which may drive its runWith to choose a stride count.
     * Outcomes of any such trials are recorded in counter through the estimator.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        TestResourceEstimator states = new TestResourceEstimator(counter);
        config.adjustStrideCount(states);
    }


    /**
     * Returns the four started workers, which may still be finishing their last passes when this
     * method returns.
     */
    public ArrayList<CounterThread<III_Result>> internalRun() {

        // There is one state and one result per slot. For example, strideSize 100 and strideCount
        // 5 give 500 slots, which every worker sweeps in 5 strides of 100.
        final int len = config.strideSize * config.strideCount;

        L1_L1_S1__S1__S1__S1_Test[] ss = new L1_L1_S1__S1__S1__S1_Test[len];
        III_Result[] rs = new III_Result[len];
        for (int t = 0; t < len; t++) {
            ss[t] = new L1_L1_S1__S1__S1__S1_Test();
            rs[t] = new III_Result();
        }


        // 4 is the number of workers that meet at each checkpoint. The sync is built before any
        // thread starts, so each worker's first read finds it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because workers copy this flag into each replacement
        // WorkerSync.
        control.stopping = false;

        // Binding failures are swallowed, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);

        // The workers are inner classes, so they read config, control and workerSync from this
        // runner; their per-worker state argument is passed as null.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));


        for (CounterThread<?> t : list) {
            t.start();
        }

        // Wait:
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // Ignore
            }
        }
        // Workers see this flag only through the next WorkerSync built at the end of a pass, so
        // they finish the pass they are in before stopping.
        control.stopping = true;

        return list;
    }

    /**
     * Final step for one worker: judges and records its quarter of the slots without resetting
     * them. The range runs from len*actor/4 to len*(actor+1)/4 with integer division. For len 10
     * the actors get 0-2, 2-5, 5-7 and 7-10, so the four ranges tile the array with no gap or
     * overlap. The products are int, so len*4 must fit an int.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1__S1_Test s, int len, int actor) {
        int from = (len * actor) / (4);
        int to = (len * (actor + 1)) / (4);
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
            // Don't need to reset, so do not touch
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After judging and recording, it
     * zeroes x1 and the three result fields so that the next pass starts each slot from zero.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_L1_S1__S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1__S1_Test s, int len, int actor) {
        int from = (len * actor) / (4);
        int to = (len * (actor + 1)) / (4);
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            L1_L1_S1__S1__S1__S1_Test s2 = ss[i];
            s2.arbiter(r);
            s2.x1 = 0;
            // The reset comes after record, so the counted outcome is the one arbiter just
            // produced.
            counter.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Measurement worker for actor1. As an inner class it shares workerSync, config and control
     * with the runner and the other three workers.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test s;

        public EvbelixThread_actor1(
                L1_L1_S1__S1__S1__S1_Test[] ss,
                III_Result[] rs,
                L1_L1_S1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a sync flagged as stopping ends one, then returns this worker's
         * counter of the outcomes it judged.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            {
                if (config.localAffinity) {
                    // Index 0 of the affinity map belongs to actor1; the other workers use indexes
                    // 1 to 3.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }
                WorkerSync localSync;
                int mySync = 0;
                while (true) {
                    // Read once per pass, so a replacement installed by another worker does not
                    // change the checkpoints this pass waits on.
                    localSync = workerSync;
                    mySync = 0;
                    // mySync grows by 4, the worker count, after each stride. With strideCount 3
                    // the targets are 4, 8 and 12. Every worker passes the same sequence, which
                    // holds all four on the same stride before any of them moves on.
                    for (int t = 0; t < len; t += stride) {
                        evbelix_stride_actor1(t, t + stride);
                        mySync += 4;
                        localSync.awaitCheckpoint(mySync);
                    }
                    // The flag comes from the sync used for this pass, which all four workers read
                    // at its start, so they all take the same branch.
                    if (localSync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                        break;
                    }
                    // Each worker resets only its own quarter, so together the four resets cover
                    // every slot once.
                    evbelix_consume_reinit(counter, ss, rs, null, len, 0);
                    // Only a worker for which tryStartUpdate returns true builds the next sync,
                    // copying the current control.stopping into it. Every worker then calls
                    // postUpdate before starting its next pass.
                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    localSync.postUpdate();
                }
                return counter;
            }
        }

        /**
         * Runs actor1 over the slots from index from up to index to, pairing each state with its
         * result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[i];
                III_Result r = rs[i];
                int ts = r.evbelix_trap;
                
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the worker is done, so the states can be collected.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same pass and checkpoint logic as EvbelixThread_actor1, using affinity index 1 and quarter
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test s;

        public EvbelixThread_actor2(
                L1_L1_S1__S1__S1__S1_Test[] ss,
                III_Result[] rs,
                L1_L1_S1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            {
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }
                WorkerSync localSync;
                int mySync = 0;
                while (true) {
                    localSync = workerSync;
                    mySync = 0;
                    for (int t = 0; t < len; t += stride) {
                        evbelix_stride_actor2(t, t + stride);
                        mySync += 4;
                        localSync.awaitCheckpoint(mySync);
                    }
                    if (localSync.stopping) {
                        // Quarter 1 is used here, matching affinity slot 1.
                        evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                        break;
                    }
                    evbelix_consume_reinit(counter, ss, rs, null, len, 1);
                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    localSync.postUpdate();
                }
                return counter;
            }
        }

        /**
         * actor2 takes no result, so only the states are touched here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[i];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same pass and checkpoint logic as EvbelixThread_actor1, using affinity index 2 and quarter
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test s;

        public EvbelixThread_actor3(
                L1_L1_S1__S1__S1__S1_Test[] ss,
                III_Result[] rs,
                L1_L1_S1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            {
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }
                WorkerSync localSync;
                int mySync = 0;
                while (true) {
                    localSync = workerSync;
                    mySync = 0;
                    for (int t = 0; t < len; t += stride) {
                        evbelix_stride_actor3(t, t + stride);
                        mySync += 4;
                        localSync.awaitCheckpoint(mySync);
                    }
                    if (localSync.stopping) {
                        // Quarter 2 is used here, matching affinity slot 2.
                        evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                        break;
                    }
                    evbelix_consume_reinit(counter, ss, rs, null, len, 2);
                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    localSync.postUpdate();
                }
                return counter;
            }
        }

        /**
         * actor3 receives only the state, so the result array goes unused in this loop.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[i];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same pass and checkpoint logic as EvbelixThread_actor1, using affinity index 3 and the last
     * quarter, which ends at len.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test s;

        public EvbelixThread_actor4(
                L1_L1_S1__S1__S1__S1_Test[] ss,
                III_Result[] rs,
                L1_L1_S1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            {
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[3]);
                }
                WorkerSync localSync;
                int mySync = 0;
                while (true) {
                    localSync = workerSync;
                    mySync = 0;
                    for (int t = 0; t < len; t += stride) {
                        evbelix_stride_actor4(t, t + stride);
                        mySync += 4;
                        localSync.awaitCheckpoint(mySync);
                    }
                    if (localSync.stopping) {
                        // Quarter 3 runs from len*3/4 up to len, so it picks up any slots left
                        // over by the integer division.
                        evbelix_ni_consume_final(counter, ss, rs, null, len, 3);
                        break;
                    }
                    evbelix_consume_reinit(counter, ss, rs, null, len, 3);
                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    localSync.postUpdate();
                }
                return counter;
            }
        }

        /**
         * actor4 receives only the state, so the result array goes unused in this loop.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[i];
                s.actor4();
            }
        }

        /**
         * Clears the arrays and the unused state reference after the worker finishes.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }


}
