/*
 * Runs the ByteTest clone race with two actor threads over a pool of ByteTest states and B_Result
 * results. sanityCheck first runs each actor once on one state, then lets an estimator run batches
 * to size the stride count. internalRun starts one thread per actor; both walk all slots stride by
 * stride, meeting at a WorkerSync checkpoint after each stride. At each round's end every thread
 * records and resets its own half of the results, and one of them installs the next WorkerSync,
 * which carries the stop flag that ends the run.
 */
package org.openjdk.evbelix.tests.copy.clone.objects.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.B_Result;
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
 * Standard modes harness for running the tests.
 */
public final class ByteTest_evbelix extends Runner<B_Result> {

    /**
     * Volatile so that a WorkerSync replaced by one actor thread is seen by the other thread when
     * it starts its next run.
     */
    volatile WorkerSync workerSync;

    public ByteTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Order matters: the one-shot API check runs before any estimation, and an exception from it
     * propagates, so estimation never starts.
     */
    @Override
    public void sanityCheck(Counter<B_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the sanity state s; the actor2 thread below uses the same state, so the
     * single run is a real race.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ByteTest t;
        ByteTest s;
        B_Result r;

        public EvbelixThread_APICheck_actor1(ByteTest t, ByteTest s, B_Result r) {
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
     * Runs actor2 once on the shared sanity state, writing its observation into r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ByteTest t;
        ByteTest s;
        B_Result r;

        public EvbelixThread_APICheck_actor2(ByteTest t, ByteTest s, B_Result r) {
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
     * Runs each actor once on a single fresh state and records that one result. A throwable from
     * either thread is rethrown before any timed run begins.
     */
    private void evbelix_sanityCheck_API(Counter<B_Result> counter) throws Throwable {
        ByteTest s = new ByteTest();
        B_Result r = new B_Result();
        // The first argument is null; both threads share s and r.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t1.start();
        t2.start();

        // If actor1 threw, its throwable is rethrown before actor2 is joined.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // Purged only once actor1's thread is known not to have thrown.
        t1.purge();

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        // Only reached when neither thread threw; the one result is counted with weight 1.
        counter.record(r, 1L);
    }

    /**
     * Counts the bytes allocated while actor1 runs over every state. The result is added to
     * estimates[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        ByteTest[] ss;
        B_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ByteTest[] ss, B_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The figure returned is the change in AllocProfileSupport's byte count across this
            // pass.
            long ticket = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - ticket;
        }

        /**
         * Plain loop over every state, unlike the timed workers, which stop at a checkpoint after
         * each stride.
         */
        private void evbelix_check_actor1(ByteTest[] ss, B_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Counterpart of the actor1 resource thread: each state's actor2 writes into the result at the
     * same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        ByteTest[] ss;
        B_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ByteTest[] ss, B_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {

            long ticket = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long end = AllocProfileSupport.getAllocatedBytes();
            return end - ticket;
        }

        private void evbelix_check_actor2(ByteTest[] ss, B_Result[] rs, int size) {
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
     * Sizes a run of `control` states. estimates[0] accumulates allocated bytes and estimates[1]
     * accumulates elapsed nanoseconds, including array setup and result recording.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Counter handed over from evbelix_sanityCheck_Resource; every result of every estimation
         * run is recorded into it.
         */
        final Counter<B_Result> counter;

        public TestResourceEstimator(Counter<B_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int control, long[] estimates) {
            // pin start time
            long time = System.nanoTime();

            // enter a quiescent state
            long ticket = AllocProfileSupport.getAllocatedBytes();

            // A fresh batch per call; with control 0 both threads run no actor and no result is
            // recorded.
            ByteTest[] ss = new ByteTest[control];
            B_Result[] rs = new B_Result[control];
            for (int c = 0; c < control; c++) {
                ByteTest s = new ByteTest();
                B_Result r = new B_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // create, start and wait for completion
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, control);
            // Both threads get the same arrays and race through them from index 0 without any
            // checkpoint.
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, control);
            t1.start();
            t2.start();

            try {
                t1.join();
                // An interrupted join skips this thread's byte count and its purge.
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Joined only after the actor1 join ends, whether it returned or was interrupted.
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // record the results, see what we get
            for (int c = 0; c < control; c++) {
                // Recorded after both joins, so each actor2 call has written its result unless a
                // join was interrupted.
                counter.record(rs[c], 1L);
            }

            // exit from quiescent state
            long currentTime = System.nanoTime();
            // Read after the results are recorded, so the recording cost is part of the estimate.
            long currentTicket = AllocProfileSupport.getAllocatedBytes();

            // return estimates, including the quiescent state cost
            estimates[0] += (currentTicket - ticket);
            // estimates[1] covers the same span, from before setup to after recording.
            estimates[1] += (currentTime - time);
        }
    }

    /**
     * Second step of sanityCheck; how the measurements change the stride count is left to
     * config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<B_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Sets up the states and the first sync, starts both actor threads, waits config.time
     * milliseconds and then raises the stop flag.
     */
    @Override
    public ArrayList<CounterThread<B_Result>> internalRun() {
        // One state and one result per slot, reused across runs. For example, strideSize 4 and
        // strideCount 3 give 12 pairs.
        int workers = config.strideSize * config.strideCount;

        ByteTest[] ss = new ByteTest[workers];
        B_Result[] rs = new B_Result[workers];
        // Created before any thread starts and reused every round; evbelix_consume_reinit resets
        // them in place between rounds.
        for (int c = 0; c < workers; c++) {
            ss[c] = new ByteTest();
            rs[c] = new B_Result();
        }

        // Two parties, one per actor, starting with stopping false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Must be cleared before the threads start, because each later WorkerSync copies this flag
        // when it is created.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore, thread will execute on whatever affinity it starts with
            }
        }

        ArrayList<CounterThread<B_Result>> threads = new ArrayList<>(2);
        // The third argument is null; both threads share the same ss and rs arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // Threads start in list order, actor1 first, but nothing waits for one thread before
        // starting the other.
        for (CounterThread<B_Result> thread : threads) {
            thread.start();
        }

        // With a time of zero or less, stopping is set at once and the threads still finish the
        // run they are in.
        if (config.time > 0) {
            // An interrupted sleep just ends the wait early; the stop flag is still set
            // afterwards.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // release the pressure off threads
        control.stopping = true;

        // The threads are returned while still running. Each exits after a run whose WorkerSync
        // was created with stopping set.
        return threads;
    }

    /**
     * Each actor records only its own half, so no result is counted twice. With length 10, index 0
     * covers 0..4 and index 1 covers 5..9. With length 7, the halves are 0..2 and 3..6. No reset
     * is done because no run follows.
     */
    public static void evbelix_ni_consume_final(Counter<B_Result> counter, ByteTest[] ss, B_Result[] rs, ByteTest s, int length, int index) {
        // length is the instance count, strideSize times strideCount, as passed by both actor
        // threads.
        int from = index * length / 2;
        int to = (index + 1) * length / 2;
        for (int c = from; c < to; c++) {
            B_Result r = rs[c];
            ByteTest ss_element = ss[c];
            counter.record(r, 1L);
        }
    }

    /**
     * Records each result, then clears copy and r1 on the same half. A leftover copy would let
     * actor2 read the previous run's clone instead of racing a fresh one.
     */
    public static void evbelix_consume_reinit(Counter<B_Result> counter, ByteTest[] ss, B_Result[] rs, ByteTest s, int length, int index) {
        // Same split as evbelix_ni_consume_final, so recording and reset touch exactly this
        // thread's half.
        int from = index * length / 2;
        int to = (index + 1) * length / 2;
        for (int c = from; c < to; c++) {
            B_Result r = rs[c];
            ByteTest ss_element = ss[c];
            ss_element.copy = null;
            // Recorded before r1 is zeroed; otherwise the counter would see the reset value.
            counter.record(r, 1L);
            r.r1 = 0;
        }
    }

    /**
     * Worker for actor1: repeats full runs over all slots, using affinity entry 0 and owning the
     * lower half of the results.
     */
    public class EvbelixThread_actor1 extends CounterThread<B_Result> {
        ByteTest[] ss;
        B_Result[] rs;
        ByteTest test;

        public EvbelixThread_actor1(ByteTest[] ss, B_Result[] rs, ByteTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        // The thread main method. Simply delegates to the respective iteration method.

        @Override
        public Counter<B_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each run either ends the thread or prepares the next run; the affinity bind happens
         * once, before the first run.
         */
        private Counter<B_Result> evbelix_iteration_actor1() {
            // workers is the instance count; it bounds the stride loop and the halves split at the
            // end of a run.
            int workers = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            // One counter per thread, kept across runs and returned when the thread exits.
            Counter<B_Result> counter = new Counter<>();

            // actor1 takes slot 0 of the affinity map and actor2 takes slot 1, so they land on
            // different CPUs.
            if (config.localAffinity) {
                // Bind this worker to its own CPU from the affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass is one full run over all strides, followed by either a final consume and
            // exit or a consume and reset before the next run.
            for (;;) {
                // Read once per run, so the strides, the stop check and the update all use the
                // same sync, even after the other thread replaces workerSync.
                WorkerSync s = workerSync;
                // Restarts at zero because each run waits on a fresh sync.
                int v = 0;

                // begin the run
                for (int begin = 0; begin < workers; begin += stride) {
                    // end is exclusive and never passes workers, because workers is a whole number
                    // of strides. With stride 4 and 12 workers the strides are 0..3, 4..7 and
                    // 8..11.
                    int end = begin + stride;

                    // run another stride items
                    evbelix_stride_actor1(begin, end);

                    // finish this stride
                    v += 2;

                    // The checkpoint value grows by 2 per stride, and both actors walk the same
                    // strides. Their values therefore match at every checkpoint. With 3 strides,
                    // the values are 2, 4 and 6.
                    s.awaitCheckpoint(v);
                }

                // have enough, quit
                if (s.stopping) {
                    // Checked only after the whole run, so the last run completes on every stride
                    // before the thread exits.
                    evbelix_ni_consume_final(counter, ss, rs, null, workers, 0);
                    // Exits after the final consume; the returned counter holds this thread's
                    // halves from every run.
                    return counter;
                }

                // consume
                evbelix_consume_reinit(counter, ss, rs, null, workers, 0);

                // make new worker sync, start new run
                if (s.tryStartUpdate()) {
                    // The new sync captures control.stopping now, so the first run started after
                    // the sleep ends is the last one.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called whether or not tryStartUpdate returned true for this thread.
                s.postUpdate();
            }
        }

        /**
         * Calls actor1 on each slot from begin up to, but not including, end.
         */
        private void evbelix_stride_actor1(int begin, int end) {
            ByteTest[] ss = this.ss;
            B_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                ss[c].actor1();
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
     * Worker for actor2: the same runs as the actor1 thread, passing each slot's result, with
     * affinity entry 1 and the upper half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<B_Result> {
        ByteTest[] ss;
        B_Result[] rs;
        ByteTest test;

        public EvbelixThread_actor2(ByteTest[] ss, B_Result[] rs, ByteTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        // The thread main method. Simply delegates to the respective iteration method.

        @Override
        public Counter<B_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * workers and stride match the actor1 thread's values, both taken from config.
         */
        private Counter<B_Result> evbelix_iteration_actor2() {
            int workers = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<B_Result> counter = new Counter<>();

            // Uses slot 1 of the affinity map, distinct from actor1's slot 0.
            if (config.localAffinity) {
                // Bind this worker to its own CPU from the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                // Same single read per run as in the actor1 thread.
                WorkerSync s = workerSync;
                // Reset to zero each run, matching the actor1 thread's checkpoint count.
                int v = 0;

                // begin the run
                for (int begin = 0; begin < workers; begin += stride) {
                    // Same stride boundaries as the actor1 thread, so both threads work on the
                    // same slots between checkpoints.
                    int end = begin + stride;

                    // run another stride items
                    evbelix_stride_actor2(begin, end);

                    // finish this stride
                    v += 2;

                    // Same checkpoint sequence as actor1, so the two threads advance through the
                    // strides together.
                    s.awaitCheckpoint(v);
                }

                // have enough, quit
                if (s.stopping) {
                    // Index 1 records the upper half, leaving the lower half to actor1.
                    evbelix_ni_consume_final(counter, ss, rs, null, workers, 1);
                    // Returns the counter holding only the upper halves this thread recorded.
                    return counter;
                }

                // consume
                evbelix_consume_reinit(counter, ss, rs, null, workers, 1);

                // make new worker sync, start new run
                if (s.tryStartUpdate()) {
                    // Only the thread whose tryStartUpdate returns true replaces the shared sync.
                    // It captures control.stopping at this moment.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int begin, int end) {
            ByteTest[] ss = this.ss;
            B_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                ByteTest ss_element = ss[c];
                B_Result rs_element = rs[c];
                int evbelix_trap_element = rs_element.evbelix_trap;
                // actor2 writes what it saw into rs_element, the result that
                // evbelix_consume_reinit records for this slot.
                ss_element.actor2(rs_element);
            }
        }

        /**
         * Drops the arrays so states and results can be collected once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
