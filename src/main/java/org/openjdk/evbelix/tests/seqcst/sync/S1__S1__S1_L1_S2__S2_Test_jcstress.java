/*
 * Drives a four-actor concurrency test on S1__S1__S1_L1_S2__S2_Test state objects and tallies each
 * outcome as an III_Result. sanityCheck first runs every actor once on a single state. It then
 * hands TestResourceEstimator to the config, and the estimator times and measures the allocation
 * of a full trial run. internalRun allocates strideSize * strideCount states and starts four
 * CounterThread workers; each worker calls its own actor on every state, stride by stride, and the
 * workers line up at WorkerSync checkpoints. After config.time milliseconds internalRun raises
 * control.stopping, which reaches the workers only through the WorkerSync instance that replaces
 * the volatile workerSync field between rounds.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * Runner whose result type is III_Result; its four worker classes are inner classes, so they read
 * config, control and workerSync directly from this runner.
 */
public final class S1__S1__S1_L1_S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared round barrier for the four workers. It is volatile because one worker replaces it
     * after each round and the others must see the new instance when they read it at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails the sanity
        // check before any sizing run is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    
    /**
     * Runs actor1 once for the API check. owner is always null here because
     * evbelix_sanityCheck_API passes null, and result is kept only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test owner;

        S1__S1__S1_L1_S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1_S2__S2_Test o, S1__S1__S1_L1_S2__S2_Test t, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner  = o;
            this.test   = t;
            this.result = r;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        @Override
        public void purge() {
            // Drops all references so a finished thread object no longer keeps the test state or
            // result reachable.
            this.owner  = null;
            this.test   = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test owner;

        S1__S1__S1_L1_S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1_S2__S2_Test o, S1__S1__S1_L1_S2__S2_Test t, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner  = o;
            this.test   = t;
            this.result = r;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            this.owner  = null;
            this.test   = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test owner;

        S1__S1__S1_L1_S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1_S2__S2_Test o, S1__S1__S1_L1_S2__S2_Test t, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner  = o;
            this.test   = t;
            this.result = r;
        }

        @Override
        public void internalRun() {
            // actor3 is the only actor that takes the result object, so it is the only API-check
            // thread that writes into the shared III_Result.
            test.actor3(result);
        }

        @Override
        public void purge() {
            this.owner  = null;
            this.test   = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L1_S2__S2_Test owner;

        S1__S1__S1_L1_S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1_S2__S2_Test o, S1__S1__S1_L1_S2__S2_Test t, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner  = o;
            this.test   = t;
            this.result = r;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            this.owner  = null;
            this.test   = null;
            this.result = null;
        }
    }

    /**
     * Starts all four actors on one fresh state, then joins them in order 1 to 4. If several
     * threads failed, the first failure in join order is rethrown; the arbiter runs and one result
     * is recorded only when none of the four failed.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L1_S2__S2_Test test = new S1__S1__S1_L1_S2__S2_Test();
        III_Result result = new III_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, test, result);

        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // throwable() is read only after join, so the thread's failure, if any, is already set
        // when it is checked.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();

        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();

        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }
        a4.purge();

        // The arbiter runs only after all four joins, so it sees the final writes of every actor.
        test.arbiter(result);
        counter.record(result, 1);
    }
    /**
     * Resource-check counterpart of actor1. It runs actor1 on every prepared state and returns the
     * bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }

        @Override
        public long internalRun() {
            // The result is the difference of two AllocProfileSupport readings taken around the
            // loop, so setup done before start() is not counted here.
            long before    = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Clears only the arrays; size is a primitive and holds nothing.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }

        @Override
        public long internalRun() {
            long before    = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }

        @Override
        public long internalRun() {
            long before    = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // For example, with size 3 the loop calls actor3 on ss[0], ss[1] and ss[2], each
                // time passing the result at the same index, rs[0] to rs[2].
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }

        @Override
        public long internalRun() {
            long before    = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Performs one complete trial of the test at a given size so its cost can be judged. cost[0]
     * accumulates bytes, from each worker's own measurement plus one measurement around the whole
     * method, and cost[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cost) {
            // Both clocks start before the arrays are built, so allocation and time spent on setup
            // count toward the cost.
            long lStart = System.nanoTime();
            long oStart = AllocProfileSupport.getAllocatedBytes();
            // Each index gets its own state and its own result, so the four threads share objects
            // only index by index.
            S1__S1__S1_L1_S2__S2_Test[] ss = new S1__S1__S1_L1_S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L1_S2__S2_Test s = new S1__S1__S1_L1_S2__S2_Test();
                III_Result r = new III_Result();
                ss[i] = s;
                rs[i] = r;
            }

            
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            
            
            // All four threads are started before any join, so their loops over the same states
            // can overlap.
            a1.start();
            a2.start();
            a3.start();
            a4.start();

            
            // If a join is interrupted, that thread's allocation is not added to cost[0] and its
            // purge is skipped; the method still goes on to the next thread.
            try {
                a1.join();
                cost[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ie) { }
        
            try {
                a2.join();
                cost[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ie) { }
        
            try {
                a3.join();
                cost[0] += a3.result();
                a3.purge();
            } catch (InterruptedException ie) { }
        
            try {
                a4.join();
                cost[0] += a4.result();
                a4.purge();
            } catch (InterruptedException ie) { }
        
            
            
            // Arbiters run only after all joins have returned, so every actor's writes to a state
            // are finished before it is judged.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Every index is recorded with weight 1, so a run of size n adds n results to the
            // counter.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long lEnd = System.nanoTime();
            long oEnd = AllocProfileSupport.getAllocatedBytes();
            // Added on top of the per-thread amounts already in cost[0]; lEnd and oEnd are taken
            // after recording, so arbitration and counting are included.
            cost[0] += (oEnd - oStart);
            cost[1] += (lEnd - lStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator carries the counter, so any trial run made with it during stride
        // adjustment also records its outcomes into this counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 5 give 50 states, all allocated here, once,
        // before any worker starts; the workers reuse them round after round.
        final int size = config.strideSize * config.strideCount;
        final S1__S1__S1_L1_S2__S2_Test[] ss = new S1__S1__S1_L1_S2__S2_Test[size];
        final III_Result[] rs = new III_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1__S1_L1_S2__S2_Test();
            rs[i] = new III_Result();
        }

        // The barrier is built for four parties with stopping false, and control.stopping is
        // cleared before the threads start, so the first round never ends the run.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failures are swallowed, so the run continues unpinned.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best-effort; ignore failures.
            }
        }

        final ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        
        // The test argument is null for every worker; the workers act only on the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (CounterThread t : threads) {
            t.start();
        }

        // With config.time at zero or below there is no sleep, so the stop flag is raised as soon
        // as the threads have started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        
        // Workers do not read this flag directly. It is copied into the next WorkerSync that a
        // worker creates, so the workers finish the round in progress and one more full round
        // before they return their counters.
        control.stopping = true;
        
        // The threads are returned still running; this method does not join them.
        return threads;
    }

    /**
     * Final pass for worker t: judges and records its quarter of the arrays without resetting
     * them. For example, with size 50 the bounds for t = 0..3 are [0,12), [12,25), [25,37) and
     * [37,50). Integer division makes each upper bound the next lower bound, and t = 3 always ends
     * at size, so every index is covered exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test s, int size, int t) {
        int from = t * size / 4;
        int to   = (t + 1) * size / 4;

        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between rounds each worker judges, records and resets its own quarter of the shared arrays,
     * using the same split as evbelix_ni_consume_final, so no two threads touch the same state or
     * result.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test s, int size, int t) {
        int from = t * size / 4;
        int to   = (t + 1) * size / 4;

        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            S1__S1__S1_L1_S2__S2_Test s1 = ss[c];
            s1.arbiter(r);

            // Fields x1 and x2 are cleared so the next round's actors start from zeroed state.
            s1.x1 = 0;
            s1.x2 = 0;

            // The record comes before r1, r2 and r3 are zeroed; clearing them first would record
            // zeros instead of this round's outcome.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    
    
    /**
     * Worker running actor1 on every state, stride by stride, until it sees a stopping WorkerSync;
     * it then returns its counter of the outcomes it judged for quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        
        S1__S1__S1_L1_S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test test) {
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
         * Each round walks all size states in strides of strideSize. actions rises by 4 per
         * stride, so with 5 strides the checkpoints are 4, 8, 12, 16 and 20, and every worker
         * passes the same sequence to the same sync object.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Prepare iterator
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            // Get the pinning set
            if (config.localAffinity) {
                // Each worker pins to its own entry of localAffinityMap, index 0 through 3
                // matching its actor number.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The volatile field is read once per round, so the whole round, including the
                // stopping check and postUpdate, uses the same instance even after another worker
                // installs a new one.
                WorkerSync sync = workerSync;
                int actions = 0;

                
                S1__S1__S1_L1_S2__S2_Test[] ssx = this.ss;
                III_Result[] rsx = this.rs;
                
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);

                    actions += 4;
                    sync.awaitCheckpoint(actions);
                }

                
                // stopping was fixed when this instance was created, so all four workers holding
                // it make the same choice.
                if (sync.stopping) {
                    // Quarter 0 is judged and recorded but not reset, since no further round will
                    // run.
                    evbelix_ni_consume_final(cnt, ssx, rsx, null, size, 0);
                    return cnt;
                }
                
                // Quarter index 0 matches this worker's partition; the other three workers handle
                // indices 1 to 3, so together they reset the whole array between rounds.
                evbelix_consume_reinit(cnt, ssx, rsx, null, size, 0);

                // Only when tryStartUpdate returns true does this worker build the next barrier,
                // copying control.stopping into it; every worker then calls postUpdate on the old
                // instance before reading workerSync again.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4, config.spinLoopStyle
                    );
                }

                sync.postUpdate();
            }
        }

        
        private void evbelix_stride_actor1(final int from, final int to) {
            S1__S1__S1_L1_S2__S2_Test[] ssx = this.ss;
            III_Result[] rsx = this.rs;
            
            // For example, from 10 and to 20 calls actor1 on states 10 through 19.
            for (int i = from; i < to; i++) {
                ssx[i].actor1();
            }
        }

        /**
         * Clears the arrays and test so the thread object no longer references them.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Same round structure as the actor1 worker, but it calls actor2, pins to localAffinityMap[1]
     * and owns quarter 1 of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        
        S1__S1__S1_L1_S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test test) {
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
            // Prepare iterator
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            // Get the pinning set
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int actions = 0;

                
                S1__S1__S1_L1_S2__S2_Test[] ssx = this.ss;
                III_Result[] rsx = this.rs;
                
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);

                    actions += 4;
                    sync.awaitCheckpoint(actions);
                }

                
                // Quarter 1 is finished without a reset; with size 50 that covers indices 12 to
                // 24.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ssx, rsx, null, size, 1);
                    return cnt;
                }
                
                evbelix_consume_reinit(cnt, ssx, rsx, null, size, 1);

                // Any of the four workers may be the one that installs the next barrier; which one
                // it is does not change the outcome.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4, config.spinLoopStyle
                    );
                }

                sync.postUpdate();
            }
        }

        
        private void evbelix_stride_actor2(final int from, final int to) {
            S1__S1__S1_L1_S2__S2_Test[] ssx = this.ss;
            III_Result[] rsx = this.rs;
            
            for (int i = from; i < to; i++) {
                ssx[i].actor2();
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
     * Worker for actor3, the only actor that writes into the result objects; it pins to
     * localAffinityMap[2] and owns quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        
        S1__S1__S1_L1_S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test test) {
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
            // Prepare iterator
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            // Get the pinning set
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int actions = 0;

                
                S1__S1__S1_L1_S2__S2_Test[] ssx = this.ss;
                III_Result[] rsx = this.rs;
                
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);

                    actions += 4;
                    sync.awaitCheckpoint(actions);
                }

                
                // With size 50 the final pass for quarter 2 covers indices 25 to 36.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ssx, rsx, null, size, 2);
                    return cnt;
                }
                
                evbelix_consume_reinit(cnt, ssx, rsx, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4, config.spinLoopStyle
                    );
                }

                sync.postUpdate();
            }
        }

        
        private void evbelix_stride_actor3(final int from, final int to) {
            S1__S1__S1_L1_S2__S2_Test[] ssx = this.ss;
            III_Result[] rsx = this.rs;
            
            for (int i = from; i < to; i++) {
                // Both state and result are taken at the same index, so actor3's writes land in
                // the result that is later judged against that state.
                final S1__S1__S1_L1_S2__S2_Test s = ssx[i];
                final III_Result evbelix_r = rsx[i];
                int evbelix_trap = evbelix_r.evbelix_trap;
                s.actor3(evbelix_r);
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
     * Worker for actor4; it pins to localAffinityMap[3] and owns quarter 3, which always ends at
     * size.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        
        S1__S1__S1_L1_S2__S2_Test[] ss;
        III_Result[] rs;
        
        S1__S1__S1_L1_S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_L1_S2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L1_S2__S2_Test test) {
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
            // Prepare iterator
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            // Get the pinning set
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int actions = 0;

                
                S1__S1__S1_L1_S2__S2_Test[] ssx = this.ss;
                III_Result[] rsx = this.rs;
                
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);

                    actions += 4;
                    sync.awaitCheckpoint(actions);
                }

                
                // With size 50 the final pass for quarter 3 covers indices 37 to 49.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ssx, rsx, null, size, 3);
                    return cnt;
                }
                
                // Quarter 3 is reset here while the other workers reset theirs, so no index is
                // cleared twice.
                evbelix_consume_reinit(cnt, ssx, rsx, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4, config.spinLoopStyle
                    );
                }

                sync.postUpdate();
            }
        }

        
        private void evbelix_stride_actor4(final int from, final int to) {
            S1__S1__S1_L1_S2__S2_Test[] ssx = this.ss;
            III_Result[] rsx = this.rs;
            
            for (int i = from; i < to; i++) {
                // Each call touches only state i; results are not used by actor4.
                ssx[i].actor4();
            }
        }

        @Override
        public void purge() {
            // Clears the arrays and test once this thread's counter has been returned.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
}
