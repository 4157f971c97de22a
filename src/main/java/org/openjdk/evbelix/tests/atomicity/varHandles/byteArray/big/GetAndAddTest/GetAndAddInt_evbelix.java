/*
 * Drives the GetAndAddInt test on two threads and counts how often each (r1, r2, r3) outcome
 * appears. sanityCheck first runs the actors once on plain threads so that exceptions surface,
 * then times batches so config can adjust its stride count. internalRun fills parallel arrays of
 * test instances and results, starts one CounterThread per actor, sleeps for the configured time,
 * then raises control.stopping. Each worker walks the arrays in strides and meets the other at a
 * shared WorkerSync after every stride. At the end of a round each worker judges and records its
 * own half of the slots, then either resets them for another round or stops.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.GetAndAddTest;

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

public final class GetAndAddInt_evbelix extends Runner<III_Result> {

    /**
     * Replaced once per round by whichever worker wins tryStartUpdate; volatile so the other
     * worker reads the new object on its next loop, and each worker copies it to a local so a
     * whole round uses one sync.
     */
    volatile WorkerSync workerSync;

    public GetAndAddInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API run goes first, so an exception from an actor is thrown before any timed
        // resource run starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against s, writing r1 into r; the caller checks throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndAddInt t;
        GetAndAddInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(GetAndAddInt t, GetAndAddInt s, III_Result r) {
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
            // Dropping the references lets the test and result be collected once the check ends.
            t = null; s = null; r = null;
        }
    }

    /**
     * Same as the actor1 check thread but calls actor2, which fills r2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndAddInt t;
        GetAndAddInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(GetAndAddInt t, GetAndAddInt s, III_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Both actors share one instance and one result, so this run exercises the real race once; the
     * arbiter reads r3 only after both threads have joined, and the outcome is counted once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        GetAndAddInt test = new GetAndAddInt();
        III_Result result = new III_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, result);
        thread1.start();
        thread2.start();
        thread1.join();
        // Rethrowing makes an actor failure abort the sanity check instead of being counted as an
        // outcome.
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        test.arbiter1(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first size slots and returns the bytes allocated on this thread while
     * doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        GetAndAddInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndAddInt[] ss,
                                                  III_Result[] rs,
                                                  int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Counters are read just before and just after the loop, so only the actor calls are
            // measured.
            long startTraffic = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startTraffic;
        }

        private void evbelix_check_actor1(GetAndAddInt[] ss, III_Result[] rs, int totalSize) {
            for (int c = 0; c < totalSize; c++) {
                ss[c].actor1(rs[c]);
            }

        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        GetAndAddInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndAddInt[] ss,
                                                  III_Result[] rs,
                                                  int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTraffic = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startTraffic;
        }

        private void evbelix_check_actor2(GetAndAddInt[] ss, III_Result[] rs, int totalSize) {
            for (int c = 0; c < totalSize; c++) {
                ss[c].actor2(rs[c]);
            }

        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Lets config time one batch of a given size: data[0] gathers allocated bytes and data[1]
     * elapsed nanoseconds, both added to what the caller passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] data) {
            long t_start = System.nanoTime();
            long totalTraffic = AllocProfileSupport.getAllocatedBytes();
            GetAndAddInt[] gaais = new GetAndAddInt[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                GetAndAddInt test = new GetAndAddInt();
                rs[c] = new III_Result();
                gaais[c] = test;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(gaais, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(gaais, rs, size);
            thread1.start();
            thread2.start();
            // If a join is interrupted, that thread's bytes are left out of data[0] and the run
            // goes on.
            try {
                thread1.join();
                // The actor threads' own allocations are added on top of the difference measured
                // on this thread below.
                data[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException ex) {
                // carry on
            }
            try {
                thread2.join();
                data[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException ex) {
                // carry on
            }
            // The arbiter runs only after both joins, so each r3 holds the value left by both
            // adds.
            for (int c = 0; c < size; c++) {
                gaais[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long t_end = System.nanoTime();
            long t_totalTraffic = AllocProfileSupport.getAllocatedBytes();
            // Allocations on the calling thread, including the arrays built above, go into the
            // same byte total.
            data[0] += t_totalTraffic - totalTraffic;
            // Elapsed time covers setup, both actors, the arbiter and the recording.
            data[1] += t_end - t_start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator records every outcome into counter, so these timing runs also count toward
        // the results.
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // E.g. strideSize 100 and strideCount 5 give 500 slots, each used once per round.
        int totalStride = config.strideSize * config.strideCount;
        GetAndAddInt[] gaais = new GetAndAddInt[totalStride];
        III_Result[] rs = new III_Result[totalStride];
        for (int c = 0; c < totalStride; c++) {
            gaais[c] = new GetAndAddInt();
            rs[c] = new III_Result();
        }
        // Starts with stopping false and two workers, matching the two threads added below.
        workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is swallowed, so the test still runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // all bets are off, proceed
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
        // Both threads share the same gaais and rs arrays and pick each instance from gaais by
        // index.
        threads.add(new EvbelixThread_actor1(gaais, rs, null));
        threads.add(new EvbelixThread_actor2(gaais, rs, null));
        for (CounterThread thread : threads) {
            thread.start();
        }
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // carry on
            }
        }
        // Workers never read control.stopping directly; it reaches them only through the next
        // WorkerSync made at a round boundary, so a round already under way always completes
        // first.
        control.stopping = true;
        // The threads are returned while still running.
        return threads;
    }

    /**
     * Used for the last round: judges and records this actor's share of slots without resetting
     * them, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter,
                                           GetAndAddInt[] ss,
                                           III_Result[] rs,
                                           GetAndAddInt current,
                                           int totalStride,
                                           int actorId) {
        // The slots are halved by actorId: with totalStride 7, actor 0 gets 0 to 3 (7*0/2 to
        // 7*1/2, end exclusive) and actor 1 gets 3 to 7, so an odd count is covered with no
        // overlap.
        int strideStart = totalStride * actorId / 2;
        int strideEnd = totalStride * (actorId + 1) / 2;
        for (int c = strideStart; c < strideEnd; c++) {
            III_Result result = rs[c];
            ss[c].arbiter1(result);
            counter.record(result, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<III_Result> counter,
                                           GetAndAddInt[] ss,
                                           III_Result[] rs,
                                           GetAndAddInt current,
                                           int totalStride,
                                           int actorId) {
        // Same halving as in the final consume, so each slot is judged and reset by exactly one
        // worker.
        int strideStart = totalStride * actorId / 2;
        int strideEnd = totalStride * (actorId + 1) / 2;
        for (int c = strideStart; c < strideEnd; c++) {
            III_Result result = rs[c];
            ss[c].arbiter1(result);
            // A fresh instance replaces the used one so the next round starts from an all-zero
            // byte array.
            GetAndAddInt current_test = new GetAndAddInt();
            ss[c] = current_test;
            // Recorded before the fields are cleared, since the clear would erase the outcome.
            counter.record(result, 1L);
            // Zeroing the result keeps this round's values out of the next one.
            result.r1 = 0; result.r2 = 0; result.r3 = 0;
        }
    }

    /**
     * This thread runs the actor1 action in the test.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        GetAndAddInt[] ss;
        III_Result[] rs;
        GetAndAddInt test;

        public EvbelixThread_actor1(GetAndAddInt[] ss,
                                     III_Result[] rs,
                                     GetAndAddInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the outer loop is one round: run all strides in step with the other worker,
         * then consume this thread's half and either reset it or stop.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds this thread with entry 0 of the affinity map; actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every checkpoint and the stopping check use the same
                // sync, even after the other worker publishes a new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < totalStride; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // The target rises by 2 per stride, the worker count given to WorkerSync, so
                    // the threads move through the strides together and run both actors on the
                    // same slots at about the same time.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // This is the flag the sync was built with, not the live control flag.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalStride, 0);
                    break;
                }

                // Passes actorId 0, so this thread consumes the lower half; actor2 passes 1 for
                // the upper half.
                evbelix_consume_reinit(counter, ss, rs, test, totalStride, 0);
                // Only one worker creates the next sync; postUpdate is called either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            // Locals keep the field reads out of the inner loop.
            GetAndAddInt[] ss_local = this.ss;
            III_Result[] rs_local = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                GetAndAddInt test_local = ss_local[c];
                III_Result r_local = rs_local[c];
                // touch the trap field of the result before running the actor
                int t = r_local.evbelix_trap;
                test_local.actor1(r_local);
            }
        }

        @Override
        public void purge() {
            // Drops array references so the instances can be collected after the run.
            ss = null; rs = null; test = null;

        }
    }

    /**
     * This thread runs the actor2 action in the test.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        GetAndAddInt[] ss;
        III_Result[] rs;
        GetAndAddInt test;

        public EvbelixThread_actor2(GetAndAddInt[] ss,
                                     III_Result[] rs,
                                     GetAndAddInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors the actor1 worker but binds with affinity entry 1 and passes actorId 1, so it
         * consumes the upper half of the slots.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < totalStride; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Stops only when the sync was built after control.stopping was set.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalStride, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalStride, 1);
                // Whichever worker wins builds the next sync; the other one reads it through the
                // volatile field on its next loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            GetAndAddInt[] ss_local = this.ss;
            III_Result[] rs_local = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                GetAndAddInt test_local = ss_local[c];
                III_Result r_local = rs_local[c];
                // touch the trap field of the result before running the actor
                int t = r_local.evbelix_trap;
                // Both workers reach slot c within the same stride, so this call races actor1 on
                // that instance's byte array.
                test_local.actor2(r_local);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;

        }
    }

}
