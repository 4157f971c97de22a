/*
 * Drives a three-thread concurrency test over a state class with three actor methods and an
 * arbiter, counting each resulting IIIIII_Result. A sanity pass first runs one trial on fresh
 * threads, then runs a resource estimator that performs timed rounds of complete trials. The main
 * run builds one state/result pair per iteration and starts three worker threads that sweep the
 * same arrays stride by stride, meeting at shared WorkerSync checkpoints. After each sweep every
 * thread judges, records and resets its own third of the pairs. The volatile workerSync field is
 * what the threads share between cycles, and control.stopping is raised after the timed sleep.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class L3_L1__S1_L2_S3__S2_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Shared by all three worker threads and read once at the start of each cycle; whichever
     * thread wins tryStartUpdate replaces it, and volatile makes the new instance visible to the
     * other two.
     */
    volatile WorkerSync workerSync;

    public L3_L1__S1_L2_S3__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state and result; the caller passes t as null, and purge
     * drops all references after a successful join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L3_L1__S1_L2_S3__S2_Test t;
        L3_L1__S1_L2_S3__S2_Test s;
        IIIIII_Result r;
    
        public EvbelixThread_APICheck_actor1(L3_L1__S1_L2_S3__S2_Test t, L3_L1__S1_L2_S3__S2_Test s, IIIIII_Result r) {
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
            s = null;
            r = null;
            t = null;
        
        }
    }
    /**
     * Same shape as the actor1 check thread, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L3_L1__S1_L2_S3__S2_Test t;
        L3_L1__S1_L2_S3__S2_Test s;
        IIIIII_Result r;
    
        public EvbelixThread_APICheck_actor2(L3_L1__S1_L2_S3__S2_Test t, L3_L1__S1_L2_S3__S2_Test s, IIIIII_Result r) {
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
            s = null;
            r = null;
            t = null;
        
        }
    }
    /**
     * Unlike the other two check threads, it calls actor3 with no result argument, so r is held
     * only for purge to clear.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L3_L1__S1_L2_S3__S2_Test t;
        L3_L1__S1_L2_S3__S2_Test s;
        IIIIII_Result r;
    
        public EvbelixThread_APICheck_actor3(L3_L1__S1_L2_S3__S2_Test t, L3_L1__S1_L2_S3__S2_Test s, IIIIII_Result r) {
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
            s = null;
            r = null;
            t = null;
        
        }
    }
    /**
     * Runs a single trial: all three actors start on one shared state and result, and each is
     * joined in order 1, 2, 3. Any throwable a thread captured is rethrown before the next join,
     * so the first failing actor aborts the check and later threads are left unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L3_L1__S1_L2_S3__S2_Test s = new L3_L1__S1_L2_S3__S2_Test();
        IIIIII_Result r = new IIIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        else t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        else t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        else t3.purge();
    
        // Some simple checks first:
        s.arbiter(r);
        // The arbiter reads only after all three joins, so the happens-before edge of Thread.join
        // makes every actor write visible to it; the single outcome is recorded with count 1.
        counter.record(r, 1);
    
    }
    /**
     * Runs one actor over count pairs for the estimator and returns the difference in
     * AllocProfileSupport's reported allocated bytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L3_L1__S1_L2_S3__S2_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor1(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }
    
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
    
        private void evbelix_check_actor1(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            // Walks indices 0 to count-1 of arrays shared with the other two check threads, so at
            // each index the three actors race on the same state object.
            for (int i = 0; i < count; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 check thread but calls actor2 on each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L3_L1__S1_L2_S3__S2_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor2(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }
    
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
    
        private void evbelix_check_actor2(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L3_L1__S1_L2_S3__S2_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor3(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }
    
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
    
        private void evbelix_check_actor3(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                // actor3 takes no result, so rs is held here only for purge to release.
                ss[i].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures cost for the config: each runWith call performs roundCount complete trials and adds
     * into results with +=, so repeated calls on the same array accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int roundCount, long[] results) {
            // Both baselines are taken before the arrays are built, so building them counts toward
            // the totals.
            long cpu = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();

            L3_L1__S1_L2_S3__S2_Test[] ss = new L3_L1__S1_L2_S3__S2_Test[roundCount];
            IIIIII_Result[] rs = new IIIIII_Result[roundCount];
            for (int x = 0; x < roundCount; x++) {
                L3_L1__S1_L2_S3__S2_Test s = new L3_L1__S1_L2_S3__S2_Test();
                IIIIII_Result r = new IIIIII_Result();
                ss[x] = s;
                rs[x] = r;
            }

            // All three threads get the same arrays, matching the main run, where each index is
            // one trial shared by the three actors.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, roundCount);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, roundCount);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, roundCount);
            t1.start(); t2.start(); t3.start();

            // An interrupted join skips both the result addition and purge for that thread, but
            // the method still goes on to the next thread and the arbiter pass.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }

            // Arbiters run only after all joins, and results are recorded in a second pass once
            // every arbiter has filled its result.
            for (int x = 0; x < roundCount; x++) {
                ss[x].arbiter(rs[x]);
            }

            for (int x = 0; x < roundCount; x++) {
                counter.record(rs[x], 1);
            }

            long cpu2 = System.nanoTime();
            long bytes2 = AllocProfileSupport.getAllocatedBytes();
            // results[0] gains the three per-thread byte deltas plus this thread's delta over the
            // whole method; for example, thread deltas 100, 120 and 80 with an outer delta of 500
            // add 800.
            results[0] += bytes2 - bytes;
            results[1] += cpu2 - cpu;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        // Outcomes of any trials the estimator runs are recorded into the same counter as the API
        // check.
        config.adjustStrideCount(est);
    }

    /**
     * Worker for actor1, bound to slot 0 of localAffinityMap when local affinity is on; it is an
     * inner class, so it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L3_L1__S1_L2_S3__S2_Test[] ss;
        IIIIII_Result[] rs;
        L3_L1__S1_L2_S3__S2_Test t;
    
        public EvbelixThread_actor1(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, L3_L1__S1_L2_S3__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
    
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        /**
         * Each cycle sweeps all totalIterations pairs in strides, waiting at a checkpoint after
         * each stride. After the sweep it either does the final consume and exits, or consumes and
         * resets its third, lets one thread install a fresh WorkerSync, and starts over.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            final int strideCount= config.strideCount;
            final int strideSize = config.strideSize;
            // Worked case: strideCount 4 and strideSize 50 give 200 iterations, four strides and
            // checkpoints 3, 6, 9 and 12.
            final int totalIterations = strideCount * strideSize;
        
            Counter<IIIIII_Result> consumer = new Counter<IIIIII_Result>();
            boolean affinity = config.localAffinity;
            if (affinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reading the field once per cycle keeps every checkpoint and the stop test of
                // this cycle on one instance, even after another thread replaces workerSync.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < totalIterations; s += strideSize) {
                    evbelix_stride_actor1(s, s+strideSize);
                    // The checkpoint grows by 3 per stride, matching the count of 3 threads given
                    // to WorkerSync.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                // cycle over, last iteration does not need to wait for anything
                if (sync.stopping) {
                    // There is no reset on the final pass, since no later cycle reuses the pairs;
                    // tid 0 selects the first third.
                    evbelix_ni_consume_final(consumer,ss,rs,null, totalIterations, 0);
                    break;
                }
                // This runs only after the full sweep, so the pairs in this third are judged and
                // zeroed after the last stride's checkpoint and before this thread calls
                // postUpdate.
                evbelix_consume_reinit(consumer,ss,rs,null, totalIterations, 0);
    
                // try starting the update, notify other threads about it
                if (sync.tryStartUpdate()) {
                    // Only the thread for which tryStartUpdate returns true builds the
                    // replacement, passing control.stopping as it stands at that moment.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
    
                // allow other threads to proceed
                sync.postUpdate();
            }
            return consumer;
        }
    
        private void evbelix_stride_actor1(int start, int end) {
            L3_L1__S1_L2_S3__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L3_L1__S1_L2_S3__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;

        }
    }
    /**
     * Worker for actor2: slot 1 of the affinity map and tid 1, so it consumes the middle third;
     * otherwise the loop is the same as actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L3_L1__S1_L2_S3__S2_Test[] ss;
        IIIIII_Result[] rs;
        L3_L1__S1_L2_S3__S2_Test t;
    
        public EvbelixThread_actor2(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, L3_L1__S1_L2_S3__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
    
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            final int strideCount= config.strideCount;
            final int strideSize = config.strideSize;
            final int totalIterations = strideCount * strideSize;
        
            Counter<IIIIII_Result> consumer = new Counter<IIIIII_Result>();
            boolean affinity = config.localAffinity;
            if (affinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < totalIterations; s += strideSize) {
                    evbelix_stride_actor2(s, s+strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                // cycle over, last iteration does not need to wait for anything
                if (sync.stopping) {
                    evbelix_ni_consume_final(consumer,ss,rs,null, totalIterations, 1);
                    break;
                }
                evbelix_consume_reinit(consumer,ss,rs,null, totalIterations, 1);
    
                // try starting the update, notify other threads about it
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
    
                // allow other threads to proceed
                sync.postUpdate();
            }
            return consumer;
        }
    
        private void evbelix_stride_actor2(int start, int end) {
            L3_L1__S1_L2_S3__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L3_L1__S1_L2_S3__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;

        }
    }
    /**
     * Worker for actor3: slot 2 of the affinity map and tid 2, so it consumes the last third up to
     * totalIterations.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L3_L1__S1_L2_S3__S2_Test[] ss;
        IIIIII_Result[] rs;
        L3_L1__S1_L2_S3__S2_Test t;
    
        public EvbelixThread_actor3(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, L3_L1__S1_L2_S3__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
    
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
    
        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            final int strideCount= config.strideCount;
            final int strideSize = config.strideSize;
            final int totalIterations = strideCount * strideSize;
        
            Counter<IIIIII_Result> consumer = new Counter<IIIIII_Result>();
            boolean affinity = config.localAffinity;
            if (affinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < totalIterations; s += strideSize) {
                    evbelix_stride_actor3(s, s+strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                // cycle over, last iteration does not need to wait for anything
                if (sync.stopping) {
                    evbelix_ni_consume_final(consumer,ss,rs,null, totalIterations, 2);
                    break;
                }
                evbelix_consume_reinit(consumer,ss,rs,null, totalIterations, 2);
    
                // try starting the update, notify other threads about it
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
    
                // allow other threads to proceed
                sync.postUpdate();
            }
            return consumer;
        }
    
        private void evbelix_stride_actor3(int start, int end) {
            L3_L1__S1_L2_S3__S2_Test[] ss = this.ss;
            // Only the state array is read, since actor3 takes no result.
            for (int i = start; i < end; i++) {
                L3_L1__S1_L2_S3__S2_Test s = ss[i];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;

        }
    }

    /**
     * Builds totalIterations fresh state/result pairs, one per trial, then resets workerSync and
     * control.stopping. It starts the three workers and returns them after the timed window
     * without joining them.
     */
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        final int strideCount= config.strideCount;
        final int strideSize = config.strideSize;
        final int totalIterations = strideCount * strideSize;

        L3_L1__S1_L2_S3__S2_Test[] ss = new L3_L1__S1_L2_S3__S2_Test[totalIterations];
        IIIIII_Result[] rs = new IIIIII_Result[totalIterations];
        for (int x = 0; x < totalIterations; x++) {
            L3_L1__S1_L2_S3__S2_Test s = new L3_L1__S1_L2_S3__S2_Test();
            IIIIII_Result r = new IIIIII_Result();
            ss[x] = s;
            rs[x] = r;
        }

        // Set before any thread starts, so every worker's first read of workerSync sees this
        // instance, created with false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Affinity failures are ignored here, and the run continues.
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIIII_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less there is no sleep, and stopping is raised as soon as the three
        // threads are started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // continue
            }
        }

        // Workers never read this flag directly; it reaches them only through the next WorkerSync
        // built in their loop, so returning does not mean they have stopped.
        control.stopping = true;

        return threads;
    }

    /**
     * Judges and records one thread's share of the pairs without resetting them, used once a
     * cycle's sync reports stopping.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, L3_L1__S1_L2_S3__S2_Test t, int totalIterations, int tid) {
        // Multiplying before dividing splits the indices exactly: with 10 iterations tid 0 gets 0
        // to 2, tid 1 gets 3 to 5 and tid 2 gets 6 to 9, so every index is covered once even when
        // the count is not divisible by 3.
        for (int i = totalIterations * tid / 3; i < totalIterations * (tid+1) / 3; i++) {
            IIIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Uses the same split by tid as the final consume, but after judging and recording each pair
     * it zeroes x1, x2, x3 and all six result slots, so the next cycle starts each trial from
     * zero.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, L3_L1__S1_L2_S3__S2_Test t, int totalIterations, int tid) {
        for (int i = totalIterations * tid / 3; i < totalIterations * (tid+1) / 3; i++) {
            IIIIII_Result r = rs[i];
            L3_L1__S1_L2_S3__S2_Test s = ss[i];
            // Order matters: the arbiter reads the state before it is zeroed, and record takes r
            // before r1 to r6 are cleared.
            s.arbiter(r);
            s.x3 = 0;
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }

}
