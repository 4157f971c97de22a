/*
 * Runs a four-thread stress test over arrays of L1_L1_S2__S1__S1__S2_Test state objects, each
 * paired with an IIII_Result, and counts how often each result appears. sanityCheck first runs all
 * four actors once on a single state object, then hands config.adjustStrideCount an estimator that
 * reports bytes allocated and nanoseconds spent for a given array size. internalRun allocates
 * strideSize * strideCount states, starts one CounterThread per actor, sleeps for config.time and
 * then raises control.stopping. Each worker walks the whole array stride by stride, calling
 * awaitCheckpoint on a shared WorkerSync after every stride, then arbitrates, records and resets
 * its own quarter of the array. The thread that wins tryStartUpdate installs the next round's
 * WorkerSync, and a round whose sync was created with the stop flag set ends each worker with a
 * final arbitrate-and-record pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * The config and control fields used throughout are not declared here, so they come from Runner;
 * the non-static worker classes below reach them through the enclosing instance.
 */
public final class L1_L1_S2__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all four workers: each reads it at the start of a round, and one of them replaces
     * it after the round. The field is volatile so the other threads see the new reference.
     */
    volatile WorkerSync workerSync;

    public L1_L1_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 exactly once on the shared state object s, writing into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Only actor1 is passed the result object; actors 2 to 4 take no argument.
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null; // break the references
            s = null; // break the references
            r = null; // break the references
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, IIII_Result r) {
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
            t = null; // break the references
            s = null; // break the references
            r = null; // break the references
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, IIII_Result r) {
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
            t = null; // break the references
            s = null; // break the references
            r = null; // break the references
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, IIII_Result r) {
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
            t = null; // break the references
            s = null; // break the references
            r = null; // break the references
        }
    }

    /**
     * Builds one state object and one result, runs all four actors on them concurrently, joins the
     * threads in order, then arbitrates and records the single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1_S2__S1__S1__S2_Test t = new L1_L1_S2__S1__S1__S2_Test();
        IIII_Result s = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, s);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, s);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, s);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, s);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        // Throwables are checked in join order, so a failure in t1 is rethrown before t2, t3 and
        // t4 are joined or purged.
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge(); // break the references
        
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge(); // break the references
        
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge(); // break the references
        
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge(); // break the references

        // Runs only after all four joins, so the arbiter sees every actor's writes; join gives
        // that ordering.
        t.arbiter(s);
        counter.record(s, 1);
    }

    /**
     * Runs actor1 over every index once and returns the bytes its loop allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long evbelix_startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Returns the difference between two allocation readings; for example, 1000 before and
            // 1640 after gives 640.
            return AllocProfileSupport.getAllocatedBytes() - evbelix_startAlloc;
        }

        /**
         * Visits indices 0 to size-1, so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; // break the references
            rs = null; // break the references
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long evbelix_startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - evbelix_startAlloc;
        }

        private void evbelix_check_actor2(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; // break the references
            rs = null; // break the references
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long evbelix_startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - evbelix_startAlloc;
        }

        private void evbelix_check_actor3(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; // break the references
            rs = null; // break the references
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long evbelix_startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - evbelix_startAlloc;
        }

        private void evbelix_check_actor4(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; // break the references
            rs = null; // break the references
        }
    }

    /**
     * runWith adds allocated bytes to results[0] and elapsed nanoseconds to results[1],
     * accumulating across calls rather than overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
        	// Both readings are taken before the arrays are built, so array allocation is included
        	// in the totals.
        	long evbelix_startTime = System.nanoTime();
        	long evbelix_startAlloc = AllocProfileSupport.getAllocatedBytes();

        	L1_L1_S2__S1__S1__S2_Test[] ss = new L1_L1_S2__S1__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            // Each index gets its own fresh state and result, so the actors only share objects at
            // the same index.
            for (int c = 0; c < size; c++) {
            	ss[c] = new L1_L1_S2__S1__S1__S2_Test();
                rs[c] = new IIII_Result();
            }

            // All four threads receive the same arrays and each one loops over every index, so
            // each state object is touched by all four actors.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An InterruptedException is swallowed; that thread's byte count is then not added and
            // its purge is skipped.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge(); // break the references
            } catch (InterruptedException e) {}

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge(); // break the references
            } catch (InterruptedException e) {}

            try {
                t3.join();
                results[0] += t3.result();
                t3.purge(); // break the references
            } catch (InterruptedException e) {}

            try {
                t4.join();
                results[0] += t4.result();
                t4.purge(); // break the references
            } catch (InterruptedException e) {}

            // Arbitration waits until all four threads have been joined, so every index holds the
            // complete effect of all actors.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each result is recorded with count 1, so the counter totals size after this call.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long evbelix_endTime = System.nanoTime();
            long evbelix_endAlloc = AllocProfileSupport.getAllocatedBytes();
            // This adds the difference between the end and start readings of the method on top of
            // the four per-thread amounts added after each join.
            results[0] += evbelix_endAlloc - evbelix_startAlloc;
            results[1] += evbelix_endTime - evbelix_startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator keeps the counter, so results from these sizing runs are recorded in the
        // same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total state objects per round; for example, strideSize 100 and strideCount 4 give 400,
        // and each worker covers all 400 in four strides per round.
        int evbelix_stateCount = config.strideSize * config.strideCount;

        L1_L1_S2__S1__S1__S2_Test[] stateHolders = new L1_L1_S2__S1__S1__S2_Test[evbelix_stateCount];
        IIII_Result[] results = new IIII_Result[evbelix_stateCount];
        for (int i = 0; i < evbelix_stateCount; i++) {
            stateHolders[i] = new L1_L1_S2__S1__S1__S2_Test();
            results[i] = new IIII_Result();
        }

        // The first round's sync is created with stopping false, so no worker can stop after the
        // first round. The value 4 matches the four workers and the step by which each checkpoint
        // grows.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so replacement syncs built while the sleep is running
        // carry false.
        control.stopping = false;

        // Binding failures are ignored and the run continues without binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        // Threads are added in actor order, which matches the threadIdx values 0 to 3 they later
        // pass to the consume methods.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(stateHolders, results, null));
        threads.add(new EvbelixThread_actor2(stateHolders, results, null));
        threads.add(new EvbelixThread_actor3(stateHolders, results, null));
        threads.add(new EvbelixThread_actor4(stateHolders, results, null));

        for (CounterThread<IIII_Result> c : threads) {
            c.start();
        }

        // With time 0 or less the sleep is skipped and stopping is raised at once. Workers still
        // finish at least two rounds, because only the sync made during the first round's update
        // can carry the flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // Workers never read this flag directly; it reaches them through the stopping value of the
        // next WorkerSync one of them creates.
        control.stopping = true;

        return threads;
    }

    /**
     * Worker for actor1; it is non-static so it can read the enclosing config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test s;

        public EvbelixThread_actor1(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test s) {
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
        	// Computed the same way as in internalRun, so it equals the length of the arrays this
        	// thread was given.
        	int evbelix_stateCount = config.strideSize * config.strideCount;
        	int evbelix_strideSize = config.strideSize;

        	Counter<IIII_Result> evbelix_counter = new Counter<>();
            WorkerSync evbelix_sync;
            int evbelix_checkpoint;

            if (config.localAffinity) {
            	// Uses slot 0 of localAffinityMap; the other workers use slots 1 to 3, so the map
            	// needs at least four entries.
            	AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // Re-read each round so the thread picks up the sync installed at the end of the
                // previous round.
                evbelix_sync = workerSync;
                evbelix_checkpoint = 0;

                // For stateCount 400 and strideSize 100, i takes 0, 100, 200 and 300, and the
                // checkpoints awaited are 4, 8, 12 and 16.
                for (int i = 0; i < evbelix_stateCount; i += evbelix_strideSize) {
                	evbelix_stride_actor1(i, i + evbelix_strideSize);
                	// After stride k, counting from 1, the argument is 4k, one step for each of
                	// the four workers that pass this point once per stride.
                	evbelix_checkpoint += 4;
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }

                // This is the flag captured when this round's sync was created, not the current
                // value of control.stopping.
                if (evbelix_sync.stopping) {
                    // On the final round the quarter is arbitrated and recorded but not reset, and
                    // the counter is returned.
                    evbelix_ni_consume_final(
                    		evbelix_counter, 
                    		ss, 
                    		rs, 
                    		s, 
                    		evbelix_stateCount, 
                    		0 /*threadIdx*/);
                    return evbelix_counter;
                }

                // Arbitrates, records and zeroes this thread's quarter so the next round starts
                // from reset state.
                evbelix_consume_reinit(
                		evbelix_counter, 
                		ss, 
                		rs, 
                		s, 
                		evbelix_stateCount, 
                		0 /*threadIdx*/);

                // Only the thread for which tryStartUpdate returns true builds the next sync,
                // copying control.stopping as it is at that moment.
                if (evbelix_sync.tryStartUpdate()) {
                	workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it built the new sync.
                evbelix_sync.postUpdate();
            }
        }

        /**
         * Covers the half-open range from start up to, but not including, end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            // The arrays are held in locals for the loop, so the fields are read once per call.
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int i = start; i < end; i++) {
            	L1_L1_S2__S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                // actor1 writes into the result at the same index as its state object.
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null; // break the references
            rs = null; // break the references
            s = null; // break the references
        }
    }

    /**
     * Same round structure as actor1's worker, with threadIdx 1 and affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test s;

        public EvbelixThread_actor2(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test s) {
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
        	int evbelix_stateCount = config.strideSize * config.strideCount;
        	int evbelix_strideSize = config.strideSize;

        	Counter<IIII_Result> evbelix_counter = new Counter<>();
            WorkerSync evbelix_sync;
            int evbelix_checkpoint;

            if (config.localAffinity) {
            	// Slot 1 of the affinity map belongs to this second worker.
            	AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                evbelix_sync = workerSync;
                evbelix_checkpoint = 0;

                for (int i = 0; i < evbelix_stateCount; i += evbelix_strideSize) {
                	evbelix_stride_actor2(i, i + evbelix_strideSize);
                	evbelix_checkpoint += 4;
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }

                // The stop check comes after the full walk over the array, so the last round's
                // strides are still completed before the final pass.
                if (evbelix_sync.stopping) {
                    evbelix_ni_consume_final(
                    		evbelix_counter, 
                    		ss, 
                    		rs, 
                    		s, 
                    		evbelix_stateCount, 
                    		1 /*threadIdx*/);
                    return evbelix_counter;
                }

                evbelix_consume_reinit(
                		evbelix_counter, 
                		ss, 
                		rs, 
                		s, 
                		evbelix_stateCount, 
                		1 /*threadIdx*/);
                
                if (evbelix_sync.tryStartUpdate()) {
                	workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each state object in the half-open range; results are not touched here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int i = start; i < end; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; // break the references
            rs = null; // break the references
            s = null; // break the references
        }
    }

    /**
     * Same round structure as actor1's worker, with threadIdx 2 and affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test s;

        public EvbelixThread_actor3(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test s) {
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
        	int evbelix_stateCount = config.strideSize * config.strideCount;
        	int evbelix_strideSize = config.strideSize;

        	Counter<IIII_Result> evbelix_counter = new Counter<>();
            WorkerSync evbelix_sync;
            int evbelix_checkpoint;

            if (config.localAffinity) {
            	// Slot 2 of the affinity map belongs to this third worker.
            	AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                evbelix_sync = workerSync;
                evbelix_checkpoint = 0;

                for (int i = 0; i < evbelix_stateCount; i += evbelix_strideSize) {
                	evbelix_stride_actor3(i, i + evbelix_strideSize);
                	evbelix_checkpoint += 4;
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }

                if (evbelix_sync.stopping) {
                    evbelix_ni_consume_final(
                    		evbelix_counter, 
                    		ss, 
                    		rs, 
                    		s, 
                    		evbelix_stateCount, 
                    		2 /*threadIdx*/);
                    return evbelix_counter;
                }

                evbelix_consume_reinit(
                		evbelix_counter, 
                		ss, 
                		rs, 
                		s, 
                		evbelix_stateCount, 
                		2 /*threadIdx*/);
                
                if (evbelix_sync.tryStartUpdate()) {
                	workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each state object in the half-open range; results are not touched here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int i = start; i < end; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; // break the references
            rs = null; // break the references
            s = null; // break the references
        }
    }

    /**
     * Same round structure as actor1's worker, with threadIdx 3 and affinity slot 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test s;

        public EvbelixThread_actor4(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test s) {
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
        	int evbelix_stateCount = config.strideSize * config.strideCount;
        	int evbelix_strideSize = config.strideSize;

        	Counter<IIII_Result> evbelix_counter = new Counter<>();
            WorkerSync evbelix_sync;
            int evbelix_checkpoint;

            if (config.localAffinity) {
            	// Index 3 is the highest slot any worker reads from localAffinityMap.
            	AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                evbelix_sync = workerSync;
                evbelix_checkpoint = 0;

                for (int i = 0; i < evbelix_stateCount; i += evbelix_strideSize) {
                	evbelix_stride_actor4(i, i + evbelix_strideSize);
                	evbelix_checkpoint += 4;
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }

                if (evbelix_sync.stopping) {
                    evbelix_ni_consume_final(
                    		evbelix_counter, 
                    		ss, 
                    		rs, 
                    		s, 
                    		evbelix_stateCount, 
                    		3 /*threadIdx*/);
                    return evbelix_counter;
                }

                evbelix_consume_reinit(
                		evbelix_counter, 
                		ss, 
                		rs, 
                		s, 
                		evbelix_stateCount, 
                		3 /*threadIdx*/);
                
                if (evbelix_sync.tryStartUpdate()) {
                	workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each state object in the half-open range; results are not touched here.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int i = start; i < end; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; // break the references
            rs = null; // break the references
            s = null; // break the references
        }
    }
    
    /**
     * Arbitrates and records this thread's quarter of the array once, without resetting anything.
     */
    public static void evbelix_ni_consume_final(
    		Counter<IIII_Result> evbelix_counter, 
    		L1_L1_S2__S1__S1__S2_Test[] ss, 
    		IIII_Result[] rs, 
    		L1_L1_S2__S1__S1__S2_Test s, 
    		int evbelix_stateCount, 
    		int evbelix_threadIdx) {
        // The integer-division bounds tile the array with no gaps or overlaps, because thread k's
        // limit equals thread k+1's start. For stateCount 10 the ranges are 0-1, 2-4, 5-6 and 7-9.
        int evbelix_size = evbelix_stateCount * evbelix_threadIdx / 4;
        int evbelix_limit = evbelix_stateCount * (evbelix_threadIdx + 1) / 4;
        for (int sIdx = evbelix_size; sIdx < evbelix_limit; sIdx++) {
            IIII_Result r = rs[sIdx];
            // The arbiter fills in r before it is recorded.
            ss[sIdx].arbiter(r);
            evbelix_counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(
    		Counter<IIII_Result> evbelix_counter, 
    		L1_L1_S2__S1__S1__S2_Test[] ss, 
    		IIII_Result[] rs, 
    		L1_L1_S2__S1__S1__S2_Test s, 
    		int evbelix_stateCount, 
    		int evbelix_threadIdx) {
        // Uses the same quarter split as evbelix_ni_consume_final. For example, with stateCount
        // 8, thread 2 takes indices 4..5.
        int evbelix_size = evbelix_stateCount * evbelix_threadIdx / 4;
        // With stateCount 8, thread 3's limit is 8, so the last quarter always ends at the array
        // length.
        int evbelix_limit = evbelix_stateCount * (evbelix_threadIdx + 1) / 4;
        for (int sIdx = evbelix_size; sIdx < evbelix_limit; sIdx++) {
            IIII_Result r = rs[sIdx];
            L1_L1_S2__S1__S1__S2_Test myS = ss[sIdx];
            // Arbitration must come before the resets below, which clear the state it reads.
            myS.arbiter(r);
            // Zeroed so the next round's actors start from the same initial values.
            myS.x1 = 0;
            myS.x2 = 0;
            // Recorded while r still holds this round's values; its fields are cleared only
            // afterwards.
            evbelix_counter.record(r, 1);
            // Cleared so the next round starts from a zeroed result.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

}
