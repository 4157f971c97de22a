/*
 * Runs a four-actor concurrency test whose actor methods are called on arrays of
 * L1_L1_L1__S1__S1__S1_Test instances, with an arbiter turning each instance's state into an
 * IIII_Result. sanityCheck first runs all four actors once on a single instance, then hands a
 * TestResourceEstimator to config.adjustStrideCount, which runs the actors over arrays of a given
 * size and reports allocated bytes and elapsed nanoseconds. internalRun allocates strideSize *
 * strideCount instance and result pairs shared by four worker threads and starts them. It lets
 * them run for config.time milliseconds, then raises control.stopping. Each worker repeats rounds
 * over every stride, meeting the others at WorkerSync checkpoints, then consumes and resets its
 * own quarter of the slots. The shared volatile workerSync is swapped for a fresh instance between
 * rounds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class L1_L1_L1__S1__S1__S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
 /**
  * Shared round coordinator; each worker reads it once at the top of a round, and between rounds
  * one worker replaces it, so volatile makes the new instance visible to the other three.
  */
 volatile WorkerSync workerSync;

    public L1_L1_L1__S1__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a failure in any actor or the arbiter on
     * one instance is thrown before any sizing run starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Single-shot thread for the API check; evbelix_sanityCheck_API always passes null for t, and
     * only this actor hands the shared result r to its actor method.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L1_L1__S1__S1__S1_Test t, L1_L1_L1__S1__S1__S1_Test s, IIII_Result r) {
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
         * Clears the references after the thread is joined so the test instance and result are no
         * longer reachable through this thread object.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Calls actor2 on the shared instance without a result; r is held only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L1_L1__S1__S1__S1_Test t, L1_L1_L1__S1__S1__S1_Test s, IIII_Result r) {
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
     * Same shape as the actor2 thread, calling actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L1_L1__S1__S1__S1_Test t, L1_L1_L1__S1__S1__S1_Test s, IIII_Result r) {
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
     * Same shape as the actor2 thread, calling actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L1_L1__S1__S1__S1_Test t, L1_L1_L1__S1__S1__S1_Test s, IIII_Result r) {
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
  * Runs all four actors once, concurrently, on one fresh instance and records the single
  * arbitrated outcome into counter with a count of 1.
  */
 private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        L1_L1_L1__S1__S1__S1_Test test = new L1_L1_L1__S1__S1__S1_Test();
        IIII_Result result = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads are started before any join so the actor calls can overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
           // Threads are joined in actor order; if one recorded a throwable it is rethrown at
           // once, so the threads after it are neither checked nor purged.
           t1.join();
            if (t1.throwable() != null) { throw t1.throwable(); }
            t1.purge();
           t2.join();
            if (t2.throwable() != null) { throw t2.throwable(); }
            t2.purge();
           t3.join();
            if (t3.throwable() != null) { throw t3.throwable(); }
            t3.purge();
           t4.join();
            if (t4.throwable() != null) { throw t4.throwable(); }
            t4.purge();
            // The arbiter runs only after all four joins, so it reads the instance once every
            // actor call has finished.
            test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Sizing thread for actor1: internalRun returns the change in
     * AllocProfileSupport.getAllocatedBytes() across the loop over the first size slots.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long result_base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - result_base;
        }

        /**
         * Walks indices 0 to size - 1, so ss and rs must each hold at least size entries; only
         * actor1 receives a result slot.
         */
        private void evbelix_check_actor1(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            L1_L1_L1__S1__S1__S1_Test t;
            for (int i = 0; i < size; i++) {
                t = ss[i];
                t.actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor1 sizing thread but calls actor2, which takes no result, so rs is carried
     * only to be cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long result_base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - result_base;
        }

        private void evbelix_check_actor2(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            L1_L1_L1__S1__S1__S1_Test t;
            for (int i = 0; i < size; i++) {
                t = ss[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor2 sizing thread, calling actor3 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long result_base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - result_base;
        }

        private void evbelix_check_actor3(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            L1_L1_L1__S1__S1__S1_Test t;
            for (int i = 0; i < size; i++) {
                t = ss[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor2 sizing thread, calling actor4 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long result_base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - result_base;
        }

        private void evbelix_check_actor4(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            L1_L1_L1__S1__S1__S1_Test t;
            for (int i = 0; i < size; i++) {
                t = ss[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call runs one full pass at the
     * requested size and records every outcome into the counter given to the constructor.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to results rather than overwriting: results[0] gains bytes allocated and results[1]
         * gains elapsed nanoseconds, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] results) {
            long time_base = System.nanoTime();
            long result_base = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // The arrays and pairs are allocated after result_base and time_base are taken, so
            // their cost is inside both measured windows.
            L1_L1_L1__S1__S1__S1_Test[] ss = new L1_L1_L1__S1__S1__S1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int s = 0; s < size; s++) {
                L1_L1_L1__S1__S1__S1_Test inst = new L1_L1_L1__S1__S1__S1_Test();
                IIII_Result r = new IIII_Result();
                ss[s] = inst;
                rs[s] = r;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An InterruptedException during a join is swallowed; that thread's byte count is then
            // not added and the thread is not purged.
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
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }

            // Consume the values using the Arbiter thread.
            for (int sC = 0; sC < size; sC++) {
                ss[sC].arbiter(rs[sC]);
            }
            // Recording happens in a second pass, only after every slot has been arbitrated.
            for (int sC = 0; sC < size; sC++) {
                counter.record(rs[sC], 1);
            }

            // results[0] gets the whole-window allocation delta on top of the per-thread deltas
            // already added above; results[1] gets the whole window from before allocation to
            // after recording.
            long time_tot = System.nanoTime();
            long result_tot = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            results[0] += result_tot - result_base;
            results[1] += time_tot - time_base;
        }
    }

    /**
     * Delegates sizing to config.adjustStrideCount, which drives the estimator; any outcomes it
     * produces land in the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
 /**
  * Sets up the shared arrays and the first WorkerSync, starts four workers, waits config.time
  * milliseconds, raises control.stopping and returns the started threads.
  */
 @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
        // Total slots across all strides; for example strideSize 3 and strideCount 2 give 6 slots,
        // walked as strides [0,3) and [3,6).
        int stride_count = config.strideSize * config.strideCount;
        L1_L1_L1__S1__S1__S1_Test[] ss = new L1_L1_L1__S1__S1__S1_Test[stride_count];
        IIII_Result[] rs = new IIII_Result[stride_count];
        for (int s  = 0; s < stride_count; s++) {
            L1_L1_L1__S1__S1__S1_Test inst = new L1_L1_L1__S1__S1__S1_Test();
            IIII_Result r = new IIII_Result();
            ss[s] = inst;
            rs[s] = r;
        }
              // Must be assigned before the workers start, because each worker reads workerSync at
              // the top of its first round; stopping false ensures at least one full round.
              workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so any WorkerSync built during early rounds carries
        // stopping false.
        control.stopping = false;
        // A failure to bind the current thread is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // continue
            }
        }
        // Worker order matches actorId 0 to 3, which selects each worker's affinity map entry and
        // its quarter of the slots; the test argument is null for all four.
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // Create the workers
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
 
        // Start the workers
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // Wait before the run is over
        if (config.time > 0) {
            // An interrupt only ends the wait early; with config.time of 0 or less, stopping is
            // raised right after the workers start.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // Workers do not read this flag directly; it reaches them only through the stopping value
        // of the next WorkerSync built by tryStartUpdate, so at least one more full round runs
        // after this.
        control.stopping = true;

        // Returns while the workers may still be running; each worker's counts come back as the
        // return value of its own internalRun.
        return threads;
    }

    /**
     * Same quarter split as evbelix_consume_reinit, but nothing is reset because no further round
     * reads these slots.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter,  L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs,  L1_L1_L1__S1__S1__S1_Test arbiter, int stride_count, int actorId) {
        int start = actorId * stride_count / 4;
        int end = (actorId + 1) * stride_count / 4;
        IIII_Result result;
        // Each slot is arbitrated and then recorded once with count 1.
        for (int s = start; s < end; s++) {
            result = rs[s];
            ss[s].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Arbitrates, records and then resets this actor's quarter of the slots so the next round
     * starts from zeroed x1 and zeroed r1 to r4.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter,  L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs,  L1_L1_L1__S1__S1__S1_Test arbiter, int stride_count, int actorId) {
        // Quarter bounds by integer division; with stride_count 10, actorIds 0 to 3 get [0,2),
        // [2,5), [5,7) and [7,10), so the four ranges meet without gaps and the last ends at
        // stride_count.
        int start = actorId * stride_count / 4;
        int end = (actorId + 1) * stride_count / 4;
        IIII_Result result;
        L1_L1_L1__S1__S1__S1_Test t;
        for (int s = start; s < end; s++) {
            result = rs[s];
            t = ss[s];
            t.arbiter(result);
            // x1 is zeroed after the arbiter reads the instance, and the result fields are zeroed
            // only after counter.record, so the recorded outcome is the one the arbiter produced.
            t.x1 = 0;
            counter.record(result, 1);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
        }
    }

/**
 * Worker for actorId 0; the only worker that passes a result slot to its actor method.
 */
public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_L1_L1__S1__S1__S1_Test[] ss;
     IIII_Result[] rs;
     L1_L1_L1__S1__S1__S1_Test test;
 
    public EvbelixThread_actor1(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1_L1__S1__S1__S1_Test test) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    } 

    @Override
    public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {

        // Recomputed from config here rather than passed in, so it must agree with the array
        // length chosen in internalRun.
        int stride_count = config.strideSize * config.strideCount;
        int stride_size = config.strideSize;

        org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();

        if (config.localAffinity) {
            // Each worker binds to its own entry in localAffinityMap, indexed by its actorId.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // Read once per round so the checkpoints, the stopping check and the update in this
            // round all use the same WorkerSync even if another worker publishes a new one.
            WorkerSync sync = workerSync;

            int progress = 0;
            // Walks every stride of the shared arrays; progress grows by 4 after each stride, for
            // example 4 then 8 for two strides, and is passed to awaitCheckpoint before the next
            // stride.
            for (int strideStart = 0; strideStart < stride_count; strideStart += stride_size) {
                evbelix_stride_actor1(strideStart, strideStart + stride_size);
                progress += 4;
                sync.awaitCheckpoint(progress);
            }
            // stopping comes from the round's WorkerSync, which took control.stopping when it was
            // built during the previous update.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, stride_count, 0);
                return counter;
            }
            // Consumes and resets slots 0 to stride_count/4 of this round before the next round
            // reuses them.
            evbelix_consume_reinit(counter, ss, rs, null, stride_count, 0);
            // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
            // copying the current control.stopping; postUpdate is called by every worker either
            // way.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        
    }

    /**
     * Copies the fields into locals once, then calls actor1 on each slot in [s, e) with that
     * slot's result.
     */
    private void evbelix_stride_actor1(int s, int e) {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test[] ss_lc = ss;
        IIII_Result[] rs_lc = rs;
        IIII_Result r;
        for (int i = s; i < e; i++) {
            t = ss_lc[i];
            r = rs_lc[i];
            int trapped = r.evbelix_trap;
 
            t.actor1(r);
        }
    }
    /**
     * Clears the shared arrays once the worker is done with them.
     */
    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.test = null;
    }
}
/**
 * Worker for actorId 1; same round structure as the actor1 worker, calling actor2 without a
 * result.
 */
