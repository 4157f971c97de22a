/*
 * Runs a four-actor concurrency test on L1_S1_S1__S1__S2__S2_Test objects and tallies each
 * III_Result outcome in a Counter. sanityCheck first runs every actor once on a single instance,
 * then measures time and allocation of a batch run through TestResourceEstimator for the config's
 * stride adjustment. internalRun fills arrays of strideSize * strideCount test/result pairs and
 * starts four CounterThreads. Each applies one actor to every slot stride by stride, meeting at
 * checkpoints of the WorkerSync held in the shared volatile workerSync. Between rounds each worker
 * judges and records its own quarter of the slots, and control.stopping, raised after config.time
 * milliseconds, ends the loop.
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
 * Extends Runner, whose config and control fields supply the sizes, timing, affinity settings and
 * the stop flag read throughout this class.
 */
public final class L1_S1_S1__S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Barrier for the current round, read by all four workers at the start of each round and
     * replaced by the one worker whose tryStartUpdate succeeds; volatile so the replacement is
     * visible to the others when they begin their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S1_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, passing r; only actor1 and arbiter are handed the
     * result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        III_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, III_Result r) {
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
            // Clears the references so the finished thread no longer keeps the test instance and
            // result reachable.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same pattern as the actor1 check thread, except that actor2 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        III_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, III_Result r) {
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
    /**
     * Same pattern as the actor1 check thread, calling actor3 without the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        III_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, III_Result r) {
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
     * Same pattern as the actor1 check thread, calling actor4 without the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        III_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, III_Result r) {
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
     * Checks that all four actors and arbiter can be called on one fresh instance. The actors run
     * concurrently, then are joined in order 1 to 4, and the first one found to have thrown has
     * its throwable rethrown at once, so later actors are neither joined nor purged. Only when all
     * four finish does arbiter read the final state into r, which is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1_S1__S1__S2__S2_Test t = new L1_S1_S1__S1__S2__S2_Test();
        III_Result r = new III_Result();
        
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four are started before any join so their actor calls can overlap.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();

        
        // arbiter must come after every join: join gives the happens-before edge that makes all
        // actors' writes visible here.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every prepared slot with no barrier between threads, reporting the bytes
     * allocated meanwhile as its result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Result is the difference of two readings around the loop; readings of 1000 and 1640
            // give 640.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor1(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        
        /**
         * Drops the array references; size is a primitive and needs no clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }
    /**
     * Same as the actor1 resource thread, applying actor2 to each slot without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor2(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }
    /**
     * Same as the actor1 resource thread, applying actor3 to each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor3(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, applying actor4 to each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor4(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Measures a batch of size test instances, adding allocated bytes to result[0] and elapsed
     * nanoseconds to result[1]; values are added, not assigned, so totals build up over repeated
     * calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            // Baselines are taken before the arrays are built, so setup, the actor runs, arbiter
            // and record all fall inside the measured time and allocation.
            long totalTime = System.nanoTime();
            long totalAlloc = AllocProfileSupport.getAllocatedBytes();
            
            L1_S1_S1__S1__S2__S2_Test[] ss = new L1_S1_S1__S1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            
            // Each slot gets its own test and result, so the four threads meet on slot c only with
            // each other, as in the real run.
            for (int c = 0; c < size; c++) {
                L1_S1_S1__S1__S2__S2_Test t = new L1_S1_S1__S1__S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = t;
                rs[c] = r;
            }
            
            // Each thread walks all size slots in the same order; no WorkerSync is used, so the
            // threads are not kept in step.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An interrupted join leaves that thread's allocation out of result[0] and skips its
            // purge, but the remaining threads are still joined.
            try {
                actor1.join();
                result[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                result[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                result[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                result[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }

            
            // arbiter runs only after all joins, and every outcome then goes into the counter
            // given to sanityCheck, so this pass also adds counts.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            
            totalTime = System.nanoTime() - totalTime;
            totalAlloc = AllocProfileSupport.getAllocatedBytes() - totalAlloc;
            
            result[0] += totalAlloc;
            result[1] += totalTime;
        }
    }
    
    
    /**
     * The estimator is built on the same counter as the API check, so any runWith call made by
     * adjustStrideCount records its outcomes there too.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    

    /**
     * Prepares the shared slots, starts the four workers, lets them run for config.time
     * milliseconds, then raises control.stopping and returns the threads, which may still be
     * running; each returns its Counter from internalRun when it stops.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Slot count: with strideSize 16 and strideCount 4 there are 64 pairs, and every worker
        // walks all 64 each round.
        int totalThreads = config.strideSize * config.strideCount;
    
        L1_S1_S1__S1__S2__S2_Test[] ss = new L1_S1_S1__S1__S2__S2_Test[totalThreads];
        III_Result[] rs = new III_Result[totalThreads];
        
        // Slots are allocated once and reused for every round; evbelix_consume_reinit zeroes their
        // fields between rounds.
        for (int c = 0; c < totalThreads; c++) {
            L1_S1_S1__S1__S2__S2_Test t = new L1_S1_S1__S1__S2__S2_Test();
            III_Result r = new III_Result();
            
            ss[c] = t;
            rs[c] = r;
        }
        
        // Built with false as its stopping argument before any worker starts, so the first round
        // ends in evbelix_consume_reinit rather than the final consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so the WorkerSync built at the end of the first round
        // does not carry a stale stop.
        control.stopping = false;

        // A failed bind attempt is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // The position in the list matches each worker's threadCount 0 to 3, which picks its slice
        // in the consume methods and its localAffinityMap entry.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (CounterThread<III_Result> thread : threads) {
            thread.start();
        }
        
        // With time zero or less the stop flag is raised at once; an interrupted sleep also raises
        // it early. Workers still finish the rounds they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        
        // Workers do not test this field directly; the winner of tryStartUpdate copies it into the
        // next WorkerSync, so the stop ends the loop at the close of the following round.
        control.stopping = true;
        
        return threads;
    }
    
    
    /**
     * Last-round consumer: judges and records this worker's quarter of the slots without resetting
     * them, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter,
                                                        L1_S1_S1__S1__S2__S2_Test[] ss, 
                                                        III_Result[] rs,
                                                        L1_S1_S1__S1__S2__S2_Test t, 
                                                        int size, int threadCount) {
        int threadId  = threadCount;
        // Uses the same four-way split as evbelix_consume_reinit. Each actor consumes only its
        // own slice, so no two threads call arbiter or record on the same slot.
        int threadMin = (threadId + 0) * size / 4;
        // Integer division rounds down but slice ends meet: for size 10 the slices are 0-2, 2-5,
        // 5-7 and 7-10, and slice 3 always ends at size.
        int threadMax = (threadId + 1) * size / 4;
        
        for (int c = threadMin; c < threadMax; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
            
    /**
     * Between-round consumer: for each slot in this worker's quarter, arbiter fills the result,
     * the counter records it, and x1, x2, r1, r2 and r3 are set back to zero for the next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter,
                                                      L1_S1_S1__S1__S2__S2_Test[] ss, 
                                                      III_Result[] rs,
                                                      L1_S1_S1__S1__S2__S2_Test t, 
                                                      int size, int threadCount) {
        int threadId  = threadCount;
        // Same slice bounds as evbelix_ni_consume_final; size 64 gives thread 1 slots 16 to 31.
        int threadMin = (threadId + 0) * size / 4;
        int threadMax = (threadId + 1) * size / 4;
        
        for (int c = threadMin; c < threadMax; c++) {
            III_Result r = rs[c];
            // t is only a local slot holder here; the parameter value passed in is overwritten
            // before use.
            t = ss[c];
            t.arbiter(r);
            // Test fields are cleared only after arbiter has read them, and result fields only
            // after record, so neither step sees zeroed values.
            t.x1 = 0;t.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;r.r2 = 0;r.r3 = 0;
        }
    }
            
    
    /**
     * Worker 0: applies actor1 with each slot's result, round after round, until a round's
     * WorkerSync reports stopping, and returns the outcomes recorded for its quarter. Non-static,
     * so it reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test t;
        
        public EvbelixThread_actor1(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        /**
         * Each round walks all slots stride by stride and waits at the sync's checkpoint after
         * every stride, then either consumes its final quarter and returns or consumes, resets and
         * joins the update step.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<III_Result> counter = new Counter<>();
            int threadCount = 0;
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            WorkerSync sync;
            while (true) {
                // Read once per round so every checkpoint, the stopping test and postUpdate use
                // the same instance even if another worker replaces the field meanwhile.
                sync = workerSync;
                
                int localCheckpoint = 0;
                // size is strideSize * strideCount, so the strides tile it exactly and c + stride
                // never passes size; 64 slots in strides of 16 give strides at 0, 16, 32 and 48.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // Grows by four per stride, matching the four workers the WorkerSync was built
                    // for: the checkpoints in a round are 4, 8, 12 and so on.
                    localCheckpoint += 4;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                
                // A stopping sync ends the loop only after its full round, so that round's results
                // are consumed before the counter is returned.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, threadCount);
                    return counter;
                }
                
                // This worker's quarter is judged and reset before it takes part in the update
                // step and starts the next round.
                evbelix_consume_reinit(counter, ss, rs, t, size, threadCount);
                // Only the worker whose tryStartUpdate succeeds builds the next round's sync,
                // carrying the current control.stopping; every worker then calls postUpdate on the
                // old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * Applies actor1 to slots from moffset1 up to but excluding moffset2, reading the arrays
         * into locals once.
         */
        private void evbelix_stride_actor1(int moffset1, int moffset2) {
            L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = moffset1; c < moffset2; c++) {
                L1_S1_S1__S1__S2__S2_Test s = ss[c];
                III_Result r = rs[c];
                
                int trap;
                trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
    
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    
    }
            
    /**
     * Worker 1: same round loop as worker 0, applying actor2 without a result and consuming slice
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test t;
        
        public EvbelixThread_actor2(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<III_Result> counter = new Counter<>();
            int threadCount = 1;
            
            if (config.localAffinity) {
                // Binds to localAffinityMap entry 1, matching threadCount.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            WorkerSync sync;
            while (true) {
                sync = workerSync;
                
                int localCheckpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    localCheckpoint += 4;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, threadCount);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, t, size, threadCount);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * Applies actor2 to slots from moffset1 up to but excluding moffset2.
         */
        private void evbelix_stride_actor2(int moffset1, int moffset2) {
            L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = moffset1; c < moffset2; c++) {
                L1_S1_S1__S1__S2__S2_Test s = ss[c];
                
                s.actor2();
            }
        }
    
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    
    }
            
    /**
     * Worker 2: same round loop as worker 0, applying actor3 without a result and consuming slice
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test t;
        
        public EvbelixThread_actor3(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
    
        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<III_Result> counter = new Counter<>();
            int threadCount = 2;
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            WorkerSync sync;
            while (true) {
                sync = workerSync;
                
                int localCheckpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    localCheckpoint += 4;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, threadCount);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, t, size, threadCount);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * Applies actor3 to slots from moffset1 up to but excluding moffset2.
         */
        private void evbelix_stride_actor3(int moffset1, int moffset2) {
            L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = moffset1; c < moffset2; c++) {
                L1_S1_S1__S1__S2__S2_Test s = ss[c];
                
                s.actor3();
            }
        }
    
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    
    }
            
    /**
     * Worker 3: same round loop as worker 0, applying actor4 without a result and consuming slice
     * 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test t;
        
        public EvbelixThread_actor4(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
    
        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<III_Result> counter = new Counter<>();
            // threadCount 3 selects the last slice, whose end (3 + 1) * size / 4 equals size, so
            // any remainder of the division lands here.
            int threadCount = 3;
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            WorkerSync sync;
            while (true) {
                sync = workerSync;
                
                int localCheckpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    localCheckpoint += 4;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, threadCount);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, t, size, threadCount);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * Applies actor4 to slots from moffset1 up to but excluding moffset2.
         */
        private void evbelix_stride_actor4(int moffset1, int moffset2) {
            L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = moffset1; c < moffset2; c++) {
                L1_S1_S1__S1__S2__S2_Test s = ss[c];
                
                s.actor4();
            }
        }
    
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    
    }
            

}
