/*
 * Runs a three-actor concurrency test on L1_S1__S1_S2__S2_Test state objects and tallies the
 * LLL_Result outcomes. sanityCheck first runs each actor once on its own thread. It then hands
 * config.adjustStrideCount a TestResourceEstimator, whose runWith runs a batch of a given size
 * while summing allocation and time. internalRun allocates stride state/result pairs and starts
 * three CounterThreads that loop over the same arrays in rounds paced by a shared WorkerSync. Each
 * round ends with every worker calling arbiter and counter.record on its own third of the arrays.
 * Setting control.stopping after config.time milliseconds makes the next WorkerSync carry the stop
 * flag, so the workers finish a last round and return their counters.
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
 * Runner over LLL_Result. The three worker classes are inner, non-static classes, so they read
 * config, control and workerSync of this instance directly.
 */
public final class L1_S1__S1_S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Pacing object for the current round, shared by the three workers. It is volatile because the
     * worker that wins tryStartUpdate replaces it while the others read it at the top of their
     * next round.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, on a single instance, so an exception thrown by an actor or the
     * arbiter surfaces before the batched resource check starts.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*    ============================  API check ============================    */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1_S2__S2_Test t;
        L1_S1__S1_S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_S1__S1_S2__S2_Test t, L1_S1__S1_S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            // Only actor1 receives the result object; actor2 and actor3 in the sibling classes are
            // called with no arguments.
            s.actor1(r);
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1_S2__S2_Test t;
        L1_S1__S1_S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_S1__S1_S2__S2_Test t, L1_S1__S1_S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor2();
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1_S2__S2_Test t;
        L1_S1__S1_S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_S1__S1_S2__S2_Test t, L1_S1__S1_S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3();
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs actor1, actor2 and actor3 once each on separate threads against one shared state object
     * s and result r. It then calls the arbiter and records r once into counter.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S1__S1_S2__S2_Test s = new L1_S1__S1_S2__S2_Test();
        LLL_Result r = new LLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        // Joins in the order t1, t2, t3 and rethrows the first stored throwable found in that
        // order. A throw here skips the remaining joins, purges and the arbiter.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        // The arbiter runs only after all three joins, and join makes every actor's writes visible
        // to this thread.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /*    ============================  Resource check ============================    */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Parallel arrays in which rs[i] is the result for state ss[i]. The first size entries of
         * each are used, starting at index 0.
         */
        L1_S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the change in AllocProfileSupport.getAllocatedBytes across the actor loop,
            // read just before and just after it.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2_Test s = ss[i];
                LLL_Result r = rs[i];

                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Clears the array references so the thread object no longer keeps the batch
            // reachable; size is left as it is.
            this.ss = null; this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Same walk as actor1's, except that actor2 takes no result argument.
         */
        private void evbelix_check_actor2(L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2_Test s = ss[i];

                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null; this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2_Test s = ss[i];

                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null; this.rs = null;
        }
    }

    /**
     * Supplies batch runs to config.adjustStrideCount and records every batch's outcomes into the
     * counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] objects) {
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_S1__S1_S2__S2_Test[] ss = new L1_S1__S1_S2__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];

            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2_Test s = new L1_S1__S1_S2__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            // If a join is interrupted, that thread's allocation is not added and the thread is
            // not purged; the method carries on with the next thread.
            try {
                t1.join();
                objects[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t2.join();
                objects[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t3.join();
                objects[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration waits until all three threads have been joined. The second loop records
            // only after every pair has been arbitrated.
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2_Test s = ss[i];
                LLL_Result r = rs[i];

                s.arbiter(r);
            }
            for (int i = 0; i < size; i++) {
                LLL_Result r = rs[i];
                counter.record(r, 1);
            }

            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // startAlloc and start were read before the arrays were built, so this delta also
            // covers ss, rs and every per-pair object.
            objects[0] += endAlloc - startAlloc;
            objects[1] += end - start;
        }
    }

    /**
     * The resource check runs inside config.adjustStrideCount, with an estimator that records into
     * the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /*    ============================  Normal run ============================    */

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Total pairs for the run. For example, strideSize 100 and strideCount 5 give 500 pairs,
        // which each worker walks in five stripes of 100.
        int stride = config.strideSize * config.strideCount;

        L1_S1__S1_S2__S2_Test[] ss = new L1_S1__S1_S2__S2_Test[stride];
        LLL_Result[] rs = new LLL_Result[stride];

        for (int i = 0; i < stride; i++) {
            ss[i] = new L1_S1__S1_S2__S2_Test();
            rs[i] = new LLL_Result();
        }

        // Must be assigned before the workers start, since each worker reads it as its first step.
        // The first sync has stopping false and a count of 3, matching the three CounterThreads
        // and the checkpoint step of 3.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored and the run goes ahead unbound. Each worker later binds
        // itself to its own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }


        // Workers receive the shared arrays and a null s, and begin running as soon as they are
        // started.
        ArrayList<CounterThread<LLL_Result>> deps = new ArrayList<CounterThread<LLL_Result>>(3);
        deps.add(new EvbelixThread_actor1(ss, rs, null));
        deps.add(new EvbelixThread_actor2(ss, rs, null));
        deps.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread th : deps) {
            th.start();
        }

        // With a time of 0 or below there is no sleep, and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers don't read this flag directly. It is copied into the next WorkerSync built after
        // a round, and that sync's stopping flag ends the loop.
        control.stopping = true;

        // Returns as soon as stopping is set, without joining the workers. Each worker's counter
        // is the result of its own internalRun.
        return deps;
    }

    /**
     * Arbitrates and records worker id's third of the arrays for the final round, without clearing
     * anything. The bounds use integer division: stride 500 gives 0..166 for id 0, 166..333 for id
     * 1 and 333..500 for id 2. The three ranges therefore cover every index exactly once, even
     * when stride isn't a multiple of 3.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2_Test s, int stride, int id) {
        int isf = id       * stride / 3;
        int ief = (id + 1) * stride / 3;
        for (int i = isf; i < ief; i++) {
            LLL_Result r = rs[i];
            L1_S1__S1_S2__S2_Test s0 = ss[i];
            s0.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same partition as evbelix_ni_consume_final, but also resets each pair so the next
     * round starts from null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2_Test s, int stride, int id) {
        int isf = id       * stride / 3;
        int ief = (id + 1) * stride / 3;
        for (int i = isf; i < ief; i++) {
            LLL_Result r = rs[i];
            L1_S1__S1_S2__S2_Test s0 = ss[i];

            // The arbiter must read x1 and x2 before they are cleared below.
            s0.arbiter(r);

            s0.x1 = null;
            s0.x2 = null;

            // Record is given r while it still holds this round's values, before r1, r2 and r3 are
            // cleared.
            counter.record(r, 1);

            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Worker that runs actor1 on every pair, then arbitrates and records partition 0. The actor2
     * and actor3 workers differ only in the actor called, the affinity slot and the partition id.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {

        L1_S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1__S1_S2__S2_Test s;

        public EvbelixThread_actor1(L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until a round's WorkerSync has stopping set. The Counter built here gathers
         * only this worker's third of each round.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int stripe = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reads the volatile field once per round, so every stripe and the stop check of
                // this round use the same sync even if another worker replaces the field
                // meanwhile.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // stride is strideSize times strideCount, so the stripes tile it exactly. With 5
                // stripes the checkpoints passed are 3, 6, 9, 12 and 15: one step of 3 per stripe,
                // one for each of the three workers.
                for (int check = 0; check < stride; check += stripe) {
                    evbelix_stride_actor1(check, check + stripe);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // A stopping round consumes without resetting, then leaves the loop and returns
                // the counter.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, stride, 0);
                    break;
                }

                // Each worker consumes and resets only its own third of the arrays, after its last
                // checkpoint of the round.
                evbelix_consume_reinit(counter, ss, rs, s, stride, 0);

                // When tryStartUpdate returns true, this worker installs the next round's sync and
                // copies control.stopping into it. postUpdate follows in every worker either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 over pairs from iStart (inclusive) to iEnd (exclusive), passing each pair
         * its own result.
         */
        private void evbelix_stride_actor1(int iStart, int iEnd) {
            L1_S1__S1_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_S1__S1_S2__S2_Test s = ss[i];
                LLL_Result r = rs[i];
                // touch the result before the actor runs
                int trap = r.evbelix_trap;

                s.actor1(r);
            }
        }

        /**
         * Drops the arrays so the finished thread no longer holds them.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker for actor2, using affinity slot 1 and partition id 1. actor2 takes no result, so its
     * stripe walk reads only ss.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {

        L1_S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1__S1_S2__S2_Test s;

        public EvbelixThread_actor2(L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int stripe = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int check = 0; check < stride; check += stripe) {
                    evbelix_stride_actor2(check, check + stripe);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, stride, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, s, stride, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int iStart, int iEnd) {
            L1_S1__S1_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_S1__S1_S2__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker for actor3, using affinity slot 2 and partition id 2, which covers the last third of
     * the arrays up to index stride.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {

        L1_S1__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1__S1_S2__S2_Test s;

        public EvbelixThread_actor3(L1_S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int stripe = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int check = 0; check < stride; check += stripe) {
                    evbelix_stride_actor3(check, check + stripe);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, stride, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, s, stride, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor3(int iStart, int iEnd) {
            L1_S1__S1_S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_S1__S1_S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

}
