/*
 * Drives DoubleTest's two actors on two threads and tallies the D_Result outcomes in Counters.
 * sanityCheck first runs both actors once on a single instance. It then lets
 * config.adjustStrideCount size the run through TestResourceEstimator, which times passes over
 * fresh instances. internalRun builds strideSize × strideCount instance/result pairs, starts two
 * CounterThreads that share the volatile workerSync, sleeps config.time ms and sets
 * control.stopping. Each worker runs its actor over all pairs stride by stride and meets the other
 * at a checkpoint after each stride. It then records and resets its own half, and it returns once
 * the sync it read for a round reports stopping.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.D_Result;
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
 * Runner supplies config and control. The worker classes are inner classes so they can read
 * config, control and workerSync directly, while the check threads are static and get everything
 * through their constructors.
 */
public final class DoubleTest_evbelix extends Runner<D_Result> {

    /**
     * Holds the barrier for the current round. One worker swaps it between rounds, so each reader
     * copies it into a local once per round.
     */
    volatile WorkerSync workerSync;

    public DoubleTest_evbelix(ForkedTestConfig config) { super(config); }

    /**
     * The single-run API check goes first, so a failing actor throws before any timed sizing runs
     * start. Both checks record into the same counter.
     */
    public void sanityCheck(Counter<D_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s. The caller reads any failure through throwable()
     * after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        D_Result r;
        public EvbelixThread_APICheck_actor1(DoubleTest t, DoubleTest s, D_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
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

    /**
     * Runs actor2 once with r, so the caller can record the outcome after both threads finish.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        D_Result r;
        public EvbelixThread_APICheck_actor2(DoubleTest t, DoubleTest s, D_Result r) {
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
     * A single-instance run of both actors. A failure from either thread is rethrown. A thread is
     * purged only after a clean join.
     */
    private void evbelix_sanityCheck_API(Counter<D_Result> counter) throws Throwable {
        DoubleTest s = new DoubleTest();        D_Result r = new D_Result();
        // The unused first argument is passed as null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        // Both threads start before either is joined, so the two actors can overlap on the one
        // instance.
        t1.start();
        t2.start();
        t1.join();
        // t1's failure leaves the method before t2 is joined, so t2 may still be running when the
        // exception propagates.
        if (t1.throwable() != null) { throw t1.throwable(); } else { t1.purge(); }
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); } else { t2.purge(); }
        // Recorded only after both joins succeed, so r holds what actor2 finally stored. It adds a
        // count of 1.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 across the first size instances and returns the allocation measured around that
     * loop as its LongThread result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        DoubleTest[] ss;
        D_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(DoubleTest[] ss, D_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns only the bytes allocated while running the actor loop.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(DoubleTest[] ss, D_Result[] rs, int size) {
            
            // Each index touches only its own instance, so the work grows linearly with size.
            for (int c = 0; c < size; c++) {
                DoubleTest s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 check thread, but passes rs[c] so each observation lands in its own
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        DoubleTest[] ss;
        D_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(DoubleTest[] ss, D_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Measured the same way as in the actor1 thread, so the two figures can be summed into
            // sink[0].
            long startAlloc = AllocProfileSupport.getAllocatedBytes();            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(DoubleTest[] ss, D_Result[] rs, int size) {
            
            for (int c = 0; c < size; c++) {
                DoubleTest s = ss[c];
                D_Result r = rs[c];
                // rs[c] is paired with ss[c], the same instance actor1 works on at index c.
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
     * Runs both actors over size fresh instances. sink[0] accumulates allocated bytes and sink[1]
     * accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<D_Result> counter;
        public TestResourceEstimator(Counter<D_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            // Timing and allocation counting start before the arrays are filled, so the sink
            // totals include setting up size instances and results as well as running the threads.
            long startTick = System.nanoTime();            long startAlloc = AllocProfileSupport.getAllocatedBytes();            DoubleTest[] ss = new DoubleTest[size];
            D_Result[] rs = new D_Result[size];
            for (int c = 0; c < size; c++) {
                DoubleTest s = new DoubleTest();
                D_Result r = new D_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // Both threads get the same arrays, so at each index actor1 and actor2 act on the same
            // instance.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            
            // Both start before either join, so the two loops can run at the same time.
            t1.start();
            t2.start();
            // An interrupt while joining skips adding that thread's allocation count and skips its
            // purge.
            try { t1.join(); sink[0] += t1.result(); t1.purge(); } catch (InterruptedException ie) {}            try { t2.join(); sink[0] += t2.result(); t2.purge(); } catch (InterruptedException ie) {}            
            // Recording runs after both joins, so every result is final. With size 1000 the
            // counter gains 1000 counts.
            for (int c = 0; c < size; c++) {
                D_Result r = rs[c];
                counter.record(r, 1);
            }
            
            long stopTick = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // sink[0] therefore receives the two thread figures plus the caller's own difference
            // across the whole run. For example, a run from 1000 ns to 5000 ns adds 4000 to
            // sink[1].
            sink[0] += stopAlloc - startAlloc;             sink[1] += stopTick - startTick;         }

    }

    /**
     * Passes the estimator to config.adjustStrideCount. Any runWith calls made there also record
     * their outcomes into counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<D_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Returns the two worker threads already started and still running. Each produces its Counter
     * when its final round ends.
     */
    public ArrayList<CounterThread<D_Result>> internalRun() {

        // One test object and one result per slot, reused by both actors at the same index.
        int size = config.strideSize * config.strideCount;
        DoubleTest[] ss = new DoubleTest[size];
        D_Result[] rs = new D_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new DoubleTest();
            rs[c] = new D_Result();
        }
        // A fresh sync object and a cleared stop flag must exist before any worker starts, or a
        // worker could stop at once.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* ignore */ }
        }
        ArrayList<CounterThread<D_Result>> threads = new ArrayList<>(2);
        // The third argument is null. The workers read only ss and rs in their loops.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // The barrier lines the workers up, not the start order, so actor1 starting first gives it
        // no lasting lead.
        for (CounterThread<D_Result> ta : threads) {
            ta.start();
        }

        // An interrupted sleep only shortens the run. Stopping is still set, so the workers finish
        // their current round and return.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                    
            }
        }
        // Set after the sleep. A worker ends only in a round whose sync was built after this
        // point.
        control.stopping = true;
        return threads;
    }

    /**
     * Each actor records only its own half of the slots, so every result is counted exactly once.
     * The parameter receives the full limit, not one stride: with 100 slots, index 0 takes 0..50
     * and index 1 takes 50..100. With 101 slots, index 1 ends at 101, so an odd count still leaves
     * no gap.
     */
    public static void evbelix_ni_consume_final(Counter<D_Result> counter, DoubleTest[] ss, D_Result[] rs, DoubleTest s, int strideSize, int index) {

        int start = 0 + index * strideSize / 2;
        int end = 0 + (index + 1) * strideSize / 2;

        for (int c = start; c < end; c++) {
            D_Result r1 = rs[c];
            DoubleTest local_s = ss[c];
            counter.record(r1, 1);
        }
    }

    /**
     * Same split as the final consume, but each slot is also prepared for the next round.
     */
    public static void evbelix_consume_reinit(Counter<D_Result> counter, DoubleTest[] ss, D_Result[] rs, DoubleTest s, int strideSize, int index) {

        // Each worker resets only its own half, so the two never write the same slot in this step.
        int start = 0 + index * strideSize / 2;
        int end = 0 + (index + 1) * strideSize / 2;

        for (int c = start; c < end; c++) {
            D_Result r1 = rs[c];
            DoubleTest local_s = ss[c];
            // The slot gets a fresh DoubleTest, so the next round does not start from state left by
            // the previous one.
            ss[c] = new DoubleTest();
            // The result must be recorded before it is zeroed below, or the observed value would
            // be lost.
            counter.record(r1, 1);
            // Zeroing r1 to 0.0 keeps a value from this round from showing up as the next round's
            // outcome.
            r1.r1 = 0.0D;
        }
    }

    /**
     * Runs actor1 on every instance, stride by stride, until a round's sync reports stopping. It
     * returns the Counter for the lower half of the results.
     */
    public class EvbelixThread_actor1 extends CounterThread<D_Result> {
        DoubleTest[] ss;
        D_Result[] rs;
        DoubleTest s;
        public EvbelixThread_actor1(DoubleTest[] ss, D_Result[] rs, DoubleTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<D_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round covers all limit instances, then records slots from 0 up to limit / 2. With
         * limit 12, that is slots 0 to 5.
         */
        private Counter<D_Result> evbelix_iteration_actor1() {
            int limit = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            // A fresh Counter for this thread, so the two workers never record into the same one.
            Counter<D_Result> counter = new Counter<>();

            
            if (config.localAffinity) {
                // Actor1 binds to the first entry of the affinity map, and actor2 binds to the
                // second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // The field is volatile and is reread at the start of each round, so both actors
                // pick up the replacement.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // The limit is strideSize times strideCount, so the last stride ends exactly at
                // the limit.
                for (int c = 0; c < limit; c += batchSize) {
                    // actor1 runs over the whole stride, including slots the other worker records.
                    // The half split applies only to recording and resetting.
                    evbelix_stride_actor1(c, c + batchSize);
                    // The checkpoint grows by 2, matching the two parties given to WorkerSync, so
                    // both actors line up after every stride.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                // Stopping is read from this round's sync object, which was created with the
                // control flag of the round before.
                if (sync.stopping) {
                    // On the last round the instances are left in place, since no later round uses
                    // them.
                    evbelix_ni_consume_final(counter, ss, rs, null, limit, 0);
                    return counter;
                } else {
                    // Runs before the sync update below, so this thread's half is reset before it
                    // enters the next round.
                    evbelix_consume_reinit(counter, ss, rs, null, limit, 0);
                }
                // Only the thread that wins tryStartUpdate publishes the next WorkerSync. It
                // copies control.stopping, so the stop request reaches both actors together.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                
                // Both workers reach this call each non-final round, whether or not they published
                // the new sync. The next loop pass then rereads workerSync.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on slots start through stop - 1. stop is exclusive, so consecutive strides
         * such as [0,4) and [4,8) neither overlap nor skip.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            // Copies the fields into locals once per stride, so the loop reads local array
            // references.
            DoubleTest[] ss = this.ss;
            D_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                DoubleTest local_s = ss[c];
                local_s.actor1();
            }
        }

        /**
         * References are dropped so the arrays can be collected once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Mirror of the actor1 worker. It runs actor2 with each slot's result, binds to affinity map
     * entry 1 and records the upper half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<D_Result> {
        DoubleTest[] ss;
        D_Result[] rs;
        DoubleTest s;
        public EvbelixThread_actor2(DoubleTest[] ss, D_Result[] rs, DoubleTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<D_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * With limit 12, this thread records and resets slots 6 to 11 each round.
         */
        private Counter<D_Result> evbelix_iteration_actor2() {
            int limit = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            Counter<D_Result> counter = new Counter<>();

            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < limit; c += batchSize) {
                    evbelix_stride_actor2(c, c + batchSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                if (sync.stopping) {
                    // Index 1 selects the upper half, from limit / 2 up to limit.
                    evbelix_ni_consume_final(counter, ss, rs, null, limit, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, limit, 1);
                }
                // Either worker may publish. The new sync copies control.stopping as it stands at
                // this moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
        }

        /**
         * Passes rs[c] with each instance, so actor2's outcome for slot c goes to its own result.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            DoubleTest[] ss = this.ss;
            D_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                DoubleTest local_s = ss[c];
                D_Result r = rs[c];
                int trap1 = r.evbelix_trap;                local_s.actor2(r);
            }
        }

        /**
         * Clears this worker's references. The arrays stay reachable through the other worker
         * until it is purged too.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
