/*
 * Runs a four-thread stress test over arrays of L1_S2__L2_S1__S1__S2_Test objects paired with
 * IIII_Result objects, tallying each outcome in Counter instances. sanityCheck first runs each
 * actor once on one shared object and rethrows any failure, then gives config a ResourceEstimator
 * that times a batch and measures its allocation. internalRun builds strideSize * strideCount
 * state/result pairs, starts four CounterThread workers and sets control.stopping after
 * config.time milliseconds. Each worker walks all strides in rounds gated by a shared volatile
 * WorkerSync, then judges and records its own quarter of the arrays through arbiter, resetting
 * them between rounds until a round's sync carries the stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S2__L2_S1__S1__S2_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.IIII_Result> {

    /**
     * Current round's barrier. Every worker reads it once at the top of each round, and the worker
     * whose tryStartUpdate succeeds replaces it. Being volatile, the replacement is seen by the
     * other workers on their next read.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check. An exception from the API check stops the
     * method before any resource estimation takes place.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the single shared test object. owner is always passed as null by
     * evbelix_sanityCheck_API, and purge drops all three references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S1__S2_Test owner;
        L1_S2__L2_S1__S1__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S1__S2_Test owner, L1_S2__L2_S1__S1__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S1__S2_Test owner;
        L1_S2__L2_S1__S1__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S1__S2_Test owner, L1_S2__L2_S1__S1__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Calls actor3, which takes no result argument. The result field is held only so that purge
     * can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S1__S2_Test owner;
        L1_S2__L2_S1__S1__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S1__S2_Test owner, L1_S2__L2_S1__S1__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Calls actor4 without a result argument, mirroring the actor3 check thread.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S1__S2_Test owner;
        L1_S2__L2_S1__S1__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_S2__L2_S1__S1__S2_Test owner, L1_S2__L2_S1__S1__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * All four threads share one test object and one result, so the four actors race on them
     * exactly once. The arbiter then fills in the final outcome, which is counted a single time.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__L2_S1__S1__S2_Test test = new L1_S2__L2_S1__S1__S2_Test();
        IIII_Result result = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All threads are started before any join, so the actors can overlap instead of running
        // one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in actor order. The first throwable found is rethrown at once, before the
        // later threads are joined or purged.
        t1.join();
        if (t1.throwable() != null) {            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins have returned, so it sees every actor's writes.
        test.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays. internalRun returns the change
     * in AllocProfileSupport.getAllocatedBytes across that loop, and TestResourceEstimator adds
     * this figure to vals[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

    /**
     * Index i pairs ss[i] with rs[i]. Both arrays must hold at least size entries, or an
     * ArrayIndexOutOfBoundsException ends the thread.
     */
    private void evbelix_check_actor1(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            L1_S2__L2_S1__S1__S2_Test s = ss[i];
            IIII_Result r = rs[i];
            s.actor1(r);
        }
    }

        /**
         * Only the array references are cleared. size is a primitive and stays as it is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but each element gets actor2(r).
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

    private void evbelix_check_actor2(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            L1_S2__L2_S1__S1__S2_Test s = ss[i];
            IIII_Result r = rs[i];
            s.actor2(r);
        }
    }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same allocation measurement. actor3 takes no result, so rs is carried only so that purge can
     * clear it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

    /**
     * Only the state objects are touched here. The matching results are filled in later by arbiter
     * in runWith.
     */
    private void evbelix_check_actor3(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            L1_S2__L2_S1__S1__S2_Test s = ss[i];
            s.actor3();
        }
    }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirrors the actor3 resource thread, calling actor4 on each state object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

    private void evbelix_check_actor4(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            L1_S2__L2_S1__S1__S2_Test s = ss[i];
            s.actor4();
        }
    }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one full batch of size iterations. vals[0] accumulates bytes, counting the
     * per-thread allocation deltas plus this thread's delta across the whole batch. vals[1]
     * accumulates elapsed nanoseconds. Every outcome in the batch is also recorded into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] vals) {
            // The start readings are taken before the arrays are built, so array and object
            // allocation fall inside both the time and byte totals.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
              // A fresh pair of arrays is built for each call. A size of zero gives empty arrays,
              // and each loop below then does nothing.
              L1_S2__L2_S1__S1__S2_Test[] ss = new L1_S2__L2_S1__S1__S2_Test[size];
              IIII_Result[] rs = new IIII_Result[size];
              for (int c = 0; c < size; c++) {
                  L1_S2__L2_S1__S1__S2_Test s = new L1_S2__L2_S1__S1__S2_Test();
              
                  IIII_Result r = new IIII_Result();
              
                  ss[c] = s;
                  rs[c] = r;
              }
            // Each thread receives the same arrays, so each actor walks every index in parallel
            // with the others.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's allocation figure is not added and it is not
            // purged. The remaining joins still run.
            try {
                t1.join();
                vals[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                t2.join();
                vals[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                t3.join();
                vals[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                t4.join();
                vals[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            // arbiter runs only after all four threads have been joined or skipped, once per
            // index.
            for (int c = 0; c < size; c++) {
                L1_S2__L2_S1__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }
            // Every index is recorded with a count of 1. For example, size 100 adds 100 to the
            // counter's total.
            for (int c = 0; c < size; c++) {
                IIII_Result r = rs[c];
                counter.record(r, 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // This adds the whole-batch allocation seen by the calling thread on top of the
            // per-thread figures already summed into vals[0].
            vals[0] += (endMem - startMem);
            vals[1] += (endTime - startTime);
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount, which may call runWith. Any outcomes it
     * produces are recorded in the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the workers and returns them without joining. The threads are still running, or
     * finishing their last round, when the list is handed back.
     */
    @Override
    public java.util.ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The array length is strideSize * strideCount. For example, strideSize 50 and strideCount
        // 4 give 200 pairs, walked in 4 strides of 50.
        L1_S2__L2_S1__S1__S2_Test[] ss = new L1_S2__L2_S1__S1__S2_Test[config.strideSize * config.strideCount];
         IIII_Result[] rs = new IIII_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new L1_S2__L2_S1__S1__S2_Test();
        
            rs[c] = new IIII_Result();
        }

        // The 4 given here matches the four workers below and the step by which each worker raises
        // its checkpoint.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // This is reset before any worker starts, so the first WorkerSync and the following rounds
        // begin in the running state.
        control.stopping = false;

        L1_S2__L2_S1__S1__S2_Test s = null;
        // A failure to bind is swallowed, so the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Nothing;
            }
        }

        // s is still null here, so every worker is built with a null s field.
        java.util.ArrayList<CounterThread<IIII_Result>> list = new java.util.ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, s));
        list.add(new EvbelixThread_actor2(ss, rs, s));
        list.add(new EvbelixThread_actor3(ss, rs, s));
        list.add(new EvbelixThread_actor4(ss, rs, s));
        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }
        // A time of zero or less skips the sleep. stopping is then set at once, and the workers
        // still finish the round in progress.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing
            }
        }
        // Workers never read this flag directly. It takes effect only when the next WorkerSync is
        // built with it, so the round after that is the last one.
        control.stopping = true;
        return list;
    }

    /**
     * Final pass for one worker. It judges and records its quarter of the arrays without resetting
     * them. base is the worker index from 0 to 3.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s, int size, int base) {
        // Integer division splits size into four contiguous ranges that cover every index once.
        // For size 10: base 0 gives 0..2, base 1 gives 2..5, base 2 gives 5..7 and base 3 gives
        // 7..10.
        int from = base * size / 4;
        int to = (base + 1) * size / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After each index is judged and
     * recorded, its state and result fields are zeroed so the arrays can be reused for the next
     * round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s, int size, int base) {
        int from = base * size / 4;
        int to = (base + 1) * size / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
             L1_S2__L2_S1__S1__S2_Test _s = ss[c];
             _s.arbiter(r);
                 // The reset follows arbiter, so arbiter still sees this round's x1 and x2.
                 _s.x1 = 0;
                 _s.x2 = 0;
            // Recording happens before r1..r4 are cleared. Swapping these steps would count zeros
            // in place of the observed values.
            counter.record(r, 1);
              r.r1 = 0;
              r.r2 = 0;
              r.r3 = 0;
              r.r4 = 0;
        }
    }
    /**
     * As an inner class, each worker reads config, control and workerSync from the enclosing
     * runner. internalRun returns this worker's own Counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor1(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
    public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
    }

    

    /**
     * Each round runs actor1 over all strides and then consumes quarter 0. The loop repeats until
     * the round's WorkerSync has stopping set.
     */
    private Counter<IIII_Result> evbelix_iteration_actor1() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<IIII_Result> counter = new Counter<>();
        // Index 0 of localAffinityMap is this worker's slot. Workers 2 to 4 use indices 1 to 3.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        for (;;) {
            // The field is read once per round, so every checkpoint in this round waits on the
            // same object even if another worker replaces the field.
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            // With totalSize 200 and strideSize 50, the strides start at 0, 50, 100 and 150. The
            // checkpoint values awaited are then 4, 8, 12 and 16.
            for (int base = 0; base < totalSize; base += strideSize) {
                evbelix_stride_actor1(base, base + strideSize);
                // The target rises by the worker count each stride, matching the 4 given to
                // WorkerSync.
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            // The stopping state is taken from the sync used in this round, not from
            // control.stopping directly.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                break;
            }

            // This reset happens before the next sync is set up, so the arrays are clean before
            // any worker begins the next round.
            evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
            
            // Only when tryStartUpdate returns true does this worker publish a new WorkerSync,
            // which copies the current control.stopping value.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // postUpdate is called on the old sync by every worker, whether or not it published
            // the replacement.
            sync.postUpdate();
        }

        return counter;
    }

    /**
     * The fields are copied into locals once, so the loop indexes local arrays instead of
     * re-reading ss and rs on each pass.
     */
    private void evbelix_stride_actor1(int from, int to) {
        L1_S2__L2_S1__S1__S2_Test[] sLocal = ss;
        IIII_Result[] rLocal = rs;
        for (int c = from; c < to; c++) {
            L1_S2__L2_S1__S1__S2_Test s = sLocal[c];
            IIII_Result r = rLocal[c];
            int trap = r.evbelix_trap;
            s.actor1(r);
        }
    }    

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as worker 1, but it calls actor2, binds to localAffinityMap[1] and
     * consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor2(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
    public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
    }

    

    /**
     * Processes strides with actor2, then judges and records indices base 1 of the quarter split.
     */
    private Counter<IIII_Result> evbelix_iteration_actor2() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<IIII_Result> counter = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        for (;;) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            for (int base = 0; base < totalSize; base += strideSize) {
                evbelix_stride_actor2(base, base + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                break;
            }

            evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
            
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }

        return counter;
    }

    private void evbelix_stride_actor2(int from, int to) {
        L1_S2__L2_S1__S1__S2_Test[] sLocal = ss;
        IIII_Result[] rLocal = rs;
        for (int c = from; c < to; c++) {
            L1_S2__L2_S1__S1__S2_Test s = sLocal[c];
            IIII_Result r = rLocal[c];
            int trap = r.evbelix_trap;
            s.actor2(r);
        }
    }    

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as worker 1, but it calls actor3 without a result, uses
     * localAffinityMap[2] and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor3(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
    public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
    }

    

    /**
     * All strides are processed with actor3, and the results for quarter 2 are then recorded by
     * this thread.
     */
    private Counter<IIII_Result> evbelix_iteration_actor3() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<IIII_Result> counter = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }

        for (;;) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            for (int base = 0; base < totalSize; base += strideSize) {
                evbelix_stride_actor3(base, base + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                break;
            }

            evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
            
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }

        return counter;
    }

    /**
     * The result array is copied into a local but never indexed here, since actor3 takes no
     * result.
     */
    private void evbelix_stride_actor3(int from, int to) {
        L1_S2__L2_S1__S1__S2_Test[] sLocal = ss;
        IIII_Result[] rLocal = rs;
        for (int c = from; c < to; c++) {
            L1_S2__L2_S1__S1__S2_Test s = sLocal[c];
            s.actor3();
        }
    }    

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as worker 1, but it calls actor4, uses localAffinityMap[3] and consumes
     * the last quarter, which runs up to size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor4(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
    public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
    }

    

    /**
     * Because the quarter for base 3 ends at exactly size, this worker handles any remainder left
     * by the integer division.
     */
    private Counter<IIII_Result> evbelix_iteration_actor4() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<IIII_Result> counter = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }

        for (;;) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            for (int base = 0; base < totalSize; base += strideSize) {
                evbelix_stride_actor4(base, base + strideSize);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                break;
            }

            evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
            
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }

        return counter;
    }

    /**
     * Only the state objects are touched. Their results are filled in by arbiter in the consume
     * step.
     */
    private void evbelix_stride_actor4(int from, int to) {
        L1_S2__L2_S1__S1__S2_Test[] sLocal = ss;
        IIII_Result[] rLocal = rs;
        for (int c = from; c < to; c++) {
            L1_S2__L2_S1__S1__S2_Test s = sLocal[c];
            s.actor4();
        }
    }    

        /**
         * Clears every reference the worker holds, including s, which internalRun always sets to
         * null in any case.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
