/*
 * Drives DoubleTest under stress: internalRun fills strideSize*strideCount slots, each with its
 * own test object and D_Result, starts two worker threads and, after config.time, sets
 * control.stopping. Each worker runs its actor over every slot stride by stride, meeting the other
 * at a WorkerSync checkpoint after each stride, then records and resets its own half of the slots.
 * The stop request reaches workers only through the next WorkerSync built by whichever worker wins
 * tryStartUpdate. Before that, sanityCheck runs both actors once on plain threads, then lets the
 * config size strides through TestResourceEstimator, which times one unsynchronised pass and
 * measures its allocation.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.opaque;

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

/** Harness for org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.opaque.DoubleTest */
public final class DoubleTest_evbelix extends Runner<D_Result> {
    /**
     * Barrier for the current pass. Both workers read it at the top of each pass and the
     * tryStartUpdate winner replaces it; volatile makes the new instance visible to the other
     * worker's next read.
     */
    volatile WorkerSync workerSync;

    public DoubleTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API run goes first, so an actor that throws ends the check before any stride sizing;
     * both steps record into the same counter as real results.
     */
    @Override
    public void sanityCheck(Counter<D_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check. The caller passes t as null and actor1 takes no result,
     * so only s is called; purge drops all three references.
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
     * Runs actor2 once, which writes its observation into the shared r that the API check records
     * afterwards.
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
     * This runs both actors once on a single instance. Any exception thrown by either actor is
     * rethrown to the caller.
     */
    private void evbelix_sanityCheck_API(Counter<D_Result> counter) throws Throwable {
        // One fresh instance and one result are shared by both threads, so the two actors race on
        // the same state just as in the stress loop.
        DoubleTest s = new DoubleTest();
        D_Result r = new D_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads start before either join, so the actors can overlap and either acceptable
        // outcome may be recorded.
        t1.start();
        t2.start();
        t1.join();
        // t2 is not joined if t1 failed, since the throw leaves the method first.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        // An exception from actor2 is rethrown before the result is counted, so a failed run
        // records nothing.
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // The single sanity result is recorded like a normal sample.
        counter.record(r, 1);
    }

    /**
     * Used only in resource sizing: runs actor1 over every instance once, with no checkpoints, and
     * returns the bytes it allocated as its long result.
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
            // The delta is taken on the worker thread itself, so only this actor's allocation
            // during its loop is counted.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        /**
         * count is the full array size, so this thread visits every slot; rs is passed in even
         * though actor1 writes no result.
         */
        private void evbelix_check_actor1(DoubleTest[] ss, D_Result[] rs, int count) {
            
            for (int i = 0; i < count; i++) {
                DoubleTest s = ss[i];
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
     * Same as the actor1 check thread, except each actor2 call writes into its matching rs slot,
     * which runWith later records.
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
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor2(DoubleTest[] ss, D_Result[] rs, int count) {
            
            for (int i = 0; i < count; i++) {
                DoubleTest s = ss[i];
                D_Result r = rs[i];
                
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
     * Callback for config.adjustStrideCount. Each runWith does one unsynchronised pass over size
     * fresh instances and reports its cost, while every result also goes into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<D_Result> counter;

        public TestResourceEstimator(Counter<D_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            long au = 0;
            // The clock starts before the arrays are built, so the elapsed time in sink[1]
            // includes setup and recording, not just the actors.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // Allocation of the test and result arrays falls inside the outer startAlloc/endAlloc
            // window, so it is counted in sink[0].
            DoubleTest[] ss = new DoubleTest[size];
            D_Result[] rs = new D_Result[size];
            for (int i = 0; i < size; i++) {
                DoubleTest s = new DoubleTest();
                D_Result r = new D_Result();
                ss[i] = s; rs[i] = r;
                
            }
            // Both threads get the same arrays, so actor1 and actor2 touch the same instance at
            // each index, only without the stride checkpoints used in the stress loop.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            try {
                t1.join();
                // This adds the allocation that the worker measured on its own thread. If join is
                // interrupted, that thread's share is missing from au, and the thread is not
                // purged.
                au += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                au += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Recording waits for both joins, so each slot holds actor2's value from this pass.
            // With size 3, three samples go into the counter.
            for (int i = 0; i < size; i++) {
                D_Result r = rs[i];
                counter.record(r, 1);
                
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // The outer delta covers setup and recording. The per-thread deltas from actor1 and
            // actor2 are added on top of it.
            au += (endAlloc - startAlloc);
            // sink[0] gathers allocated bytes and sink[1] gathers elapsed nanoseconds, added
            // across repeated runs.
            sink[0] += au;
            sink[1] += (endTime - startTime);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<D_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);

        // adjustStrideCount calls back into runWith; any results those calls produce land in
        // counter beside the API sample.
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<D_Result>> internalRun() {
        // Total slot count; both workers later cover all of it in strides of config.strideSize.
        // With strideSize 2 and strideCount 5 that is 10 slots.
        int size = config.strideSize*config.strideCount;
        DoubleTest[] ss = new DoubleTest[size];
        D_Result[] rs = new D_Result[size];
        // Each slot gets its own test and result object, so actor pairs on one index never share
        // state with another index.
        for (int c = 0; c < size; c++) {
            ss[c] = new DoubleTest();
            rs[c] = new D_Result();
        }

        // The first WorkerSync is built with stopping false, so workers always finish at least one
        // full pass before they can stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // This is cleared before the threads start. Otherwise the first replacement WorkerSync
        // could pick up a stale true value.
        control.stopping = false;

        if (config.localAffinity) {
            // A failed binding is ignored, and the run goes ahead without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // bail out
            }
        }

        // actor1 is added first and actor2 second, matching affinity entries 0 and 1 and halves 0
        // and 1 in the consume methods.
        ArrayList<CounterThread<D_Result>> threads = new ArrayList<>(2);
        // The test argument is always null here; workers take their instances from ss.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<D_Result> thread : threads) {
            thread.start();
        }

        // If the sleep is interrupted, stopping is set early. Workers see it at the next
        // WorkerSync they install, not right away.
        if (config.time > 0) {
            try {
                // With config.time 0 or less the sleep is skipped and stopping is set as soon as
                // the threads are started.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // bail out
            }
        }

        // Workers are not joined here. The returned threads are still running and finish after
        // their current pass.
        control.stopping = true;
        // Each worker returns its own Counter from internalRun once it sees a stopping WorkerSync.
        return threads;
    }

    /**
     * Consume final updates from the worker
     */
    public static void evbelix_ni_consume_final(Counter<D_Result> counter, DoubleTest[] ss, D_Result[] rs, DoubleTest test,
        int stride, int actor) {
        // Each actor records only its own share of the pass. stride here is the whole array size,
        // so actor 0 takes [0, size/2) and actor 1 takes [size/2, size). With size 11, that is [0,
        // 5) and [5, 11), so the shares never overlap and nothing is left out.
        int start = (actor + 0) * stride / 2;
        int end = (actor + 1) * stride / 2;
        for (int c = start; c < end; c++) {
            D_Result r = rs[c];
            DoubleTest s = ss[c];
            // Each slot counts once with weight 1, and r is left as is because no further pass
            // follows.
            counter.record(r, 1);
        }
    }

    /**
     * Consume final updates and re-init local updates
     */
    public static void evbelix_consume_reinit(Counter<D_Result> counter, DoubleTest[] ss, D_Result[] rs, DoubleTest test,
        int stride, int actor) {
        // Same split as the final consume, so each actor only touches its own half and the two
        // threads never reinit the same slot.
        int start = (actor + 0) * stride / 2;
        int end = (actor + 1) * stride / 2;
        for (int c = start; c < end; c++) {
            D_Result r = rs[c];
            DoubleTest s = ss[c];
            // Each slot gets a fresh test object, so the next pass starts from the initial state.
            ss[c] = new DoubleTest();
            counter.record(r, 1);
            // The reset comes after recording, so the value just counted is not lost. It prepares
            // the shared result object for the next pass.
            r.r1 = 0.0D;
        }
    }

    /**
     * This is an inner class so it can read config, control and the shared workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<D_Result> {
        /**
         * ss and rs are the same arrays the other worker holds; test is passed as null.
         */
        DoubleTest[] ss;
        D_Result[] rs;

        DoubleTest test;

        public EvbelixThread_actor1(DoubleTest[] ss, D_Result[] rs, DoubleTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<D_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<D_Result> evbelix_iteration_actor1() {
            // Both workers compute the same size and stride from config, which keeps their
            // checkpoint sequences equal.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            // This counter is local to this worker and is returned as its result when the loop
            // ends.
            Counter<D_Result> counter = new Counter<>();

            // Binding happens on the worker itself, using entry 0 of the affinity map for actor1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // This reads the volatile field once per pass, so all checkpoints in a pass go
                // through the same WorkerSync even if the other actor replaces the field.
                WorkerSync sync = workerSync;

                // run each stride, then wait for the other actor at a checkpoint
                int ps = 0;
                // size is strideSize * strideCount, so this makes strideCount strides. With
                // strideSize 4 and strideCount 3, the strides are [0,4), [4,8) and [8,12), and ps
                // ends at 6.
                for (int e = 0; e < size; e+= stride) {
                    evbelix_stride_actor1(e, e+stride);
                    // ps grows by 2 per stride, matching the two workers given to WorkerSync.
                    // Neither actor starts the next stride until both have finished this one.
                    ps += 2;
                    sync.awaitCheckpoint(ps);
                }

                // stopping is checked only after a full pass, so every slot holds a finished
                // result when it is consumed. The final consume records results without
                // reinitialising them.
                if (sync.stopping) {
                    // size is passed as the stride argument with actor 0, so this worker records
                    // slots [0, size/2).
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }

                // Non-final pass: record this worker's half, then give each of those slots a new
                // test object and a zeroed result.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only the thread that wins tryStartUpdate installs the next WorkerSync, which
                // carries the current control.stopping. The other thread keeps using the local
                // sync until the next loop turn.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate on the sync they used for this pass, whether or not
                // they won the update.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots [start, end). The arrays are copied into locals before the loop;
         * actor1 takes no result, so rs is not passed.
         */
        private void evbelix_stride_actor1(int start, int end) {
            
            DoubleTest[] ss = this.ss;
            D_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                DoubleTest s = ss[c];
                
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of actor1's worker for actor2: affinity entry 1, half 1 in the consume methods, and
     * each call writes into rs at the same index.
     */
    public class EvbelixThread_actor2 extends CounterThread<D_Result> {
        DoubleTest[] ss;
        D_Result[] rs;

        DoubleTest test;

        public EvbelixThread_actor2(DoubleTest[] ss, D_Result[] rs, DoubleTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<D_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<D_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<D_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // A single read of the volatile field per pass, as in actor1, so this pass uses
                // one WorkerSync throughout.
                WorkerSync sync = workerSync;

                // run each stride, then wait for the other actor at a checkpoint
                int ps = 0;
                for (int e = 0; e < size; e+= stride) {
                    evbelix_stride_actor2(e, e+stride);
                    // Stepping by 2 per stride keeps this worker's checkpoint values equal to
                    // actor1's at every stride.
                    ps += 2;
                    sync.awaitCheckpoint(ps);
                }

                if (sync.stopping) {
                    // actor 1 records slots [size/2, size); with size 10 that is [5, 10).
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                // Whichever worker wins builds the next sync from control.stopping as read at this
                // moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on slots [start, end), pairing ss[c] with rs[c] so each result belongs to
         * one test instance.
         */
        private void evbelix_stride_actor2(int start, int end) {
            
            DoubleTest[] ss = this.ss;
            D_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                DoubleTest s = ss[c];
                D_Result r = rs[c];
                int snap1 = r.evbelix_trap;
                // actor2 stores its observation in r, which the consume step later records.
                s.actor2(r);
            }
        }

        /**
         * Clears references so the arrays can be collected once the worker is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
