/*
 * Runs a two-thread stress test over arrays of CompareAndSetInt states, each paired with a
 * ZZI_Result, and tallies the outcomes in Counters. sanityCheck first runs actor1 and actor2 once
 * on a single state, arbitrates it and records the result. It then hands the config an estimator
 * that repeats this pattern over i states, summing allocated bytes and elapsed time. internalRun
 * allocates strideSize*strideCount states, starts one worker per actor, sleeps for config.time
 * milliseconds and then raises control.stopping. Each worker walks the array in stride-sized
 * chunks, meeting its peer at WorkerSync checkpoints, then arbitrates, records and resets its own
 * half before the next pass.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.big.CASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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

public final class CompareAndSetInt_evbelix extends Runner<ZZI_Result> {
    /**
     * Shared by both workers: each reads it once per pass, and whichever worker wins
     * tryStartUpdate replaces it. It is volatile so the peer sees the new instance on its next
     * read.
     */
    volatile WorkerSync workerSync;

    public CompareAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> r) throws Throwable {
        // The API run comes first; the resource run then records more results into the same
        // counter while the config tunes its stride count.
        evbelix_sanityCheck_API(r);
        evbelix_sanityCheck_Resource(r);
    }

    /**
     * One-shot thread for the API check that runs actor1 on the shared state; t is carried but
     * never read by internalRun, and purge drops all references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndSetInt t;
        CompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndSetInt t;
        CompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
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
     * Both actors run concurrently on one fresh state and result, and any throwable from a thread
     * is rethrown. arbiter1 runs only after both joins, so it sees both actors' final writes.
     * Exactly one result is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
        CompareAndSetInt state = new CompareAndSetInt();
        ZZI_Result result = new ZZI_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, result);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        state.arbiter1(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first size states. Returns the change in
     * AllocProfileSupport.getAllocatedBytes across that pass, which runWith adds to out[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            {
                for (int i = 0; i < size; i++) {
                    CompareAndSetInt s = ss[i];
                    ZZI_Result r = rs[i];
                    s.actor1(r);
                }
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same states and results.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            {
                for (int i = 0; i < size; i++) {
                    CompareAndSetInt s = ss[i];
                    ZZI_Result r = rs[i];
                    s.actor2(r);
                }
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount. Each runWith(i, out) call adds allocated bytes to out[0]
     * and elapsed nanoseconds to out[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int i, long[] out) {
            // With i = 0 the arrays are empty, so both threads do no work and nothing is recorded,
            // but out[1] still grows by the elapsed time.
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            CompareAndSetInt[] ss = new CompareAndSetInt[i];
            ZZI_Result[] res = new ZZI_Result[i];
            for (int c = 0; c < i; c++) {
                CompareAndSetInt s = new CompareAndSetInt();
                ZZI_Result r = new ZZI_Result();
                ss[c] = s;
                res[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, res, i);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, res, i);
            t1.start();
            t2.start();
            // If the join is interrupted, this thread's allocation is not added and purge is
            // skipped; the next thread is still joined.
            try {
                t1.join();
                out[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Do not care
            }
            try {
                t2.join();
                out[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Do not care
            }
            // Arbitration waits until both joins are done so each result reflects both actors;
            // recording happens in a separate loop after every result is final.
            for (int c = 0; c < i; c++) {
                ss[c].arbiter1(res[c]);
            }
            for (int c = 0; c < i; c++) {
                counter.record(res[c], 1L);
            }
            long finish = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Adds the caller-side delta on top of the two thread deltas already summed into
            // out[0].
            out[0] += (endAlloc - startAlloc);
            out[1] += (finish - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {

        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // Total number of states per pass; for example, strideSize 100 and strideCount 5 give 500.
        int stride = config.strideSize * config.strideCount;
        CompareAndSetInt[] ss = new CompareAndSetInt[stride];
        ZZI_Result[] rs = new ZZI_Result[stride];
        for (int c = 0; c < stride; c++) {
            CompareAndSetInt s = new CompareAndSetInt();
            ZZI_Result r = new ZZI_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The 2 matches the two worker threads, and the false means the first pass does not stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start. Each replacement WorkerSync copies this flag, so a
        // stop request only takes effect at a pass boundary.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore any errors
            }
        }
        ArrayList<CounterThread<ZZI_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZI_Result> t : threads) {
            t.start();
        }
        // When config.time is 0 or less, stopping is raised at once, but the initial WorkerSync
        // was built with false, so at least one full pass still runs.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do not care
            }
        }
        control.stopping = true;
        // The threads are returned still running; the caller collects their counters.
        return threads;
    }

    /**
     * Splits [0, stride) between the two actors by index. For stride 5, actor 0 gets 5*0/2=0 up to
     * 5*1/2=2, and actor 1 gets 2 up to 5*2/2=5, so odd sizes are covered with no overlap. The
     * final pass arbitrates and records without resetting anything.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test, int stride, int actor) {
        int start = stride * actor / 2;
        int end = stride * (actor + 1) / 2;
        for (int c = start; c < end; c++) {
            ZZI_Result r = rs[c];
            {
                ss[c].arbiter1(r);
                counter.record(r, 1L);
            }
        }
    }

    /**
     * Uses the same halving as the final consume, but after recording it swaps in a new state and
     * clears r1, r2 and r3 so the next pass starts from fresh objects.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test, int stride, int actor) {
        int start = stride * actor / 2;
        int end = stride * (actor + 1) / 2;
        for (int c = start; c < end; c++) {
            ZZI_Result r = rs[c];
            {
                ss[c].arbiter1(r);
                ss[c] = new CompareAndSetInt();
                // Recording comes before the field resets below, which would otherwise wipe the
                // values being counted.
                counter.record(r, 1L);
                r.r1 = false;
                r.r2 = false;
                r.r3 = 0;
            }
        }
    }

    /**
     * Non-static so it can read config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        CompareAndSetInt test;

        public EvbelixThread_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Entry 0 of localAffinityMap belongs to actor1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per pass so that every checkpoint and the update step below use the
                // same instance, even after the peer replaces the field.
                WorkerSync sync = workerSync;
                int mySync = 0;
                for (int key = 0; key < stride; key += strideSize) {
                    evbelix_stride_actor1(key, key + strideSize);
                    // Both actors step through the same values, one per chunk. With strideCount 3
                    // the checkpoints are 2, 4 and 6, keeping the two threads on the same chunk.
                    mySync += 2;
                    sync.awaitCheckpoint(mySync);
                }
                // Checked only after a full pass, so every state in that pass has been run by both
                // actors. Its results are then consumed by the final pass below instead of being
                // reset.
                if (sync.stopping) {
                    break;
                }
                // Actor index 0 consumes and resets the first half of the arrays.
                evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                // Only the winner builds the replacement, which carries the current
                // control.stopping into the next pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers whether or not they won tryStartUpdate.
                sync.postUpdate();
            }
            // Records the last pass's results without resetting them, since no further pass
            // follows.
            evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int start, int finish) {
            final CompareAndSetInt[] ss = this.ss;
            final ZZI_Result[] rs = this.rs;

            for (int c = start; c < finish; c++) {
                CompareAndSetInt s = ss[c];
                ZZI_Result r = rs[c];

                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Mirror of EvbelixThread_actor1 that calls actor2, binds to affinity entry 1 and consumes the
     * second half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        CompareAndSetInt test;

        public EvbelixThread_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Per-pass snapshot, as in actor1, so that both workers use one WorkerSync for all
                // of a pass's checkpoints.
                WorkerSync sync = workerSync;
                int mySync = 0;
                for (int key = 0; key < stride; key += strideSize) {
                    evbelix_stride_actor2(key, key + strideSize);
                    mySync += 2;
                    sync.awaitCheckpoint(mySync);
                }
                if (sync.stopping) {
                    break;
                }
                // Actor index 1 selects the second half, so the two workers never reset the same
                // slot.
                evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final consume of the second half after the stop flag is seen; the counter is
            // returned to the caller.
            evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int finish) {
            final CompareAndSetInt[] ss = this.ss;
            final ZZI_Result[] rs = this.rs;

            for (int c = start; c < finish; c++) {
                CompareAndSetInt s = ss[c];
                ZZI_Result r = rs[c];

                int trap = r.evbelix_trap;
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
