/*
 * Drives the WeakCompareAndSetReleaseFloat test. A sanity pass runs both actors once on a single
 * subject, then hands an estimator to config so it can size the stride count from measured bytes
 * and time. The main run fills shared arrays with one subject and one result per slot and starts
 * two workers, one per actor. Each worker walks every stride, meets the other at WorkerSync
 * checkpoints, then judges, records and resets its own half of the slots. The main thread sleeps
 * for config.time, sets control.stopping and returns the still-running workers, whose private
 * counters hold the outcomes.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.WeakCASTest;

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

/**
 * Runner over ZZF_Result; every counter filled here maps a result to how many times it was seen.
 */
public final class WeakCompareAndSetReleaseFloat_evbelix extends Runner<ZZF_Result> {
    /**
     * Volatile because one worker replaces it between rounds while the other worker reads it.
     */
    volatile WorkerSync workerSync;

    /**
     * The inner worker classes are non-static, so they read this runner's config, control and
     * workerSync fields directly.
     */
    public WeakCompareAndSetReleaseFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        // Runs before the resource check, so an actor that throws fails at once on a single
        // subject.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a given subject; whatever it throws is read back through throwable()
     * after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetReleaseFloat test;
        WeakCompareAndSetReleaseFloat subject;
        ZZF_Result result;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetReleaseFloat test, WeakCompareAndSetReleaseFloat subject, ZZF_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            subject.actor1(result);
        }

        /**
         * Drops references so the subject and result can be collected while the thread object is
         * still held.
         */
        @Override
        public void purge() {
            test = null;
            subject = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetReleaseFloat test;
        WeakCompareAndSetReleaseFloat subject;
        ZZF_Result result;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetReleaseFloat test, WeakCompareAndSetReleaseFloat subject, ZZF_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            subject.actor2(result);
        }

        @Override
        public void purge() {
            test = null;
            subject = null;
            result = null;
        }
    }

    /**
     * Runs each actor once, concurrently, on a single subject, then judges and records the
     * outcome, so API errors surface before timed runs.
     */
    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
        WeakCompareAndSetReleaseFloat t = new WeakCompareAndSetReleaseFloat();
        ZZF_Result s = new ZZF_Result();
        VoidThread t1, t2;
        // Both threads get the same subject t and result s, so the two actors race on one
        // instance.
        t1 = new WeakCompareAndSetReleaseFloat_evbelix.EvbelixThread_APICheck_actor1(null, t, s);
        t2 = new WeakCompareAndSetReleaseFloat_evbelix.EvbelixThread_APICheck_actor2(null, t, s);
        t1.start();
        t2.start();
        // Actor 1's failure is rethrown before actor 2 is joined. The arbiter runs only after both
        // have finished.
        t1.join();
        if (t1.throwable() != null) {
            // Rethrows the actor's own Throwable, so the caller sees the original failure.
            throw t1.throwable();
        }
        t1.purge(); t1 = null;
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge(); t2 = null;
        // The arbiter fills in the last field of s only after both actors are done.
        t.arbiter1(s);
        counter.record(s, 1);
    }

    /**
     * Runs actor1 over a whole array of subjects and returns the byte count for that work as its
     * long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Reports only the bytes this thread allocated while running its actor over all
            // subjects.
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t1;
        }

        /**
         * Slot i pairs subject i with result i, as in the actor2 thread, so both actors hit each
         * subject exactly once.
         */
        private void evbelix_check_actor1(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t1;
        }

        private void evbelix_check_actor2(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount; each runWith builds size fresh subjects, races both
     * actors over all of them, then judges and records every result into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to elems[0] and elapsed nanoseconds to elems[1] for a run of the
         * given size.
         */
        @Override
        public void runWith(int size, long[] elems) {
            // Start time and byte count are taken before the arrays are built, so setup is
            // included in both totals.
            long t1 = System.nanoTime();
            long bs = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetReleaseFloat[] ts = new WeakCompareAndSetReleaseFloat[size];
            ZZF_Result[] rs = new ZZF_Result[size];
            for (int c = 0; c < size; c++) {
                WeakCompareAndSetReleaseFloat t = new WeakCompareAndSetReleaseFloat();
                rs[c] = new ZZF_Result();
                ts[c] = t;
            }
            // Both threads get the same arrays, so actor1 and actor2 race on every index.
            LongThread t1t = new WeakCompareAndSetReleaseFloat_evbelix.EvbelixThread_ResourceCheck_actor1(ts, rs, size);
            LongThread t2t = new WeakCompareAndSetReleaseFloat_evbelix.EvbelixThread_ResourceCheck_actor2(ts, rs, size);
            t1t.start();
            t2t.start();
            // If a join is interrupted, that thread's byte count is not added and the run carries
            // on.
            try {
                t1t.join();
                elems[0] += t1t.result();
                t1t.purge(); t1t = null;
            } catch (InterruptedException ie) {
                // pass
            }
            try {
                t2t.join();
                elems[0] += t2t.result();
                t2t.purge(); t2t = null;
            } catch (InterruptedException ie) {
                // pass
            }
            // Arbiters run only after both joins, and recording comes after every arbiter has run.
            for (int c = 0; c < size; c++) {
                ts[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long t2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            // Bytes for the whole run, including the arrays and objects made here, are added on
            // top of the bytes counted inside each actor thread.
            elems[0] += (b2 - bs);
            // Both slots are added to, not set, so repeated calls with one elems array add up. Two
            // runs of 1000 ns each raise elems[1] by 2000.
            elems[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
        // Every outcome from the estimation runs is recorded into the counter passed to
        // sanityCheck.
        config.adjustStrideCount(new WeakCompareAndSetReleaseFloat_evbelix.TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        // The stride loops assume totalSize is a whole number of strides, which holds because it
        // is built as their product.
        int totalSize = config.strideSize * config.strideCount;
        // One subject and one result per slot. With strideSize 4 and strideCount 3 that is 12
        // slots.
        WeakCompareAndSetReleaseFloat[] ss = new WeakCompareAndSetReleaseFloat[totalSize];
        ZZF_Result[] rs = new ZZF_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new WeakCompareAndSetReleaseFloat();
            rs[c] = new ZZF_Result();
        }
        // Two workers share this first sync, and its stopping flag starts false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so the first WorkerSync created by a worker does not
        // end the run at once.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failure to bind is ignored, and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }

        // Index 0 holds the actor1 worker and index 1 the actor2 worker.
        ArrayList<CounterThread<ZZF_Result>> threads = new ArrayList<>(2);
        // Both workers get the same ss and rs arrays; what keeps them apart is the checkpoints and
        // the half each one consumes.
        threads.add(new WeakCompareAndSetReleaseFloat_evbelix.EvbelixThread_actor1(ss, rs, null));
        threads.add(new WeakCompareAndSetReleaseFloat_evbelix.EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZF_Result> t : threads) {
             t.start();
        }
        // With a time of zero or less, stopping is requested right away, and the workers still run
        // their first full round.
        if (config.time > 0) {
           try {
               // An interrupt only cuts the wait short; stopping is still set below.
               TimeUnit.MILLISECONDS.sleep(config.time);
           } catch (InterruptedException ie) {}
        }
        // The threads are returned still running. Setting the flag lets them finish their current
        // rounds and return their counters.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass once stopping is set: it judges and records this worker's half, leaving subjects
     * and results as they are because no further round runs.
     */
    public static void evbelix_ni_consume_final(Counter<ZZF_Result> counter, WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat last, int totalSize, int id) {
        // Each worker takes one half of the shared arrays: id 0 covers [0, totalSize/2) and id 1
        // covers the rest. For totalSize 5 that is 0..1 and 2..4, so every index is handled
        // exactly once.
        int start = (id + 0) * totalSize / 2;
        // end is exclusive; for id 1 it equals totalSize, so the last slot is always covered.
        int end = (id + 1) * totalSize / 2;
        for (int index = start; index < end; index++) {
            ZZF_Result s = rs[index];
            // The arbiter fills in r3 before the result is counted.
            ss[index].arbiter1(s);
            counter.record(s, 1);
        }
    }

    /**
     * Judges and records this worker's half, then readies those slots for the next round.
     */
    public static void evbelix_consume_reinit(Counter<ZZF_Result> counter, WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat last, int totalSize, int id) {
        int start = (id + 0) * totalSize / 2;
        // Uses the same split as the final pass, so each worker judges and resets only slots in
        // its own half.
        int end = (id + 1) * totalSize / 2;
        for (int index = start; index < end; index++) {
            ZZF_Result s = rs[index];
            ss[index].arbiter1(s);
            // A fresh subject, so the next round starts from a newly constructed state rather than
            // the one this round left behind.
            ss[index] = new WeakCompareAndSetReleaseFloat();
            // Recorded before the fields are cleared, so the counter sees this round's values.
            counter.record(s, 1);
            // The result is cleared only after it has been recorded, so the next round's actors
            // write into default values.
            s.r1 = false;
            s.r2 = false;
            // Only the subject is replaced; the same result object is reused in every round.
            s.r3 = 0;
        }
    }

    /**
     * Runs actor1 stride by stride over the shared arrays and keeps a private counter that it
     * returns when stopped.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZF_Result> {
        /**
         * Shared with the actor2 worker, which writes into the same subjects and results.
         */
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetReleaseFloat last;

        public EvbelixThread_actor1(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat last) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.last = last;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until a round ends with its sync's stopping flag set, then
         * returns the counter this worker filled.
         */
        private Counter<ZZF_Result> evbelix_iteration_actor1() {
            // Computed the same way as in internalRun, so it matches the array length.
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZF_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map is for this worker and slot 1 for the actor2 worker.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so both the checkpoints and the stopping check use the same
                // sync object even after the field is replaced.
                WorkerSync s = workerSync;
                // Restarts at zero each round. With strideCount 3, this worker waits at
                // checkpoints 2, 4 and 6.
                int checkpoint = 0;
                // With strideSize 4 and totalSize 12, the strides are [0,4), [4,8) and [8,12).
                for (int c1 = 0; c1 < totalSize; c1 += strideSize) {
                    evbelix_stride_actor1(c1, c1 + strideSize);
                    // Steps by 2 per stride, matching the 2 workers given to WorkerSync; both
                    // workers must use the same count.
                    checkpoint += 2;
                    // Both workers pass the same checkpoint values to the same s, since both read
                    // it at the top of the round.
                    s.awaitCheckpoint(checkpoint);
                }
                // Stopping is checked only after every stride of the round has run, so no
                // half-finished round is consumed.
                if (s.stopping) {
                    // Id 0 selects the first half of the arrays.
                    WeakCompareAndSetReleaseFloat_evbelix.evbelix_ni_consume_final(counter, ss, rs, last, totalSize, 0);
                    return counter;
                }
                // The round is not the last, so this half is judged, recorded and reset for the
                // next round.
                WeakCompareAndSetReleaseFloat_evbelix.evbelix_consume_reinit(counter, ss, rs, last, totalSize, 0);
                // Only the worker that wins tryStartUpdate creates the next WorkerSync. It carries
                // the current control.stopping, so a stop request is seen at the end of the
                // following round.
                if (s.tryStartUpdate()) {
                    // The new sync goes into the volatile field, so both workers read it at the
                    // top of the next round.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers, whether or not they won tryStartUpdate.
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Copies the fields into locals once, so the loop reads the arrays without going
            // through the fields.
            WeakCompareAndSetReleaseFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                WeakCompareAndSetReleaseFloat s = ss[index];
                ZZF_Result r = rs[index];
                // touch the result object before running the actor
                int trap = r.evbelix_trap;
                // actor1 writes its part of the result into r; actor2 writes into the same r at
                // the same index.
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Drops the array references, so the subjects and results can be collected while the
            // thread object is still held.
            ss = null;
            rs = null;
            last = null;
        }
    }

    /**
     * Twin of the actor1 worker that runs actor2, binds to affinity slot 1 and consumes the second
     * half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetReleaseFloat last;

        public EvbelixThread_actor2(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat last) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.last = last;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZF_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Uses affinity map slot 1, where the actor1 worker uses slot 0.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c2 = 0; c2 < totalSize; c2 += strideSize) {
                    evbelix_stride_actor2(c2, c2 + strideSize);
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Id 1 selects the second half, from totalSize/2 to totalSize.
                    WeakCompareAndSetReleaseFloat_evbelix.evbelix_ni_consume_final(counter, ss, rs, last, totalSize, 1);
                    return counter;
                }
                // Consumes and resets the second half; the actor1 worker handles the first.
                WeakCompareAndSetReleaseFloat_evbelix.evbelix_consume_reinit(counter, ss, rs, last, totalSize, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            WeakCompareAndSetReleaseFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                WeakCompareAndSetReleaseFloat s = ss[index];
                ZZF_Result r = rs[index];
                // touch the result object before running the actor
                int trap = r.evbelix_trap;
                // actor2 writes its part of the result into the same r that actor1 fills at this
                // index.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            last = null;
        }
    }

}
