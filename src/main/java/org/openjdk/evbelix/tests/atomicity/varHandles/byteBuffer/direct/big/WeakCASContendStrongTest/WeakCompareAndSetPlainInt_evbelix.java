/*
 * Drives a two-actor concurrency test in which both worker threads walk the same array of state
 * objects stride by stride. One worker calls actor1 and the other calls actor2 on each element,
 * and they meet at a shared WorkerSync checkpoint after every stride. After each full pass, each
 * thread runs the arbiter and records outcomes for its own half of the array. It then either
 * resets that half with fresh state and cleared results or, once the pass's sync is marked
 * stopping, returns its counter. sanityCheck runs an API check that rethrows actor failures and
 * then a resource estimate that adjusts the stride count, before internalRun builds the arrays,
 * starts the workers, sleeps for the configured time and raises the stop flag.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.WeakCASContendStrongTest;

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

@SuppressWarnings("all")
public final class WeakCompareAndSetPlainInt_evbelix extends Runner<ZZI_Result> {

    /**
     * Barrier shared by both workers for the current pass; volatile because the thread that wins
     * tryStartUpdate swaps in a new one that the other worker must see when it starts its next
     * pass.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetPlainInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> cnt) throws Throwable {
        // An API failure is thrown before any resource sizing is attempted, so the estimator never
        // runs against actors that already fail.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the instance shared with the actor2 thread; purge clears all three
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
                  WeakCompareAndSetPlainInt t;
        WeakCompareAndSetPlainInt s;
        ZZI_Result r;
        public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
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

    /**
     * Counterpart of the actor1 API thread, calling actor2 on the same instance and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
                  WeakCompareAndSetPlainInt t;
        WeakCompareAndSetPlainInt s;
        ZZI_Result r;
        public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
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
     * Both actors share one instance and one result, as in a real run, and each thread is joined
     * with its throwable rethrown before the arbiter reads the final state, so an actor exception
     * surfaces here instead of being recorded as an outcome.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> cnt) throws Throwable {
        WeakCompareAndSetPlainInt test = new WeakCompareAndSetPlainInt();
        ZZI_Result r = new ZZI_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);

        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);

        t1.start();
        t2.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        test.arbiter1(r);
        cnt.record(r, 1);
    }


    /**
     * Runs actor1 over every element of a prepared batch and returns the bytes this thread
     * allocated while doing so, taken as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
                  WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        int length;
        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int length) {
            super("EvbelixThread_ResourceCheck_actor1");
                          this.ss = ss;
            this.rs = rs;
            this.length = length;
        }
        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, length);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }
        private void evbelix_check_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
                          ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays at the same time.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
                  WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        int length;
        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int length) {
            super("EvbelixThread_ResourceCheck_actor2");
                          this.ss = ss;
            this.rs = rs;
            this.length = length;
        }
        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, length);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }
        private void evbelix_check_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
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
     * Estimates cost for a batch of the given length: res[0] accumulates allocated bytes and
     * res[1] elapsed nanoseconds, both added to rather than overwritten, so the caller can sum
     * over repeated calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> cnt;
        public TestResourceEstimator(Counter<ZZI_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int length, long[] res) {
            // measure time and memory
            long before = System.nanoTime();
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();

            WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[length];
            ZZI_Result[] rs = new ZZI_Result[length];

            for (int c = 0; c < length; c++) {
                WeakCompareAndSetPlainInt vb = new WeakCompareAndSetPlainInt();
                ZZI_Result r = new ZZI_Result();
                ss[c] = vb;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, length);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, length);

            t1.start();
            t2.start();

            // An interrupted join is swallowed, in which case that thread's allocation is not
            // added to res[0] and its purge is skipped.
            try { t1.join(); res[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { }
            try { t2.join(); res[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { }

            // Arbiters run only after both actors have finished, and every result is then recorded
            // into the shared counter, so the estimate covers a full actor, arbiter and record
            // cycle.
            for (int i = 0; i < ss.length; i++) {
                ss[i].arbiter1(rs[i]);
            }

            for (int i = 0; i < ss.length; i++) {
                cnt.record(rs[i], 1);
            }

            // These outer readings span setup, both threads, arbitration and recording, not just
            // the actor loops.
            long after = System.nanoTime();
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            res[0] += (bytesAfter - bytesBefore);
            res[1] += (after - before);
        }
    }

    /**
     * adjustStrideCount drives the estimator with lengths of its own choosing; the stride count it
     * settles on is read later through config by internalRun and the workers.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Final drain for one worker: callers pass the total element count as strideSize, and the
     * range is cut into two halves by threadId. With 10 elements thread 0 takes indices 0..4 and
     * thread 1 takes 5..9; with 7, 7*1/2 = 3, so thread 0 takes 0..2 and thread 1 takes 3..6, and
     * the halves cover every index without overlap.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> cnt, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s, int strideSize, int threadId) {
        int firstThreadIncl = strideSize * threadId / 2;
        int lastThreadExcl = strideSize * (threadId + 1) / 2;
        for (int index = firstThreadIncl; index < lastThreadExcl; index++) {
            ZZI_Result r = rs[index];
            ss[index].arbiter1(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Same half split as the final drain, but after arbitrating and recording each element it puts
     * a fresh state object in its slot and clears the result fields, so the next pass starts every
     * element from its initial state.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> cnt, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s, int strideSize, int threadId) {
        int firstThreadIncl = strideSize * threadId / 2;
        int lastThreadExcl = strideSize * (threadId + 1) / 2;
        for (int index = firstThreadIncl; index < lastThreadExcl; index++) {
            ZZI_Result r = rs[index];
            ss[index].arbiter1(r);
            WeakCompareAndSetPlainInt fresh = new WeakCompareAndSetPlainInt();
            ss[index] = fresh;
            // Recording has to come before the reset below, or the counter would see cleared
            // fields instead of the observed outcome.
            cnt.record(r, 1);
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }


    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        WeakCompareAndSetPlainInt test = null;
        int strideSize = config.strideSize;
        // Every element gets its own state and result; with strideSize 4 and strideCount 3 the
        // arrays hold 12 entries, walked as three strides of 4.
        int totalSize = strideSize * config.strideCount;
        WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[totalSize];
        ZZI_Result[] rs = new ZZI_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
            ZZI_Result r = new ZZI_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Two parties, one per actor thread; created before the threads start so their first read
        // of workerSync is never null.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure here is ignored; each worker binds itself to its own entry of
        // localAffinityMap later.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // assume bad affinity is not fatal
            }
        }
        ArrayList<CounterThread<ZZI_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ss, rs, test));

        threads.add(new EvbelixThread_actor2(ss, rs, test));

        for (CounterThread<ZZI_Result> t : threads) {
            t.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }

        // Raising the flag does not stop the workers directly: it is copied into the next
        // WorkerSync built between passes, so the first sync, created with false, always leads to
        // at least one more pass.
        control.stopping = true;

        // The threads are returned still running; their counters come from internalRun when each
        // one finishes.
        return threads;
    }

    /**
     * actor1 worker, bound to localAffinityMap[0] when local affinity is on, and owner of the
     * lower half of the array in each drain.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
                  WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetPlainInt test;

        public EvbelixThread_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test) {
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
            int strideSize = config.strideSize;
            int totalSize = config.strideCount * strideSize;
            int incrementAlignedStep = strideSize;
            Counter<ZZI_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            do {
                // The barrier is read once per pass, so a replacement installed by the other
                // worker is only picked up at the start of the next pass.
                WorkerSync sync = workerSync;
                int epoch = 0;
                for (int index = 0; index < totalSize; index += incrementAlignedStep) {
                    evbelix_stride_actor1(index, index + incrementAlignedStep);
                    // Epoch grows by 2 per stride, so with three strides the checkpoints awaited
                    // are 2, 4 and 6, and neither worker moves on to the next stride before the
                    // other reaches the same checkpoint.
                    epoch += 2;
                    sync.awaitCheckpoint(epoch);
                }
                // stopping was fixed when this sync was constructed, so both workers reach the
                // same decision for a given pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, totalSize, 0);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, totalSize, 0);
                    // Only the thread that wins tryStartUpdate installs the next barrier, carrying
                    // the current control.stopping; both threads then call postUpdate.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            } while(true);
        }
        private void evbelix_stride_actor1(int from, int to) {
            WeakCompareAndSetPlainInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                WeakCompareAndSetPlainInt s = ss[index];
                ZZI_Result r = rs[index];
                int o = r.evbelix_trap;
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
     * Mirror of the actor1 worker: binds to localAffinityMap[1], calls actor2 on each element and
     * drains the upper half (threadId 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
                  WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetPlainInt test;

        public EvbelixThread_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test) {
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
            int strideSize = config.strideSize;
            int totalSize = config.strideCount * strideSize;
            int incrementAlignedStep = strideSize;
            Counter<ZZI_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                WorkerSync sync = workerSync;
                int epoch = 0;
                for (int index = 0; index < totalSize; index += incrementAlignedStep) {
                    evbelix_stride_actor2(index, index + incrementAlignedStep);
                    epoch += 2;
                    sync.awaitCheckpoint(epoch);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, totalSize, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, totalSize, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            } while(true);
        }
        private void evbelix_stride_actor2(int from, int to) {
            WeakCompareAndSetPlainInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                WeakCompareAndSetPlainInt s = ss[index];
                ZZI_Result r = rs[index];
                int o = r.evbelix_trap;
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
