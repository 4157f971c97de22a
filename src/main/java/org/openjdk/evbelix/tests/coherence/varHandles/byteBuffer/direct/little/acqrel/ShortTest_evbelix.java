/*
 * Runs a two-actor concurrency test on ShortTest instances and tallies each SS_Result outcome in a
 * Counter. sanityCheck first runs actor1 and actor2 once on a shared instance, then passes a
 * sizing estimator to config.adjustStrideCount. internalRun allocates strideSize*strideCount
 * instances and results, starts one worker thread per actor, sleeps config.time milliseconds and
 * then raises control.stopping. Each worker sweeps all instances stride by stride and waits at a
 * checkpoint after each stride on the shared workerSync. At the end of each round, each worker
 * tallies and resets its own half of the results.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel;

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
     * Worker threads read this at the start of every round and replace it between rounds; volatile
     * makes the new object visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must run before the resource check, so a basic failure surfaces before any
     * sizing work is done.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<SS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; the test and result fields are
     * held only so purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test;
        org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest sharedTest;
        org.openjdk.evbelix.infra.results.SS_Result result;
        
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test, org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest sharedTest, org.openjdk.evbelix.infra.results.SS_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.sharedTest = sharedTest;
            this.result = result;
        }

        public void internalRun() {
            sharedTest.actor1();
            
        }

        /**
         * Drops references so the test instance and result can be collected once the thread has
         * been joined.
         */
        public void purge() {
            test = null;
            sharedTest = null;
            result = null;
        }
    }

    /**
     * Runs actor2 once, handing it the shared result, which the caller records after both threads
     * finish.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test;
        org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest sharedTest;
        org.openjdk.evbelix.infra.results.SS_Result result;
        
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test, org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest sharedTest, org.openjdk.evbelix.infra.results.SS_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.sharedTest = sharedTest;
            this.result = result;
        }

        public void internalRun() {
            sharedTest.actor2(result);
            
        }

        public void purge() {
            test = null;
            sharedTest = null;
            result = null;
        }
    }

    /**
     * Both threads run on one ShortTest and one SS_Result, so this exercises the actor calls
     * without needing correct ordering.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<SS_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest sharedtest = new org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest();
        org.openjdk.evbelix.infra.results.SS_Result result = new org.openjdk.evbelix.infra.results.SS_Result();
        VoidThread evbelix_exec0 = new EvbelixThread_APICheck_actor1(null, sharedtest, result);
        VoidThread evbelix_exec1 = new EvbelixThread_APICheck_actor2(null, sharedtest, result);
        evbelix_exec0.start();
        evbelix_exec1.start();
        // Threads are joined in order, and any throwable a thread recorded is rethrown to the
        // caller.
        evbelix_exec0.join();
        if (evbelix_exec0.throwable() != null) {
            throw evbelix_exec0.throwable();
        }
        evbelix_exec0.purge();
        evbelix_exec1.join();
        if (evbelix_exec1.throwable() != null) {
            throw evbelix_exec1.throwable();
        }
        evbelix_exec1.purge();
        // One observation is recorded with a count of 1, whatever its value.
        counter.record(result, 1);
    }
    
    /**
     * Resource-check thread for actor1; its result is the number of bytes allocated on its own
     * thread while it runs all size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.SS_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss1, org.openjdk.evbelix.infra.results.SS_Result[] rs1, int size1) {
            super("EvbelixThread_ResourceCheck_actor1");
            ss = ss1;
            rs = rs1;
            size = size1;
        }

        /**
         * The returned value is the allocated-bytes reading after the loop minus the reading
         * before it.
         */
        public long internalRun() {
            long allocBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocBytes;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ShortTest test = ss[c];
                test.actor1();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but each call also gets its matching SS_Result from rs
     * at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.SS_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss1, org.openjdk.evbelix.infra.results.SS_Result[] rs1, int size1) {
            super("EvbelixThread_ResourceCheck_actor2");
            ss = ss1;
            rs = rs1;
            size = size1;
        }

        public long internalRun() {
            long allocBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocBytes;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ShortTest test = ss[c];
                SS_Result r = rs[c];
                test.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizing probe passed to adjustStrideCount; each runWith call adds bytes to results[0] and
     * nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<SS_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<SS_Result> c) {
            counter = c;
        }

        /**
         * Builds size fresh instance and result pairs, runs both actors over all of them
         * concurrently, then records every result.
         */
        public void runWith(int size, long[] results) {
            long time = System.nanoTime();
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            ShortTest[] ss = new ShortTest[size];
            SS_Result[] rs = new SS_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest test = new ShortTest();
                SS_Result r = new SS_Result();
                ss[c] = test;
                rs[c] = r;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            actor1.start();
            actor2.start();
            // If the join is interrupted, that thread's byte count is not added and purge is
            // skipped.
            try {
                actor1.join();
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ex) {
                // ignore
            }
            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ex) {
                // ignore
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long timeFinal = System.nanoTime();
            long bytesFinal = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // results[0] gets both per-thread byte deltas plus the byte delta for the whole call,
            // which also covers the arrays and objects built here.
            results[0] += bytesFinal - bytes;
            results[1] += timeFinal - time;
        }
    }

    /**
     * The estimator records into the same counter, so its outcomes count alongside the API
     * check's.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<SS_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates all instance and result pairs up front, so the timed phase reuses them round after
     * round.
     */
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss = new org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[config.strideSize * config.strideCount];
        org.openjdk.evbelix.infra.results.SS_Result[] rs = new org.openjdk.evbelix.infra.results.SS_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest();
            rs[c] = new org.openjdk.evbelix.infra.results.SS_Result();
        }
        // Created before the threads start, so every worker sees a sync object for its first
        // round; the 2 matches the two workers.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start; each worker copies this flag into the next WorkerSync it
        // creates.
        control.stopping = false;
        
        // Failure to bind is swallowed, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do not let affinity woes fail the whole run
            }
        }
        // Neither thread gets a test instance; each works only from the shared arrays.
        ArrayList<CounterThread<SS_Result>> threadList = new ArrayList<CounterThread<SS_Result>>(2);
            threadList.add(new EvbelixThread_actor1(ss, rs, null));
            threadList.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<SS_Result> thread : threadList) {
            thread.start();
        }

        // With a time of zero or less the stop flag is raised at once, so the workers stop after
        // the round they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }
        // Only sets the flag; the returned threads keep running until they reach a round end that
        // sees the stop.
        control.stopping = true;
        return threadList;
    }
    
    /**
     * Records this consumer's half of the results without reinitialising them, for the last round.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<SS_Result> counter, ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test, int size, int consumer) {
        // Integer division splits the range with no gap or overlap: for size 7, consumer 0 takes
        // indices 0 to 2 and consumer 1 takes 3 to 6.
        int start = consumer * size / 2;
        int end = (consumer + 1) * size / 2;
        for (int c = start; c < end; c++) {
            SS_Result r = rs[c];
            ShortTest current = ss[c];
            counter.record(r, 1);
        }
    }
    
    /**
     * Records this consumer's half of the results and prepares those slots for the next round,
     * using the same split as evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<SS_Result> counter, org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss, org.openjdk.evbelix.infra.results.SS_Result[] rs, org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test, int size, int consumer) {
        int start = consumer * size / 2;
        int end = (consumer + 1) * size / 2;
        for (int c = start; c < end; c++) {
            SS_Result r = rs[c];
            ShortTest current = ss[c];
            // A fresh ShortTest replaces the used one, so the next round starts from a new
            // instance and not from state left by the previous round.
            ss[c] = new ShortTest();
            counter.record(r, 1);
            // Zeroed after recording, so the next round's values are not mixed with this round's.
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    
    
/**
 * Worker for actor1; it runs rounds over every instance until a round ends with the stop flag set,
 * then returns its counter.
 */
