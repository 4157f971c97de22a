/*
 * Drives the WeakCompareAndSetPlainFloat test in two stages. In the sanity stage the actors run
 * once on one state, and then an estimator is handed to the config to size the strides. In the
 * main run two workers share arrays of states and ZZF_Result objects and run their actor over
 * every slot, one stride at a time, meeting at WorkerSync checkpoints. At the end of a round each
 * worker arbitrates, records and resets its own half of the slots. The current round's sync lives
 * in the volatile workerSync and is replaced by whichever worker wins tryStartUpdate. Its copy of
 * control.stopping ends the loop after a full round.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZF_Result;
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

public final class WeakCompareAndSetPlainFloat_evbelix extends Runner<ZZF_Result> {

    /**
     * Each worker reads this once per round, and one worker swaps it between rounds. It is
     * volatile so that the other worker sees the new instance.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetPlainFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a throwing actor surfaces before any stride sizing starts.
     */
    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    
    /**
     * Runs actor1 once on the shared state s for the API check, on its own thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetPlainFloat t, s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainFloat t,
                                         WeakCompareAndSetPlainFloat s,
                                         ZZF_Result r) {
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
         * Drops the references so the state and result can be collected while the thread object is
         * still held.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Mirror of the actor1 check thread, calling actor2 on the same state.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetPlainFloat t, s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainFloat t,
                                         WeakCompareAndSetPlainFloat s,
                                         ZZF_Result r) {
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
     * Runs each actor once on a single state and rethrows the first failure, so a broken actor or
     * arbiter fails here before the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
        WeakCompareAndSetPlainFloat t = new WeakCompareAndSetPlainFloat();
        ZZF_Result r = new ZZF_Result();
        // Both threads get the same state and the same result. The two actors really race on one
        // buffer and write different fields of one result.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        t1.start();
        t2.start();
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
        // The arbiter runs only after both actors have joined, so it sees their final writes.
        t.arbiter1(r);
        // The single outcome goes into the caller's counter with weight 1, like each outcome of
        // the trial runs.
        counter.record(r, 1);
    }

    
    /**
     * Runs actor1 over every prepared state and returns the allocation seen around that loop,
     * which runWith adds to vals[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainFloat[] ss,
                                          ZZF_Result[] rs,
                                          int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Only the bytes allocated while the actor runs over the states are returned.
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * Walks slots 0 to size-1. The actor2 resource thread uses the same indexes, so each state
         * gets one call from each actor.
         */
        private void evbelix_check_actor1(WeakCompareAndSetPlainFloat[] states, ZZF_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                WeakCompareAndSetPlainFloat s = states[c];
                ZZF_Result r = rs[c];
                s.actor1(r);
            }
        }

        /**
         * Releases the arrays once the measurement has been read.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calling actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainFloat[] ss,
                                          ZZF_Result[] rs,
                                          int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(WeakCompareAndSetPlainFloat[] states, ZZF_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                WeakCompareAndSetPlainFloat s = states[c];
                ZZF_Result r = rs[c];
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
     * The config calls runWith on this estimator to measure a trial stride. What it does with the
     * totals is left to the config.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    /**
     * Holds the caller's counter, so outcomes from trial runs are recorded as well.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds stride states, runs both actors over all of them and records the results. vals[0]
         * accumulates allocated bytes and vals[1] elapsed nanoseconds.
         */
        @Override
        public void runWith(int stride, long[] vals) {
            // startMem holds the start time in nanoseconds and startTime holds the allocated-byte
            // count. endMem and endTime pair up the same way further down.
            long startMem = System.nanoTime();
            long startTime = AllocProfileSupport.getAllocatedBytes();

            WeakCompareAndSetPlainFloat[] ss = new WeakCompareAndSetPlainFloat[stride];
            ZZF_Result[] rs = new ZZF_Result[stride];

            // Every trial builds fresh states and results, so one call never sees leftovers from
            // an earlier stride size.
            for (int c = 0; c < stride; c++) {
                WeakCompareAndSetPlainFloat s = new WeakCompareAndSetPlainFloat();
                ZZF_Result r = new ZZF_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);

            t1.start();
            t2.start();

            // If a join is interrupted, that actor's allocation is left out of vals[0] and its
            // thread is not purged.
            try {
                t1.join();
                vals[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // backdown silently
            }

            try {
                t2.join();
                vals[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // backdown silently
            }


            // Arbitration waits for both joins, so each arbiter reads the buffer after both CAS
            // attempts on that slot.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter1(rs[c]);
            }

            for (int c = 0; c < stride; c++) {
                counter.record(rs[c], 1);
            }

            // The end readings come after arbitration and recording. vals[1] therefore covers
            // setup, both actors, arbitration and recording. vals[0] gets this whole-call byte
            // delta on top of the two actor counts.
            long endMem = System.nanoTime();
            long endTime = AllocProfileSupport.getAllocatedBytes();

            // publish the memory usage
            vals[0] += (endTime - startTime);

            // publish the time usage
            vals[1] += (endMem - startMem);
        }
    }


    /**
     * Builds one shared set of states and results, starts both workers, waits config.time
     * milliseconds and raises the stop flag. It returns without joining, so the workers may still
     * be running and finish their last round on their own.
     */
    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        // Total states per round, e.g. strideSize 100 and strideCount 10 give 1000 states, each
        // with its own result.
        int strCt = config.strideSize*config.strideCount;
        


        // Both workers index these same arrays. Slot c gets actor1 and actor2 in the same stride.
        WeakCompareAndSetPlainFloat[] ss = new WeakCompareAndSetPlainFloat[strCt];
        ZZF_Result[] rs = new ZZF_Result[strCt];
        for (int c = 0; c < strCt; c++) {
            ss[c] = new WeakCompareAndSetPlainFloat();
            rs[c] = new ZZF_Result();
        }
    
        // The first sync never carries stopping, so at least two rounds run even when time is 0
        // and stopping is set right away.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so a sync created at the end of an early round copies
        // false until the flag is raised below.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding the control thread is best effort; a failure only loses the affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass!
            }
        }

        ArrayList<CounterThread<ZZF_Result>> threads = new ArrayList<>(2);
        // The third argument is null, and the workers also pass null as the test argument of the
        // consume methods.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread c : threads) {
            c.start();
        }

        // With time 0 or less, the sleep is skipped and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // backdown silently
            }
        }

        // The workers see this only through the next sync that one of them creates, so they finish
        // the current round first.
        control.stopping = true;

        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<ZZF_Result> counter,
                                                 WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat test,
                                                 int strCt, int threadIndex) {
        // Each thread consumes only its own half of the states: index 0 takes [0, strCt/2) and
        // index 1 takes [strCt/2, strCt). Multiplying before dividing keeps the halves adjacent
        // for odd counts, e.g. strCt=7 gives 0..3 and 3..7, so every state is arbitrated and
        // recorded exactly once.
        int minIndex = (threadIndex+0)*strCt/2;
        int maxIndex = (threadIndex+1)*strCt/2;
        for (int c = minIndex; c < maxIndex; c++) {
            ZZF_Result r = rs[c];
    
            ss[c].arbiter1(r);
    

            // The arbiter has filled r3 by now, so the recorded outcome holds all three fields.
            counter.record(r, 1);
        }
    }

    /**
     * Runs after every round except the last. It arbitrates and records each slot in this thread's
     * half, then gives the slot a fresh state and a cleared result.
     */
    public static void evbelix_consume_reinit(Counter<ZZF_Result> counter,
                                               WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat test,
                                               int strCt, int threadIndex) {
        // Same split as the final consume; the halves are disjoint, so both threads can
        // reinitialize at once without touching each other's states.
        int minIndex = (threadIndex+0)*strCt/2;
        int maxIndex = (threadIndex+1)*strCt/2;
        for (int c = minIndex; c < maxIndex; c++) {
            ZZF_Result r = rs[c];

            // The arbiter must see the finished state before it is replaced with a fresh one for
            // the next round.
            ss[c].arbiter1(r);
            // A new instance is built instead of clearing the old buffer, so each round's actors
            // start from a newly allocated, zero-filled buffer.
            ss[c] = new WeakCompareAndSetPlainFloat();
    
            counter.record(r, 1);
            
            // The result fields go back to false, false and 0 after recording so the next round's
            // actors start from the defaults.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1. As an inner class it reads the enclosing runner's config, control and
     * workerSync. It loops round after round and returns a counter holding the outcomes of slots 0
     * to strCt/2 - 1 from every round.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetPlainFloat test;

        public EvbelixThread_actor1(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            Counter<ZZF_Result> tempCounter = evbelix_iteration_actor1();
            return tempCounter;
        }

        private Counter<ZZF_Result> evbelix_iteration_actor1() {
            // strCt is the product of the two config values, so it is always a whole number of
            // strides. With strideSize 100 and strideCount 10, the last checkpoint awaited is 20.
            int strCt = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;

            Counter<ZZF_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 1 takes slot 0 of the affinity map and actor 2 takes slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round, so the checkpoints and the stopping check all
                // use this round's instance even after the other thread installs the next one.
                WorkerSync sync = workerSync;

                int step = 0;
                // c + strideSize never exceeds strCt, because strCt is a multiple of strideSize.
                for (int c = 0; c < strCt; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Checkpoints are numbered 2, 4, 6 and so on, one per stride, so both actors
                    // stay in the same stride; both must run the same number of strides or they
                    // stop matching up.
                    sync.awaitCheckpoint(step += 2);
                }

                // The final checkpoint means the other actor has finished every stride, so the
                // results in this half are complete before they are consumed.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strCt, 0);
    
                    break;
                }

                // Reached only when this round's sync did not carry stopping. It finishes before
                // this thread starts the next round's strides.
                evbelix_consume_reinit(counter, ss, rs, null, strCt, 0);
            
                // Only the thread that wins tryStartUpdate creates the next sync. It takes
                // control.stopping as read now, so the round after stopping is set is the last.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
    
                // Both workers reach this in every non-final round, winner or not. The winner
                // reaches it only after it has assigned the new workerSync.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Copies the array fields into locals, then calls actor1 on slots min to max-1 with their
         * matching results.
         */
        private void evbelix_stride_actor1(int min, int max) {
            WeakCompareAndSetPlainFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                WeakCompareAndSetPlainFloat s = ss[c];
                ZZF_Result r = rs[c];
                int n = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the arrays after the run so the thread list returned to the caller does not keep
         * every state alive.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor2. It matches the actor1 worker except that it binds affinity slot 1, calls
     * actor2 and passes thread index 1 to the consume methods.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetPlainFloat test;

        public EvbelixThread_actor2(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            Counter<ZZF_Result> tempCounter = evbelix_iteration_actor2();
            return tempCounter;
        }

        private Counter<ZZF_Result> evbelix_iteration_actor2() {
            int strCt = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;

            Counter<ZZF_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int step = 0;
                for (int c = 0; c < strCt; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    sync.awaitCheckpoint(step += 2);
                }

                if (sync.stopping) {
                    // Thread index 1 takes the upper half, slots strCt/2 to strCt-1.
                    evbelix_ni_consume_final(counter, ss, rs, null, strCt, 1);
    
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, strCt, 1);
            
                if (sync.tryStartUpdate()) {
                    // Either worker may install the next sync, so the creation arguments must stay
                    // identical in both workers.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
    
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Same stride walk as actor1's, calling actor2 on each slot.
         */
        private void evbelix_stride_actor2(int min, int max) {
            WeakCompareAndSetPlainFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                WeakCompareAndSetPlainFloat s = ss[c];
                ZZF_Result r = rs[c];
                int n = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
