/*
 * Runs a two-thread concurrency test in which actor1 and actor2 work on arrays of GetAndSetInt
 * objects and III_Result holders, and every outcome is tallied in a Counter. sanityCheck first
 * races both actors once on a single object. It then hands an estimator to
 * config.adjustStrideCount, which runs whole batches and reports how much they allocated and how
 * long they took. internalRun fills totalSize pairs, starts one worker per actor, sleeps for
 * config.time milliseconds and then raises control.stopping. The workers walk the shared arrays
 * stride by stride, meeting at WorkerSync checkpoints, and each one arbitrates its own half of the
 * results.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.GetAndSetTest;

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

public final class GetAndSetInt_evbelix extends Runner<III_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate. It is volatile so that the
     * other worker sees the new instance when it reads the field at the start of its next round.
     */
    volatile WorkerSync workerSync;

    public GetAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first; if an actor throws there, the exception propagates and the
        // resource estimation never starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state object, writing into the shared result. purge drops all
     * three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndSetInt t;
        GetAndSetInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(GetAndSetInt t, GetAndSetInt s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            this.t = null; s = null; this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndSetInt t;
        GetAndSetInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(GetAndSetInt t, GetAndSetInt s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            this.t = null; s = null; this.r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        GetAndSetInt s = new GetAndSetInt();
        III_Result r = new III_Result();
        // Both threads get the same s and r, so the two actors really race on one object.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        // An actor's failure is rethrown to the caller, so arbiter1 and the recording only happen
        // after both threads finished without one.
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        // Called only after both joins, so the arbiter sees the final state of s and r.
        s.arbiter1(r);
        counter.record(r, 1);
    }


    /**
     * Returns the number of bytes that AllocProfileSupport reports as allocated while actor1 runs
     * over the first size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        GetAndSetInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem1;
        }

        private void evbelix_check_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        GetAndSetInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem1;
        }

        private void evbelix_check_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Each runWith call builds size fresh pairs, runs both actors over them, arbitrates, and
     * records every result into the shared counter. It adds bytes to sizeEstimate[0] and
     * nanoseconds to sizeEstimate[1]; because it uses +=, the caller's array sums across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sizeEstimate) {
            long timeStart = System.nanoTime();
            long mem = AllocProfileSupport.getAllocatedBytes();

            GetAndSetInt[] ss = new GetAndSetInt[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                GetAndSetInt s = new GetAndSetInt();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1, t2;
            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // If the join is interrupted, that thread's allocation is not added and purge is
            // skipped, but the estimate still completes.
            try {
                t1.join();
                sizeEstimate[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // cannot do anything about it -- this is a resource estimation run
            }
            try {
                t2.join();
                sizeEstimate[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // cannot do anything about it -- this is a resource estimation run
            }

            // Arbitration waits until both joins have returned, so it reads completed results.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long timeStop = System.nanoTime();
            long allocated = AllocProfileSupport.getAllocatedBytes();

            // The sum is both threads' figures plus the change measured over the whole call. For
            // example, threads reporting 1000 and 1200 bytes and a whole-call delta of 5000 add
            // 7200.
            sizeEstimate[0] += (allocated - mem);
            sizeEstimate[1] += (timeStop - timeStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // Results recorded during estimation go into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Worker for actor1. It is an inner class, so it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        GetAndSetInt[] ss;
        III_Result[] rs;

        GetAndSetInt test;

        public EvbelixThread_actor1(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // With strideSize 100 and strideCount 5, totalSize is 500 and each round runs 5
            // strides.
            final int totalSize = config.strideSize * config.strideCount;
            final int internalStride = config.strideSize;

            Counter<III_Result> cnt = new Counter<>();

            // actor1 binds to slot 0 of the affinity map; actor2 uses slot 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            LOOP: while (true) {
                // The field is read once per round, so the stride loop and the stop check both use
                // the same instance even if the other worker replaces it.
                final WorkerSync evbelix_sync = workerSync;

                // Stride loop
                int checkpoint = 0;
                for (int s = 0; s < totalSize; s += internalStride) {
                    evbelix_stride_actor1(s, s + internalStride);
                    // Both workers pass the same sequence to awaitCheckpoint, for example 2, 4, 6,
                    // 8, 10 for 5 strides, so they meet after every stride.
                    checkpoint += 2;
                    evbelix_sync.awaitCheckpoint(checkpoint);
                }

                // check if time is up, and if this is the last iteration
                final boolean stopping = evbelix_sync.stopping;
                // The flag comes from the sync captured at the start of the round. A sync created
                // after control.stopping was set carries true, so the next round ends the loop.
                if (stopping) {
                    // id 0 handles the lower half. With totalSize 500, that is indices 0 to 249,
                    // while actor2 handles 250 to 499.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 0);
                    break LOOP;
                } else {
                    // Not stopping, so this worker arbitrates and counts its half, then resets it
                    // for another round.
                    evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 0);
                }

                // try updating the sync
                if (evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor1 on indices from up to but not including to. Since totalSize is strideCount
         * times strideSize, to never exceeds totalSize.
         */
        private void evbelix_stride_actor1(final int from, final int to) {
                final GetAndSetInt[] ss = this.ss;
                final III_Result[] rs = this.rs;
                for (int i = from; i < to; i++) {
                    final GetAndSetInt s = ss[i];
                    final III_Result r = rs[i];
                    final int trap = r.evbelix_trap;
                    s.actor1(r);
                }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
            test = null;
        }
    }

    public static void evbelix_ni_consume_final(Counter<III_Result> cnt, GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test,
                                    int totalSize, int id) {
        // Splits the indices into two halves by id. With totalSize 5, id 0 covers 0 to 1 and id 1
        // covers 2 to 4, so every index is arbitrated exactly once.
        int from = (totalSize*id)/2;
        int to = (totalSize*(id+1))/2;
        for (int t = from; t < to; t++) {
            III_Result r = rs[t];
            ss[t].arbiter1(r);
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<III_Result> cnt, GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test,
                                  int totalSize, int id) {
        int from = (totalSize*id)/2;
        int to = (totalSize*(id+1))/2;
        for (int t = from; t < to; t++) {
            III_Result r = rs[t];
            ss[t].arbiter1(r);
            // A fresh state object and zeroed result fields mean the next round starts from a new
            // state rather than from leftovers of this one.
            ss[t] = new GetAndSetInt();
            cnt.record(r, 1);
            r.r1 = r.r2 = r.r3 =  0;
        }
    }

    /**
     * Mirror of the actor1 worker. It binds to affinity slot 1, runs actor2, and consumes the
     * upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        GetAndSetInt[] ss;
        III_Result[] rs;

        GetAndSetInt test;

        public EvbelixThread_actor2(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int internalStride = config.strideSize;

            Counter<III_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            LOOP: while (true) {
                final WorkerSync evbelix_sync = workerSync;

                // Stride loop
                int checkpoint = 0;
                // Same stride and checkpoint sequence as actor1, so both workers meet at matching
                // checkpoint values.
                for (int s = 0; s < totalSize; s += internalStride) {
                    evbelix_stride_actor2(s, s + internalStride);
                    checkpoint += 2;
                    evbelix_sync.awaitCheckpoint(checkpoint);
                }

                // check if time is up, and if this is the last iteration
                final boolean stopping = evbelix_sync.stopping;
                if (stopping) {
                    // id 1 consumes from totalSize/2 to totalSize, complementing actor1's half.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 1);
                    break LOOP;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 1);
                }

                // try updating the sync
                if (evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor2(final int from, final int to) {
                final GetAndSetInt[] ss = this.ss;
                final III_Result[] rs = this.rs;
                for (int i = from; i < to; i++) {
                    final GetAndSetInt s = ss[i];
                    final III_Result r = rs[i];
                    final int trap = r.evbelix_trap;
                    s.actor2(r);
                }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
            test = null;
        }
    }

    /**
     * Builds the shared arrays, installs the first sync, starts both workers, waits for
     * config.time and raises the stop flag. It returns the threads while they may still be
     * running.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        int totalSize = config.strideSize * config.strideCount;
        GetAndSetInt[] ss = new GetAndSetInt[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new GetAndSetInt();
            rs[c] = new III_Result();
        }
        // The first sync is always created with stopping false, so the first round always ends in
        // reinit.
        final WorkerSync testSync = new WorkerSync(false, 2, config.spinLoopStyle);
        this.workerSync = testSync;
        // Reset before the workers start, so a sync installed during an early update does not stop
        // the run too soon.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // cannot do anything about it
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<III_Result> thread : threads) {
            thread.start();
        }
        // When time is not positive, stopping is raised at once. Round one uses the initial
        // non-stopping sync, and the sync installed after it usually carries true, so a second
        // round ends the run.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Interrupted from outside
            }
        }
        // From here on, any WorkerSync that a worker installs carries stopping true, and the round
        // using it is the last.
        control.stopping = true;
        return threads;
    }
}