public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.SS_Result> {
    org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss;
    org.openjdk.evbelix.infra.results.SS_Result[] rs;
    org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test;
    
    public EvbelixThread_actor1(org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss1, org.openjdk.evbelix.infra.results.SS_Result[] rs1, org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test1) {
        super("EvbelixThread_actor1");
        ss = ss1;
        rs = rs1;
        test = test1;
    }

    public Counter<org.openjdk.evbelix.infra.results.SS_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    /**
     * Each round covers all maxIters instances; the counter holds every outcome this worker
     * recorded across all rounds.
     */
    private Counter<org.openjdk.evbelix.infra.results.SS_Result> evbelix_iteration_actor1() {
        int maxIters = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        Counter<org.openjdk.evbelix.infra.results.SS_Result> counter = new Counter<org.openjdk.evbelix.infra.results.SS_Result>();
        // Binds to the first entry of the affinity map; actor2 uses the second.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        int checkpoint;
        int c;
        do {
            // Read into a local once per round, so every stride and the round-end steps use the
            // same sync object even after the field is replaced.
            WorkerSync sync = workerSync;
            checkpoint = 0;
            // With strideSize 4 and strideCount 3, the strides are 0 to 4, 4 to 8 and 8 to 12, and
            // the checkpoints passed are 2, 4 and 6.
            for (c = 0; c < maxIters; c += stride) {
                evbelix_stride_actor1(c, c + stride);
                checkpoint += 2;
                sync.awaitCheckpoint(checkpoint);
            }
            // The stop decision comes from this round's sync object, so a stop raised during a
            // round takes effect at a later round end.
            if (sync.stopping) {
                ShortTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, maxIters, 0);
                return counter;
            }
            // Consumer index 0 gives this worker the lower half of the results; actor2 takes the
            // upper half.
            ShortTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, maxIters, 0);

            // When tryStartUpdate returns true, this worker creates the next round's sync object
            // from the current control.stopping.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }

            // Called whether or not this worker created the new sync object.
            sync.postUpdate();
        } while (true);
    }

    /**
     * Runs actor1 on each instance in the half-open range from start to end.
     */
    private void evbelix_stride_actor1(int start, int end) {
        ShortTest[] ss = this.ss;
        SS_Result[] rs = this.rs;
        for (int c = start; c < end; c++) {
            ShortTest test = ss[c];
            test.actor1();
        }
    }

    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}