public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_L1_L1__S1__S1__S1_Test[] ss;
     IIII_Result[] rs;
     L1_L1_L1__S1__S1__S1_Test test;
 
    public EvbelixThread_actor2(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1_L1__S1__S1__S1_Test test) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    } 

    @Override
    public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {

        int stride_count = config.strideSize * config.strideCount;
        int stride_size = config.strideSize;

        org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();

        // Binds to localAffinityMap[1], this worker's entry.
        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            WorkerSync sync = workerSync;

            int progress = 0;
            for (int strideStart = 0; strideStart < stride_count; strideStart += stride_size) {
                evbelix_stride_actor2(strideStart, strideStart + stride_size);
                progress += 4;
                sync.awaitCheckpoint(progress);
            }
            // Consumes the second quarter of the slots, actorId 1, and returns the counter without
            // resetting.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, stride_count, 1);
                return counter;
            }
            evbelix_consume_reinit(counter, ss, rs, null, stride_count, 1);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        
    }

    private void evbelix_stride_actor2(int s, int e) {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test[] ss_lc = ss;
        IIII_Result[] rs_lc = rs;
        for (int i = s; i < e; i++) {
            t = ss_lc[i];
            t.actor2();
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
 * Worker for actorId 2; same round structure, calling actor3 without a result.
 */
public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_L1_L1__S1__S1__S1_Test[] ss;
     IIII_Result[] rs;
     L1_L1_L1__S1__S1__S1_Test test;
 
    public EvbelixThread_actor3(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1_L1__S1__S1__S1_Test test) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    } 

    @Override
    public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {

        int stride_count = config.strideSize * config.strideCount;
        int stride_size = config.strideSize;

        org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();

        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
        }
        while (true) {
            WorkerSync sync = workerSync;

            int progress = 0;
            for (int strideStart = 0; strideStart < stride_count; strideStart += stride_size) {
                evbelix_stride_actor3(strideStart, strideStart + stride_size);
                progress += 4;
                sync.awaitCheckpoint(progress);
            }
            if (sync.stopping) {
                // Consumes the third quarter of the slots, actorId 2, on the final round.
                evbelix_ni_consume_final(counter, ss, rs, null, stride_count, 2);
                return counter;
            }
            evbelix_consume_reinit(counter, ss, rs, null, stride_count, 2);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        
    }

    /**
     * Calls actor3 on each instance in [s, e); the result array is not touched here.
     */
    private void evbelix_stride_actor3(int s, int e) {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test[] ss_lc = ss;
        IIII_Result[] rs_lc = rs;
        for (int i = s; i < e; i++) {
            t = ss_lc[i];
            t.actor3();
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
 * Worker for actorId 3; same round structure, calling actor4 without a result.
 */
public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_L1_L1__S1__S1__S1_Test[] ss;
     IIII_Result[] rs;
     L1_L1_L1__S1__S1__S1_Test test;
 
    public EvbelixThread_actor4(L1_L1_L1__S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1_L1__S1__S1__S1_Test test) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    } 

    @Override
    public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {

        int stride_count = config.strideSize * config.strideCount;
        int stride_size = config.strideSize;

        org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();

        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
        }
        while (true) {
            WorkerSync sync = workerSync;

            int progress = 0;
            for (int strideStart = 0; strideStart < stride_count; strideStart += stride_size) {
                evbelix_stride_actor4(strideStart, strideStart + stride_size);
                progress += 4;
                sync.awaitCheckpoint(progress);
            }
            if (sync.stopping) {
                // Consumes the last quarter of the slots, actorId 3, whose end is exactly
                // stride_count.
                evbelix_ni_consume_final(counter, ss, rs, null, stride_count, 3);
                return counter;
            }
            evbelix_consume_reinit(counter, ss, rs, null, stride_count, 3);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        
    }

    /**
     * Calls actor4 on each instance in [s, e); the result array is not touched here.
     */
    private void evbelix_stride_actor4(int s, int e) {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test[] ss_lc = ss;
        IIII_Result[] rs_lc = rs;
        for (int i = s; i < e; i++) {
            t = ss_lc[i];
            t.actor4();
        }
    }
    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.test = null;
    }
}
}
