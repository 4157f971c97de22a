/*
 * Drives the three-actor test through the Runner base, using its config and control fields.
 * sanityCheck runs each actor once on its own thread, then the arbiter. It then gives a resource
 * estimator to config, which runs all actors over arrays of fresh state/result pairs and adds up
 * allocated bytes and elapsed nanoseconds. internalRun fills strideSize*strideCount slots, starts
 * one CounterThread per actor, sleeps for config.time and then raises control.stopping. Each
 * worker runs its actor across the strides and meets the others at WorkerSync checkpoints. It then
 * arbitrates, records and resets its own third of the slots, until a cycle's WorkerSync reports
 * stopping.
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

public final class L1_L2__L3_S1__S2_S3_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Shared by all three workers. Each worker copies it into a local at the top of every cycle.
     * The one worker that wins tryStartUpdate writes a replacement here before it calls postUpdate
     * on the old object.
     */
    volatile WorkerSync workerSync;

    /**
     * config is stored by the Runner base class; every size, time and affinity setting below is
     * read from it.
     */
    public L1_L2__L3_S1__S2_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check comes first, and any throwable from an actor propagates out of it before the
     * resource check starts; both checks record their outcomes into the same counter.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /* ---------------------------- API check ---------------------------- */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * The API check passes null here; internalRun uses only test and result.
         */
        L1_L2__L3_S1__S2_S3_Test owner;
        L1_L2__L3_S1__S2_S3_Test test;
        IIIIII_Result result;

        /**
         * All three API-check threads are built over one test instance and one result, so their
         * actors write into the same IIIIII_Result.
         */
        public EvbelixThread_APICheck_actor1(L1_L2__L3_S1__S2_S3_Test owner, L1_L2__L3_S1__S2_S3_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        /**
         * Runs actor1 exactly once; a throwable ends up in VoidThread, where the caller reads it
         * through throwable() after join.
         */
        @Override
        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Called only after join, to drop the references to the shared instance and result.
         */
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L3_S1__S2_S3_Test owner;
        L1_L2__L3_S1__S2_S3_Test test;
        IIIIII_Result result;

        /**
         * Built over the same test instance and result as the other two API-check threads.
         */
        public EvbelixThread_APICheck_actor2(L1_L2__L3_S1__S2_S3_Test owner, L1_L2__L3_S1__S2_S3_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        /**
         * Runs actor2 once; it reads x3 and writes x1 on the shared instance.
         */
        @Override
        public void internalRun() {
            test.actor2(result);
        }

        /**
         * Called only after join and after the throwable check.
         */
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L3_S1__S2_S3_Test owner;
        L1_L2__L3_S1__S2_S3_Test test;
        IIIIII_Result result;

        /**
         * Built over the same test instance and result as the other two API-check threads.
         */
        public EvbelixThread_APICheck_actor3(L1_L2__L3_S1__S2_S3_Test owner, L1_L2__L3_S1__S2_S3_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        /**
         * Runs actor3 once; it writes x2 and x3 on the shared instance.
         */
        @Override
        public void internalRun() {
            test.actor3();
        }

        /**
         * Called only after join and after the throwable check.
         */
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * All three threads start before any join, so the actors can overlap on the single instance.
     * Joins go in order t1, t2, t3, and a throwable from t1 is rethrown before t2 is joined.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_L2__L3_S1__S2_S3_Test test = new L1_L2__L3_S1__S2_S3_Test();
        IIIIII_Result r = new IIIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);

        t1.start();
        t2.start();
        t3.start();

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

        // The arbiter runs only after all three joins, so it reads the final values, and that
        // single outcome is recorded once.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /* ---------------------------- Resource usage check ---------------------------- */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Each slot c pairs ss[c] with rs[c]; only the first size slots are touched.
         */
        L1_L2__L3_S1__S2_S3_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        /**
         * Each resource-check thread gets the same two arrays, so the three actors run over the
         * same state/result pairs.
         */
        public EvbelixThread_ResourceCheck_actor1(L1_L2__L3_S1__S2_S3_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the difference of two AllocProfileSupport.getAllocatedBytes readings taken
         * around the loop; runWith adds it to recs[0].
         */
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAlloc);
        }

        /**
         * Calls actor1 once per slot in index order, from 0 up to length-1; a zero length runs
         * nothing.
         */
        private void evbelix_check_actor1(L1_L2__L3_S1__S2_S3_Test[] states, IIIIII_Result[] results, int length) {
            for (int c = 0; c < length; c++) {
                states[c].actor1(results[c]);
            }
        }

        /**
         * size is not cleared, but it is not read again once the thread has run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        /**
         * Same arrays as the other resource-check threads; slot c is shared by all three actors.
         */
        L1_L2__L3_S1__S2_S3_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L3_S1__S2_S3_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Measures the allocated-bytes difference around the actor2 loop, the same way as for
         * actor1.
         */
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAlloc);
        }

        /**
         * Calls actor2 once per slot, from 0 up to length-1.
         */
        private void evbelix_check_actor2(L1_L2__L3_S1__S2_S3_Test[] states, IIIIII_Result[] results, int length) {
            for (int c = 0; c < length; c++) {
                states[c].actor2(results[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        /**
         * Same arrays as the other resource-check threads.
         */
        L1_L2__L3_S1__S2_S3_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L3_S1__S2_S3_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Measures the allocated-bytes difference around the actor3 loop, the same way as for
         * actor1.
         */
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAlloc);
        }

        /**
         * Calls actor3 once per slot; actor3 writes state only, so results is not indexed.
         */
        private void evbelix_check_actor3(L1_L2__L3_S1__S2_S3_Test[] states, IIIIII_Result[] results, int length) {
            for (int c = 0; c < length; c++) {
                states[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount; each call to runWith runs a full allocate, run and record
     * pass at a chosen count.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to recs instead of overwriting it, so the caller keeps totals across calls. recs[0]
         * gets the three thread byte deltas plus the main thread's start-to-end delta; recs[1]
         * gets the nanoseconds for the whole pass, including allocation, joins, arbitration and
         * recording.
         */
        @Override
        public void runWith(int count, long[] recs) {
            // Timing starts before allocation, so the elapsed time in recs[1] includes building
            // the arrays.
            long t1 = System.nanoTime();

            // Allocate
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // A fresh pair per slot means every actor starts from zeroed fields with no reset
            // between slots.
            L1_L2__L3_S1__S2_S3_Test[] ss = new L1_L2__L3_S1__S2_S3_Test[count];
            IIIIII_Result[] rs = new IIIIII_Result[count];
            for (int c = 0; c < count; c++) {
                L1_L2__L3_S1__S2_S3_Test stateObject = new L1_L2__L3_S1__S2_S3_Test();
                IIIIII_Result r = new IIIIII_Result();

                rs[c] = r;
                ss[c] = stateObject;
            }

            // All three threads are built before any is started, over the same ss, rs and count.
            LongThread t1_ = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2_ = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3_ = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);

            // Run
            t1_.start();
            t2_.start();
            t3_.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged; the next join still runs.
            try {
                t1_.join();
                recs[0] += t1_.result();
                t1_.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t2_.join();
                recs[0] += t2_.result();
                t2_.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t3_.join();
                recs[0] += t3_.result();
                t3_.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Record
            for (int c = 0; c < count; c++) {
                // Runs only after all three joins have returned or been interrupted, so each
                // arbiter call reads the values left by that slot's actors.
                ss[c].arbiter(rs[c]);
            }
            // Every slot is recorded once, after all arbiters have run.
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }

            long t2 = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // Taken after recording, so this delta covers the arrays, the thread objects and
            // whatever recording allocates on this thread.
            recs[0] += (endAlloc - startAlloc);
            recs[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        // The estimator records into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /* ---------------------------- Test outline start ---------------------------- */

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // Every slot holds one state and one result, shared by all three workers; for example,
        // strideSize 64 and strideCount 3 give 192 slots.
        int totalCount = config.strideSize * config.strideCount;

        L1_L2__L3_S1__S2_S3_Test[] ss = new L1_L2__L3_S1__S2_S3_Test[totalCount];
        IIIIII_Result[] rs = new IIIIII_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            L1_L2__L3_S1__S2_S3_Test stateObject = new L1_L2__L3_S1__S2_S3_Test();
            IIIIII_Result result = new IIIIII_Result();
    
            rs[c] = result;
            ss[c] = stateObject;
        }
    
        // The first WorkerSync is built with false and 3, matching the three workers started
        // below. So the first cycle never stops, and every run completes at least two stride
        // passes.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset before the workers start, so the WorkerSync objects made during the run carry
        // false until the sleep ends.
        control.stopping = false;

        // Exceptions from tryBind are swallowed, so a failed bind on this thread does not stop the
        // run.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }

        // List order fixes the thread order: index 0 runs actor1, 1 runs actor2 and 2 runs actor3.
        ArrayList<CounterThread<IIIIII_Result>> ts = new ArrayList<>(3);
    
        // Each worker gets the same ss and rs arrays and a null test.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
    
        for (CounterThread<IIIIII_Result> t : ts) {
            t.start();
        }

        // If config.time is zero or less, there is no sleep and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing, we are stopping shortly anyway
            }
        }
        // Workers do not read this directly; the worker that provisions the next WorkerSync copies
        // it in. The stop therefore takes effect at the end of the cycle after that one.
        control.stopping = true;

        // The threads are returned still running; this method does not join them.
        return ts;
    }

    /**
     * Final pass for one worker: it arbitrates and records its third of the slots without
     * resetting them. Slots [actorType*totalCount/3, (actorType+1)*totalCount/3) belong to it.
     * With totalCount 10, the ranges are [0,3), [3,6) and [6,10). The shared formula makes them
     * meet with no gap or overlap.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter,
            L1_L2__L3_S1__S2_S3_Test[] ss,
            IIIIII_Result[] rs,
            L1_L2__L3_S1__S2_S3_Test test,
            int totalCount,
            int actorType) {
        int stride_s = actorType * totalCount / 3;
        int stride_e = (actorType + 1) * totalCount / 3;
        for (int c = stride_s; c < stride_e; c++) {
            IIIIII_Result result = rs[c];
            L1_L2__L3_S1__S2_S3_Test state = ss[c];
            // The arbiter reads the values the three actors left in this slot during the last
            // stride pass.
            state.arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Per-cycle pass for one worker over the same third of the slots as the final pass. It
     * arbitrates, resets the state, records, then clears the result, so the slot starts the next
     * cycle as if newly built.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter,
            L1_L2__L3_S1__S2_S3_Test[] ss,
            IIIIII_Result[] rs,
            L1_L2__L3_S1__S2_S3_Test test,
            int totalCount,
            int actorType) {
        int stride_s = actorType * totalCount / 3;
        int stride_e = (actorType + 1) * totalCount / 3;
        for (int c = stride_s; c < stride_e; c++) {
            IIIIII_Result result = rs[c];
            L1_L2__L3_S1__S2_S3_Test state = ss[c];
            // Must come before the field resets below, or the arbiter would read zeros instead of
            // the actors' final values.
            state.arbiter(result);

            // Puts the fields back to their initial zeros so the next cycle's actors start from
            // the same state as a new instance.
            state.x1 = 0;
            state.x2 = 0;
            state.x3 = 0;

            // Recording comes before the clear below, so the recorded outcome is the one the
            // actors and arbiter just produced.
            counter.record(result, 1);
            // Cleared so the next cycle's outcome starts from zero in every slot.
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
            result.r6 = 0;
        }
    }

    /*
     ============================== THREAD ACTOR1 ==============================
     */

    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        /**
         * Shared with the other two workers; slot c of both arrays is used by all three actors in
         * the same stride.
         */
        L1_L2__L3_S1__S2_S3_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L3_S1__S2_S3_Test test;
    
        /**
         * test is always null in internalRun, as is the test argument this worker passes on to the
         * consume methods.
         */
        public EvbelixThread_actor1(L1_L2__L3_S1__S2_S3_Test[] ss, IIIIII_Result[] rs, L1_L2__L3_S1__S2_S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        /**
         * Repeats cycles until a cycle's WorkerSync reports stopping. It returns a counter holding
         * only the outcomes of slots [0, totalCount/3), summed over all cycles.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
        
            Counter<IIIIII_Result> counter = new Counter<>();
        
            // Each worker binds to its own entry: actor1 uses index 0, actor2 index 1 and actor3
            // index 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
        
            while (true) {
                // Re-read volatile to local to optimize frequent checks
                WorkerSync sync = workerSync;
            
                // The value passed grows by 3 per stride, one per worker; with strideCount 3 the
                // waits are on 3, 6 and 9. Every worker uses the same sequence on the same sync
                // object.
                int checkpoint = 0;
                for (int base = 0; base < totalCount; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
            
                // Checkpoint: STRIDE_FINISHED
                if (sync.stopping) {
                    // stopping is read from this cycle's sync object, which all three workers
                    // share, so they all take this branch together and each consumes its own
                    // third.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 0);
                    break;
                }
            
                // Consume and reinit
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, 0);
            
                // Checkpoint: CYCLE_FINISHED
                if (sync.tryStartUpdate()) {
                    // We are the master for this cycle: provision the new sync object first
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls this on the old sync object, including the worker that won
                // tryStartUpdate, and only after it has written the new workerSync.
                sync.postUpdate();
            }
        
            // The counter is built inside this thread, and only this thread adds to it.
            return counter;
        }
    
        /**
         * Runs actor1 on the slots [base, limit) in order; the arrays are copied into locals
         * before the loop.
         */
        private void evbelix_stride_actor1(int base, int limit) {
            // Local caching
            L1_L2__L3_S1__S2_S3_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
        
            for (int c = base; c < limit; c++) {
                L1_L2__L3_S1__S2_S3_Test state = ss[c];
                IIIIII_Result result = rs[c];
                final int result_trap = result.evbelix_trap;
                state.actor1(result);
            }
        }

        /**
         * Drops the array references once the worker is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /*
     ============================== THREAD ACTOR2 ==============================
     */

    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        /**
         * Same shared arrays as the other two workers.
         */
        L1_L2__L3_S1__S2_S3_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L3_S1__S2_S3_Test test;
    
        public EvbelixThread_actor2(L1_L2__L3_S1__S2_S3_Test[] ss, IIIIII_Result[] rs, L1_L2__L3_S1__S2_S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        /**
         * Same cycle as actor1's, but this worker binds to affinity index 1. It consumes slots
         * [totalCount/3, 2*totalCount/3).
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
        
            Counter<IIIIII_Result> counter = new Counter<>();
        
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
        
            while (true) {
                // Re-read volatile to local to optimize frequent checks
                WorkerSync sync = workerSync;
            
                int checkpoint = 0;
                // Each stride ends at a checkpoint 3 higher than the last, the same sequence the
                // other workers use.
                for (int base = 0; base < totalCount; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
            
                // Checkpoint: STRIDE_FINISHED
                if (sync.stopping) {
                    // actorType 1 picks the middle third of the slots for the final arbitrate and
                    // record.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 1);
                    break;
                }
            
                // Consume and reinit
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, 1);
            
                // Checkpoint: CYCLE_FINISHED
                if (sync.tryStartUpdate()) {
                    // We are the master for this cycle: provision the new sync object first
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Called after the new workerSync has been written, whether or not this worker
                // provisioned it.
                sync.postUpdate();
            }
        
            return counter;
        }
    
        /**
         * Runs actor2 on the slots [base, limit) in order; actor2 writes r1 into the slot's
         * result.
         */
        private void evbelix_stride_actor2(int base, int limit) {
            // Local caching
            L1_L2__L3_S1__S2_S3_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
        
            for (int c = base; c < limit; c++) {
                L1_L2__L3_S1__S2_S3_Test state = ss[c];
                IIIIII_Result result = rs[c];
                final int result_trap = result.evbelix_trap;
                state.actor2(result);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /*
     ============================== THREAD ACTOR3 ==============================
     */

    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        /**
         * Same shared arrays as the other two workers.
         */
        L1_L2__L3_S1__S2_S3_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L3_S1__S2_S3_Test test;
    
        public EvbelixThread_actor3(L1_L2__L3_S1__S2_S3_Test[] ss, IIIIII_Result[] rs, L1_L2__L3_S1__S2_S3_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
    
        /**
         * Same cycle as actor1's, but this worker binds to affinity index 2. It consumes slots
         * [2*totalCount/3, totalCount), which also takes any remainder of totalCount/3.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
        
            Counter<IIIIII_Result> counter = new Counter<>();
        
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
        
            while (true) {
                // Re-read volatile to local to optimize frequent checks
                WorkerSync sync = workerSync;
            
                int checkpoint = 0;
                // Each stride ends at a checkpoint 3 higher than the last, the same sequence the
                // other workers use.
                for (int base = 0; base < totalCount; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
            
                // Checkpoint: STRIDE_FINISHED
                if (sync.stopping) {
                    // actorType 2 picks the last third, which runs up to totalCount itself.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 2);
                    break;
                }
            
                // Consume and reinit
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, 2);
            
                // Checkpoint: CYCLE_FINISHED
                if (sync.tryStartUpdate()) {
                    // We are the master for this cycle: provision the new sync object first
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Called after the new workerSync has been written, whether or not this worker
                // provisioned it.
                sync.postUpdate();
            }
        
            return counter;
        }
    
        /**
         * Runs actor3 on the slots [base, limit) in order; actor3 takes no result, so only ss is
         * indexed.
         */
        private void evbelix_stride_actor3(int base, int limit) {
            // Local caching
            L1_L2__L3_S1__S2_S3_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
        
            for (int c = base; c < limit; c++) {
                L1_L2__L3_S1__S2_S3_Test state = ss[c];
                state.actor3();
            }
        }

        /**
         * Drops the array references once the worker is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
