/*
 * Runs a three-actor stress harness over a test state whose arbiter fills a five-field result.
 * Sanity checks first run each actor once on a single state, then time a full pass for resource
 * estimation. The main run allocates strideSize*strideCount state/result cells, and three worker
 * threads each sweep every cell stride by stride, meeting at a checkpoint on the shared WorkerSync
 * after each stride. After a full sweep each worker arbitrates and records its own third of the
 * cells. It then returns its counter if that round's sync is stopping; otherwise it resets its
 * cells and a fresh WorkerSync is published for the next round.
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

public final class L1_L2__S3_S1__S3_S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Every worker reads this at the start of each round, and the worker that wins tryStartUpdate
     * replaces it; volatile makes the replacement visible to the other two workers.
     */
    volatile WorkerSync workerSync;
    
    public L1_L2__S3_S1__S3_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Single-shot thread for the API check; it runs actor1 once on the shared state s, writing
     * into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2__S3_S1__S3_S2_Test t;
        L1_L2__S3_S1__S3_S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S3_S1__S3_S2_Test t, L1_L2__S3_S1__S3_S2_Test s, LLLLL_Result r) {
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
         * Drops the references once the thread has been joined, so the thread object no longer
         * holds the state and result.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

       
    }


    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L2__S3_S1__S3_S2_Test t;
        L1_L2__S3_S1__S3_S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S3_S1__S3_S2_Test t, L1_L2__S3_S1__S3_S2_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

       
    }


    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2__S3_S1__S3_S2_Test t;
        L1_L2__S3_S1__S3_S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S3_S1__S3_S2_Test t, L1_L2__S3_S1__S3_S2_Test s, LLLLL_Result r) {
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


    /**
     * Starts all three actors on one state, then joins them in the order actor1, actor2, actor3,
     * rethrowing a throwable as soon as its thread is joined. A failure in actor3 therefore
     * surfaces only after actor1 and actor2 joined cleanly. The arbiter runs only after all three
     * joins, so it reads their final writes, and the one outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__S3_S1__S3_S2_Test s = new L1_L2__S3_S1__S3_S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread tactor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread tactor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread tactor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        tactor1.start();
        tactor2.start();
        tactor3.start();
        tactor1.join();
        if (tactor1.throwable() != null) {
            throw tactor1.throwable();
        }
        tactor1.purge();
        tactor2.join();
        if (tactor2.throwable() != null) {
            throw tactor2.throwable();
        }
        tactor2.purge();
        tactor3.join();
        if (tactor3.throwable() != null) {
            throw tactor3.throwable();
        }
        tactor3.purge();
        
        s.arbiter(r);
        counter.record(r, 1L);
    }

    
    /**
     * Resource-check thread that runs actor1 over cells 0 to size-1 and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2__S3_S1__S3_S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S3_S1__S3_S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor1(L1_L2__S3_S1__S3_S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

       
    }


    /**
     * Same as the actor1 resource thread, but calls actor2, which takes no result object.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2__S3_S1__S3_S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S3_S1__S3_S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor2(L1_L2__S3_S1__S3_S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

       
    }


    /**
     * Same as the actor1 resource thread, but calls actor3, which takes no result object.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2__S3_S1__S3_S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S3_S1__S3_S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor3(L1_L2__S3_S1__S3_S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

       
    }


    /**
     * Estimator handed to config.adjustStrideCount; each runWith call does one complete pass over
     * count fresh cells and adds its figures into the caller's mem array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * mem[0] accumulates bytes and mem[1] accumulates nanoseconds; both use += so totals build
         * up across calls instead of being overwritten.
         */
        @Override
        public void runWith(int count, long[] mem) {
            long t = System.nanoTime();
            long m = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S3_S1__S3_S2_Test[] ss = new L1_L2__S3_S1__S3_S2_Test[count];
            LLLLL_Result[] rs = new LLLLL_Result[count];

            // Each cell gets its own new state and result, so no cell carries values from an
            // earlier pass.
            for (int i = 0; i < count; i++) {
                L1_L2__S3_S1__S3_S2_Test s = new L1_L2__S3_S1__S3_S2_Test();
                LLLLL_Result r = new LLLLL_Result();

                ss[i] = s;
                rs[i] = r;
            }

            LongThread ta1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread ta2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread ta3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);

            ta1.start();
            ta2.start();
            ta3.start();

            
            // Threads are joined one at a time; an InterruptedException on a join skips adding
            // that thread's allocation and its purge, and the next join is still attempted.
            try {
                ta1.join();
                mem[0] += ta1.result();
                ta1.purge();
            } catch (InterruptedException e) {
                }
            try {
                ta2.join();
                mem[0] += ta2.result();
                ta2.purge();
            } catch (InterruptedException e) {
                }
            try {
                ta3.join();
                mem[0] += ta3.result();
                ta3.purge();
            } catch (InterruptedException e) {
                }

            // Arbiters run only after all three joins, then every cell is recorded once with count
            // 1; with count 4 the counter gains four entries.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < count; i++) {
                counter.record(rs[i], 1L);
            }

            long t2 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();

            // Besides the three per-thread figures added above, mem[0] also gets the allocation
            // measured across this whole pass, which includes building the arrays, the threads and
            // the arbiter loop.
            mem[0] += (m2 - m);
            mem[1] += (t2 - t);
        }

    }

    
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 cells; all are allocated here
        // once and reused by every round.
        int size = config.strideSize * config.strideCount;
        L1_L2__S3_S1__S3_S2_Test[] ss = new L1_L2__S3_S1__S3_S2_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_L2__S3_S1__S3_S2_Test();
            rs[i] = new LLLLL_Result();
        }

        // Three parties, one per worker thread; the first sync always starts with stopping false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before workers start; workers copy control.stopping into each new WorkerSync
        // they publish, so this flag ends the run only through a later sync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
             // Affinity support is optional
                }
        }
        // Each worker is given null for s, because it takes the state from ss for each cell.
        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread ct : threads) {
            ct.start();
        }

        // With time zero or less there is no sleep and stopping is raised at once; workers still
        // finish the round on the initial sync, which was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Not expected, but go ahead and stop
                }
        }
        control.stopping = true;

        // The threads are returned while still running; each CounterThread produces its own
        // counter.
        return threads;
    }


    /**
     * Final-round consumer. Worker id takes cells from size*id/3 up to, but not including,
     * size*(id+1)/3. With size 1000 the ranges are id 0 → 0..332, id 1 → 333..665 and id 2 →
     * 666..999. Integer division makes the three ranges adjoin and cover every cell exactly once.
     * Cells are arbitrated and recorded but not reset. The s parameter is only overwritten per
     * cell.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter,
                                                 L1_L2__S3_S1__S3_S2_Test[] ss,
                                                 LLLLL_Result[] rs,
                                                 L1_L2__S3_S1__S3_S2_Test s,
                                                 int size, int id) {
        int to =   (size * (id + 1)) / 3;
        int from = (size * id) / 3;
        for (int c = from; c < to; c++) {
            LLLLL_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

        
    /**
     * Same three-way split as the final consumer, but each cell is reset afterwards so the next
     * round starts from nulls. The arbiter must run before x1..x3 are cleared, and record must run
     * before r1..r5 are cleared, or the recorded outcome would read the nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter,
                                               L1_L2__S3_S1__S3_S2_Test[] ss,
                                               LLLLL_Result[] rs,
                                               L1_L2__S3_S1__S3_S2_Test s,
                                               int size, int id) {
        int to =   (size * (id + 1)) / 3;
        int from = (size * id) / 3;

        for (int c = from; c < to; c++) {
            LLLLL_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
      // Reset state and result so the cell can be reused
            s.x1 = null;
            s.x2 = null;
            s.x3 = null;
            counter.record(r, 1L);
            r.r1  = null;
            r.r2  = null;
            r.r3  = null;
            r.r4  = null;
            r.r5  = null;
        }
    }


    /**
     * Worker for actor1 (id 0); its counter accumulates outcomes over every round it runs.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__S3_S1__S3_S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S3_S1__S3_S2_Test s;

        public EvbelixThread_actor1(L1_L2__S3_S1__S3_S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S3_S1__S3_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            int id = 0;

            // Pins this worker to the CPU mapped for id 0 when local affinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[id]);
            }

            while (true) {
                int currCount = 0;
                // Snapshot for the whole round; if another worker publishes a new sync mid-round,
                // this worker keeps using the old one until the round ends.
                WorkerSync sync = workerSync;

                // currCount passes 3, 6, 9 and so on, one step of 3 per stride; with strideCount
                // 10 the last checkpoint uses 30.
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
          // Waiting in any case, to keep the Threads in sync
                    currCount += 3;
                    sync.awaitCheckpoint(currCount);
                }
                // Stopping is read from this round's sync, so a stop raised on control takes
                // effect only after a sync carrying it is published.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, id);
                    return counter;
                }

                // This runs after the last checkpoint, so all three actors have finished every
                // cell before any arbiter reads one.
                evbelix_consume_reinit(counter, ss, rs, null, size, id);

                // One worker publishes a fresh sync for the next round.
                if (sync.tryStartUpdate()) {
                    // The new sync takes control.stopping as it is at this moment; every worker
                    // still calls postUpdate below, whether or not it published.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


        /**
         * Covers cells from up to to-1; the arrays are copied to locals before the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S3_S1__S3_S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S3_S1__S3_S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
          // read the trap field before running the actor
                int v = r.evbelix_trap;
                s.actor1(r);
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
     * Worker for actor2 (id 1); same round structure as the actor1 worker, but its strides call
     * actor2 without a result object.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__S3_S1__S3_S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S3_S1__S3_S2_Test s;

        public EvbelixThread_actor2(L1_L2__S3_S1__S3_S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S3_S1__S3_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            int id = 1;

            // Binds to the CPU mapped for id 1, so each worker uses its own map entry.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[id]);
            }

            while (true) {
                int currCount = 0;
                WorkerSync sync = workerSync;

                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
          // Waiting in any case, to keep the Threads in sync
                    currCount += 3;
                    sync.awaitCheckpoint(currCount);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, id);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, id);

                // One worker publishes a fresh sync for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S3_S1__S3_S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S3_S1__S3_S2_Test s = ss[c];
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
     * Worker for actor3 (id 2); same round structure, and its strides call actor3 without a result
     * object.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__S3_S1__S3_S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S3_S1__S3_S2_Test s;

        public EvbelixThread_actor3(L1_L2__S3_S1__S3_S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S3_S1__S3_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            int id = 2;

            // Binds to the CPU mapped for id 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[id]);
            }

            while (true) {
                int currCount = 0;
                WorkerSync sync = workerSync;

                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
          // Waiting in any case, to keep the Threads in sync
                    currCount += 3;
                    sync.awaitCheckpoint(currCount);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, id);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, id);

                // One worker publishes a fresh sync for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S3_S1__S3_S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S3_S1__S3_S2_Test s = ss[c];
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