/**
 * Worker for actor2; same round structure as actor1, but it binds to the second affinity entry and
 * consumes the upper half.
 */
public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.SS_Result> {
    org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss;
    org.openjdk.evbelix.infra.results.SS_Result[] rs;
    org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test;
    
    public EvbelixThread_actor2(org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest[] ss1, org.openjdk.evbelix.infra.results.SS_Result[] rs1, org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.acqrel.ShortTest test1) {
        super("EvbelixThread_actor2");
        ss = ss1;
        rs = rs1;
        test = test1;
    }

    public Counter<org.openjdk.evbelix.infra.results.SS_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    /**
     * Same loop as evbelix_iteration_actor1; both workers must step the checkpoint count
     * identically or their waits will not line up.
     */
    private Counter<org.openjdk.evbelix.infra.results.SS_Result> evbelix_iteration_actor2() {
        int maxIters = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        Counter<org.openjdk.evbelix.infra.results.SS_Result> counter = new Counter<org.openjdk.evbelix.infra.results.SS_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        int checkpoint;
        int c;
        do {
            WorkerSync sync = workerSync;
            checkpoint = 0;
            for (c = 0; c < maxIters; c += stride) {
                evbelix_stride_actor2(c, c + stride);
                checkpoint += 2;
                sync.awaitCheckpoint(checkpoint);
            }
            if (sync.stopping) {
                ShortTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, maxIters, 1);
                return counter;
            }
            ShortTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, maxIters, 1);

            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }

            sync.postUpdate();
        } while (true);
    }

    /**
     * Runs actor2 on each instance in the range, passing the SS_Result at the same index so each
     * result pairs with its instance.
     */
    private void evbelix_stride_actor2(int start, int end) {
        ShortTest[] ss = this.ss;
        SS_Result[] rs = this.rs;
        for (int c = start; c < end; c++) {
            ShortTest test = ss[c];
            SS_Result result = rs[c];
            int trap = result.evbelix_trap;
            test.actor2(result);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}

}
