/*
 * Runs a four-actor concurrency test on L1_S1__L2_S1__S1__S2_Test objects and counts each outcome
 * as an LLLL_Result. A sanity pass first runs every actor once on one shared object, each in its
 * own thread, and rethrows any failure. A resource pass then times and measures a batch run so the
 * config can set its stride count. The main run allocates strideSize*strideCount object/result
 * pairs and starts four CounterThreads that walk them stride by stride, meeting at checkpoints of
 * a shared WorkerSync, until the time budget ends and a stop request reaches them. Each thread
 * then arbitrates and counts its own quarter of the slots.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Actors 1 and 2 get the slot's result, and actors 3 and 4 get none. arbiter is handed the result
 * only after all four actors have run on that slot.
 */
public final class L1_S1__L2_S1__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Whichever worker wins tryStartUpdate replaces this at the end of each round. Each worker
     * copies it into a local at the top of its loop, so a whole round uses one instance even after
     * the field is swapped.
     */
    volatile WorkerSync workerSync;

    public L1_S1__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared object. purge nulls every reference after join so the thread
     * keeps nothing alive.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L2_S1__S1__S2_Test t;
        L1_S1__L2_S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, LLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L2_S1__S1__S2_Test t;
        L1_S1__L2_S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, LLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor3, which takes no result, so r is held only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L2_S1__S1__S2_Test t;
        L1_S1__L2_S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, LLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor4, which, like actor3, takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__L2_S1__S1__S2_Test t;
        L1_S1__L2_S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, LLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * One object and one result are shared by all four threads. This is the only path here where
     * all actors touch a single object in a single run.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {

        L1_S1__L2_S1__S1__S2_Test s = new L1_S1__L2_S1__S1__S2_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads start before any join so the actors can overlap on the same object.
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();

        // Joins go in actor order. The first thread with a throwable ends the method, and the
        // threads after it are neither joined nor purged.
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();

        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();

        actor3Thread.join();
        if (actor3Thread.throwable() != null) {
            throw actor3Thread.throwable();
        }
        actor3Thread.purge();

        actor4Thread.join();
        if (actor4Thread.throwable() != null) {
            throw actor4Thread.throwable();
        }
        actor4Thread.purge();

        // arbiter runs only after all four joins, so it sees every actor's finished work. The
        // single outcome is then recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * The long result is the number of bytes allocated while the loop ran, taken as the difference
     * of two getAllocatedBytes readings. For example, readings of 1000 and 1400 give 400.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tAlloc;
        }

        private void evbelix_check_actor1(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            // Slots are visited from 0 to size-1 in order, so ss and rs must hold at least size
            // entries.
            for (int c = 0; c < size; c++) {
                    ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same pattern as the actor1 resource thread, but calls actor2 with each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tAlloc;
        }

        private void evbelix_check_actor2(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                    ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor3 on each slot. rs is stored only so purge can clear it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tAlloc;
        }

        private void evbelix_check_actor3(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                    ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor4 on each slot, with no result, like actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tAlloc;
        }

        private void evbelix_check_actor4(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                    ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * runWith builds size fresh pairs and runs all four actors over the whole batch, one thread
     * each. It then arbitrates and records every slot. It adds bytes into results[0] and
     * nanoseconds into results[1] with +=, so totals build up across calls on the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Both baselines are taken before the arrays are built, so the totals cover setup,
            // actor runs, arbitration and recording.
            long t = System.nanoTime();
            long tAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S1__L2_S1__S1__S2_Test[] ss = new L1_S1__L2_S1__S1__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                ss[c] = new L1_S1__L2_S1__S1__S2_Test();
                rs[c] = new LLLL_Result();
            }

            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t0.start();
            t1.start();
            t2.start();
            t3.start();

            // An interrupt during a join skips that thread's result and purge, but the method
            // still moves on to the next thread.
            try {
                t0.join();
                results[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) { }
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }

            // Every slot is arbitrated before any is recorded, and only after all four threads
            // have been joined.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // t and tAlloc are turned from start readings into elapsed amounts before they are
            // added.
            t = System.nanoTime() - t;
            tAlloc = AllocProfileSupport.getAllocatedBytes() - tAlloc;
            results[0] += tAlloc;
            results[1] += t;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // The estimator records into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // With strideSize 10 and strideCount 4 there are 40 slots, which all four worker threads
        // share.
        int strSize = config.strideSize;
        int strCount = config.strideCount;
        int size = strSize*strCount;

        L1_S1__L2_S1__S1__S2_Test[] ss = new L1_S1__L2_S1__S1__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1__L2_S1__S1__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // The count 4 matches the number of worker threads. The first instance always starts with
        // stopping false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // control.stopping is reset before the threads start. Replacement WorkerSyncs copy it, so
        // a value left over from an earlier run would stop the workers early.
        control.stopping = false;

        // Binding is best effort: any exception from tryBind is ignored and the run goes on
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // eat the exception
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<CounterThread<LLLL_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // All threads share ss and rs and split them by index only at consume time.
        for (CounterThread<LLLL_Result> t : threads) t.start();

        // If config.time is 0 or less, the stop flag is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // continue
            }
        }

        // tell threads to stop
        control.stopping = true;

        // The threads are returned still running. The caller must join them to collect their
        // counters.
        return threads;
    }

    /**
     * Slot range for thread i is [i*countSize/4, (i+1)*countSize/4). With countSize 10, the bounds
     * are 0, 2, 5, 7 and 10, so the four threads get 2, 3, 2 and 3 slots, with no gaps or overlap.
     * Slots are arbitrated and recorded but not cleared, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> results, L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S1__S1__S2_Test t, int countSize, int threadIndex) {
        int beginIndex = threadIndex * countSize / 4;
        int endIndex   = (threadIndex + 1) * countSize / 4;
        for (int c = beginIndex; c < endIndex; c++) {
            LLLL_Result l = rs[c];
            ss[c].arbiter(l);
            results.record(l, 1);
        }
    }
    
    /**
     * Uses the same quarter split as the final consume. It arbitrates and records each slot, then
     * clears the pair so the next round starts from null fields like a new pair.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> results, L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S1__S1__S2_Test t, int countSize, int threadIndex) {
        int beginIndex = threadIndex * countSize / 4;
        int endIndex   = (threadIndex + 1) * countSize / 4;
        for (int c = beginIndex; c < endIndex; c++) {
            LLLL_Result l = rs[c];
                L1_S1__L2_S1__S1__S2_Test s = ss[c];
                // arbiter must see the values this round left before x1 and x2 are cleared.
                s.arbiter(l);
                s.x1 = null;
                s.x2 = null;
            // Recording comes before the result fields are cleared, so the count reflects this
            // round's outcome.
            results.record(l, 1);
                l.r1 = null;
                l.r2 = null;
                l.r3 = null;
                l.r4 = null;
        }
    }

    /**
     * This inner class reads the runner's config, control and workerSync. It runs actor1 on every
     * slot and owns slot quarter 0 at consume time.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        
        L1_S1__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L2_S1__S1__S2_Test t;
        
        public EvbelixThread_actor1(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S1__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Each round walks every stride, then raises the checkpoint version by 4 and waits on it.
         * With strideSize 10 and strideCount 4, the waits are at 4, 8, 12 and 16. After the round,
         * a stopping instance leads to the final consume and return. Otherwise the quarter is
         * reinitialised and the sync object is rotated.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<LLLL_Result> results = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                // The affinity map index matches the actor number, so actor1 uses entry 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The local copy keeps the round on one instance even if another worker swaps the
                // field.
                WorkerSync v = workerSync;
                int version = 0;
                for (int begin = 0; begin < size; begin += stride) {
                    evbelix_stride_actor1(begin, begin + stride);
                    version += 4;
                    v.awaitCheckpoint(version);
                }

                // stopping was fixed when this instance was built, so the decision holds for the
                // whole round.
                if (v.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, size, 0);
                    return results;
                }

                evbelix_consume_reinit(results, ss, rs, null, size, 0);

                // Only the winner of tryStartUpdate builds the replacement, which copies
                // control.stopping as it is at that moment.
                if (v.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker, winner or not, calls postUpdate on the old instance it just used.
                v.postUpdate();
            }
        }
        
        /**
         * The arrays are read into locals once per stride, not once per slot.
         */
        private void evbelix_stride_actor1(int begin, int end) {
            L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs  = this.rs;
            for (int c = begin; c < end; c++) {
                L1_S1__L2_S1__S1__S2_Test s = ss[c];
                LLLL_Result r  = rs[c];
                int t = r.evbelix_trap;
                
                s.actor1(r);
            }
        }

        /**
         * Clears the arrays and t so the thread no longer holds the test data after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
        
    }

    /**
     * Same loop as actor1, but it calls actor2, binds to map entry 1 and owns slot quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        
        L1_S1__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L2_S1__S1__S2_Test t;
        
        public EvbelixThread_actor2(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S1__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<LLLL_Result> results = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            // The version steps and checkpoints match actor1's loop, because all four workers wait
            // at the same versions.
            while (true) {
                WorkerSync v = workerSync;
                int version = 0;
                for (int begin = 0; begin < size; begin += stride) {
                    evbelix_stride_actor2(begin, begin + stride);
                    version += 4;
                    v.awaitCheckpoint(version);
                }

                if (v.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, size, 1);
                    return results;
                }

                evbelix_consume_reinit(results, ss, rs, null, size, 1);

                // Any of the four workers may win this update, so each one carries the same
                // replacement code.
                if (v.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                v.postUpdate();
            }
        }
        
        /**
         * Like actor1's stride loop, it passes each slot's result to actor2.
         */
        private void evbelix_stride_actor2(int begin, int end) {
            L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs  = this.rs;
            for (int c = begin; c < end; c++) {
                L1_S1__L2_S1__S1__S2_Test s = ss[c];
                LLLL_Result r  = rs[c];
                int t = r.evbelix_trap;
                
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
     * Same loop again, but it calls actor3, binds to map entry 2 and owns slot quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        
        L1_S1__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L2_S1__S1__S2_Test t;
        
        public EvbelixThread_actor3(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S1__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<LLLL_Result> results = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync v = workerSync;
                int version = 0;
                for (int begin = 0; begin < size; begin += stride) {
                    evbelix_stride_actor3(begin, begin + stride);
                    version += 4;
                    v.awaitCheckpoint(version);
                }

                // On the last round this thread arbitrates and records quarter 2 for every actor,
                // not just its own.
                if (v.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, size, 2);
                    return results;
                }

                evbelix_consume_reinit(results, ss, rs, null, size, 2);

                if (v.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                v.postUpdate();
            }
        }
        
        /**
         * actor3 takes no result, so this stride loop never reads rs.
         */
        private void evbelix_stride_actor3(int begin, int end) {
            L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs  = this.rs;
            for (int c = begin; c < end; c++) {
                L1_S1__L2_S1__S1__S2_Test s = ss[c];
                
                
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
     * Same loop once more, but it calls actor4, binds to map entry 3 and owns slot quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        
        L1_S1__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L2_S1__S1__S2_Test t;
        
        public EvbelixThread_actor4(L1_S1__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L2_S1__S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<LLLL_Result> results = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync v = workerSync;
                int version = 0;
                for (int begin = 0; begin < size; begin += stride) {
                    evbelix_stride_actor4(begin, begin + stride);
                    version += 4;
                    v.awaitCheckpoint(version);
                }

                // Quarter 3 ends at countSize itself, so this thread handles the last slot in any
                // split.
                if (v.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, size, 3);
                    return results;
                }

                evbelix_consume_reinit(results, ss, rs, null, size, 3);

                if (v.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                v.postUpdate();
            }
        }
        
        /**
         * Like actor3, it reads only the test objects for each slot.
         */
        private void evbelix_stride_actor4(int begin, int end) {
            L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs  = this.rs;
            for (int c = begin; c < end; c++) {
                L1_S1__L2_S1__S1__S2_Test s = ss[c];
                
                
                s.actor4();
            }
        }

        /**
         * Clears references once the run is done, as the other worker threads do.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
        
    }

}
