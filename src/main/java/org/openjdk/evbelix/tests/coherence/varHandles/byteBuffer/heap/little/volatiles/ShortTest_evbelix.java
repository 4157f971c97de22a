/*
 * Runs a two-thread stress test in which one thread calls actor1 and another calls actor2 on the
 * same ShortTest instances, tallying each SS_Result outcome in a Counter. sanityCheck first runs
 * both actors once on a single instance so that a throwing actor surfaces early. It then lets the
 * config size the workload through an estimator that measures allocation and time. internalRun
 * fills arrays of strideSize*strideCount pairs and starts one worker per actor, then sleeps and
 * raises the stop flag. Each worker walks every stride and meets the other at a checkpoint after
 * each one through the shared WorkerSync, then records its half of the results and either returns
 * or resets that half for another round.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.heap.little.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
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

public final class ShortTest_evbelix extends Runner<SS_Result> {

    /**
     * Shared by both workers and replaced once per round; each worker re-reads it at the top of
     * its loop, and volatile makes the replacement written by one thread visible to the other.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance s; the caller passes t as null and r is never read
     * here, so both are only cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t1, ShortTest s1, SS_Result r1) {
            super("EvbelixThread_APICheck_actor1");
            t = t1;
            s = s1;
            r = r1;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t1, ShortTest s1, SS_Result r1) {
            super("EvbelixThread_APICheck_actor2");
            t = t1;
            s = s1;
            r = r1;
        }

        @Override
        public void internalRun() {
            // Only actor2 is handed the result record, so in the API check r is filled through
            // this call.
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
     * Each actor runs on its own thread against one fresh instance. Joins happen in order and any
     * throwable a thread captured is rethrown, so the single result is recorded only when both
     * actors finished without error.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        ShortTest t = new ShortTest();
        SS_Result r = new SS_Result();

        VoidThread a_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread a_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        a_actor1.start();
        a_actor2.start();
        a_actor1.join();
        if (a_actor1.throwable() != null) throw a_actor1.throwable();
        a_actor1.purge();
        a_actor2.join();
        if (a_actor2.throwable() != null) throw a_actor2.throwable();
        a_actor2.purge();
        counter.record(r, 1);
    }

    /**
     * Returns, as the thread's long result, the difference of two allocation readings taken around
     * calls to actor1 on the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss1, SS_Result[] rs1, int size1) {
            super("EvbelixThread_ResourceCheck_actor1");
            ss = ss1;
            rs = rs1;
            size = size1;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
             return AllocProfileSupport.getAllocatedBytes() - t;
        }
        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ShortTest t = ss[c];
                t.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 check but passes each instance its matching result record rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss1, SS_Result[] rs1, int size1) {
            super("EvbelixThread_ResourceCheck_actor2");
            ss = ss1;
            rs = rs1;
            size = size1;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
             return AllocProfileSupport.getAllocatedBytes() - t;
        }
        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ShortTest t = ss[c];
                SS_Result r = rs[c];
        
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Called by config.adjustStrideCount with trial sizes. tally[0] gains both actors' allocation
     * results plus the allocation measured around the whole call, and tally[1] gains the elapsed
     * nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<SS_Result> counter;

        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] tally) {
            long ct = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();
            ShortTest[] ss = new ShortTest[size];
            SS_Result[] rs = new SS_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest t = new ShortTest();
                SS_Result r = new SS_Result();
                ss[c] = t;
                rs[c] = r;
            }
            LongThread a_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            a_actor1.start();
            a_actor2.start();
            // An interrupted join skips adding that actor's result and its purge, but the second
            // actor is still joined and every result is still recorded.
            try {
                a_actor1.join();
                tally[0] += a_actor1.result();
                a_actor1.purge();
            } catch (InterruptedException ex) {
                // this is fine
            }
            try {
                a_actor2.join();
                tally[0] += a_actor2.result();
                a_actor2.purge();
            } catch (InterruptedException ex) {
                // this is fine
            }
            // Recording happens only after both joins, so each record is read once both actors
            // have run on it.
            for (int c = 0; c < size; c++) {
                SS_Result r = rs[c];
                counter.record(r, 1);
            }
            long ctd = System.nanoTime();
            long alloctd = AllocProfileSupport.getAllocatedBytes();    
            tally[0] += (alloctd - alloc);
            tally[1] += (ctd - ct);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // The counter reaches adjustStrideCount only inside the estimator, so results are recorded
        // through the estimator's runWith calls.
        config.adjustStrideCount(estimator);
    }
    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
    // For example, strideSize 4 and strideCount 3 give 12 pairs, and ss[c] always pairs with
    // rs[c].
    int totalSize  = config.strideSize * config.strideCount;
    ShortTest[] ss = new ShortTest[totalSize];
    SS_Result[] rs = new SS_Result[totalSize];
    for (int c = 0; c < totalSize; c++) {
        ShortTest t = new ShortTest();
        SS_Result r = new SS_Result();
            ss[c] = t;
            rs[c] = r;
        }
    // 2 is the worker count. This first sync carries stopping false, so no worker returns after
    // its first pass. The stop flag reaches a worker only through a later WorkerSync, which means
    // every worker completes at least two passes.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

    // Cleared before the workers start; the workers read it only when one of them builds a
    // replacement WorkerSync.
    control.stopping = false;
    if (config.localAffinity) {
        try {
            AffinitySupport.tryBind();
        } catch (Exception ex) {
            // Whatever this is is broken; proceed anyway
        }
    }
    ArrayList<CounterThread<SS_Result>> threads = new ArrayList<>(2);
        // The third argument, t, is passed as null; the stride loops read their instances from the
        // arrays instead.
        EvbelixThread_actor1 a_actor1 = new EvbelixThread_actor1(ss, rs, null);
    threads.add(a_actor1);
        EvbelixThread_actor2 a_actor2 = new EvbelixThread_actor2(ss, rs, null);
    threads.add(a_actor2);
    for (CounterThread<?> thread : threads) {
        thread.start();
    }

    // With a time of zero or less there is no sleep, and stopping is set right after the threads
    // start.
    if (config.time > 0) {
        try {
            TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException ex) {
            // all is fine
        }
    }
    // Takes effect from the next WorkerSync built after this point, so the round in progress still
    // runs to the end of its strides.
    control.stopping = true;
    // The threads may still be running when this returns; each one yields its Counter once it sees
    // a stopping sync.
    return threads;
    }

    /**
     * Records this worker's half of the results without resetting anything. Halves split by
     * integer division: with totalSize 7, ctr 0 covers 0 to 3 and ctr 1 covers 3 to 7, so the
     * halves never overlap and together cover every index.
     */
    public static void evbelix_ni_consume_final(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest t, int totalSize, int ctr) {
            int start = (totalSize * ctr) / 2;
            int end = (totalSize * (ctr + 1)) / 2;
            for (int c = start; c < end; c++) {
                SS_Result r = rs[c];
                ShortTest s = ss[c];
            counter.record(r, 1);
        }
    }

    /**
     * Records this worker's half like the final consume, then installs a fresh ShortTest and
     * zeroes the result, so the next round starts from new state.
     */
    public static void evbelix_consume_reinit(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest t, int totalSize, int ctr) {
            int start = (totalSize * ctr) / 2;
            int end = (totalSize * (ctr + 1)) / 2;
            for (int c = start; c < end; c++) {
                SS_Result r = rs[c];
                ShortTest s = ss[c];
                ss[c] = new ShortTest();
            counter.record(r, 1);
                // Zeroes both fields after recording, so the record taken above holds this round's
                // values.
                rs[c].r1 = 0;rs[c].r2 = 0;
        }
    }

    /**
     * Worker that runs actor1 over every stride. It is bound to localAffinityMap[0] and consumes
     * the lower half (ctr 0) of the results.
     */
    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor1(ShortTest[] ss1, SS_Result[] rs1, ShortTest t1) {
            super("EvbelixThread_actor1");
            ss = ss1;
            rs = rs1;
            t = t1;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<SS_Result> evbelix_iteration_actor1() {
    	    int totalSize = config.strideSize * config.strideCount;
    	    int stride = config.strideSize;
        Counter<SS_Result> counter = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // Read once per round, so the checkpoints, the stopping check and postUpdate all use
            // the same sync even if the other worker installs a new one meanwhile.
            WorkerSync workerSync = ShortTest_evbelix.this.workerSync;
            int lastSync = 0;
    	        // With stride 4 and totalSize 12, the strides cover 0 to 4, 4 to 8 and 8 to 12.
    	        // The bound is exact because totalSize is a multiple of stride.
    	        for (int strideStart = 0; strideStart < totalSize; strideStart += stride) {
    	    int strideEnd = strideStart + stride;
    	    evbelix_stride_actor1(strideStart, strideEnd);
            // Grows by 2 per stride, one for each worker, giving checkpoints 2, 4 and 6 in the
            // example above.
            lastSync += 2;
            workerSync.awaitCheckpoint(lastSync);
        }
        // Checked only after all strides, so a stop never cuts a round short.
        if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                return counter;
            }
            evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
            // Whichever call returns true installs the replacement, built from the current
            // control.stopping. Every worker then calls postUpdate on the old sync before reading
            // the field again.
            if (workerSync.tryStartUpdate()) {
                ShortTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
    }
        /**
         * Runs actor1 on indexes from strideStart up to but not including strideEnd.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
        ShortTest[] ss = this.ss;
        SS_Result[] rs = this.rs;
        for (int c = strideStart; c < strideEnd; c++) {
                ShortTest t = ss[c];
            t.actor1();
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
     * Worker that runs actor2 over every stride. It is bound to localAffinityMap[1] and consumes
     * the upper half (ctr 1) of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {
        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor2(ShortTest[] ss1, SS_Result[] rs1, ShortTest t1) {
            super("EvbelixThread_actor2");
            ss = ss1;
            rs = rs1;
            t = t1;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<SS_Result> evbelix_iteration_actor2() {
    	    int totalSize = config.strideSize * config.strideCount;
    	    int stride = config.strideSize;
        Counter<SS_Result> counter = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            // Same per-round read as in actor1's loop, so both workers pass matching checkpoint
            // numbers to the same sync.
            WorkerSync workerSync = ShortTest_evbelix.this.workerSync;
            int lastSync = 0;
    	        for (int strideStart = 0; strideStart < totalSize; strideStart += stride) {
    	    int strideEnd = strideStart + stride;
    	    evbelix_stride_actor2(strideStart, strideEnd);
            lastSync += 2;
            workerSync.awaitCheckpoint(lastSync);
        }
        if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                return counter;
            }
            // Resets only the upper half; actor1's worker resets the lower half, so the two
            // workers never write the same index here.
            evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
            if (workerSync.tryStartUpdate()) {
                ShortTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
    }
        /**
         * Passes each instance its own record rs[c], reading the record's trap field before the
         * call.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
        ShortTest[] ss = this.ss;
        SS_Result[] rs = this.rs;
        for (int c = strideStart; c < strideEnd; c++) {
                ShortTest t = ss[c];
                SS_Result r = rs[c];
                int trap = r.evbelix_trap;
            t.actor2(r);
        }
    }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
