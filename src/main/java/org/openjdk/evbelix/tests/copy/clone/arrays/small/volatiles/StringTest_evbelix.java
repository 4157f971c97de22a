/*
 * Runs a two-thread stress test: one thread calls actor1 and the other calls actor2(r) on the same
 * StringTest objects, and each ZIL_Result outcome is counted. sanityCheck first runs a single
 * object pair once, then runs a resource estimator that sets the stride count. internalRun then
 * allocates strideSize*strideCount object/result pairs, starts two CounterThread workers and
 * sleeps for config.time ms before raising control.stopping. The workers step through the arrays
 * in strides and meet at a shared WorkerSync checkpoint after each stride. After each full pass,
 * each worker counts its half of the results, then either resets them for another pass or stops.
 */
package org.openjdk.evbelix.tests.copy.clone.arrays.small.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIL_Result;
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

public final class StringTest_evbelix extends Runner<ZIL_Result> {
    /**
     * Replaced after each pass by whichever worker wins tryStartUpdate. It is volatile so the
     * other worker sees the new instance when it reads the field at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZIL_Result> counts) throws Throwable {
        // The API check comes first, so a failing actor is rethrown before any timing or
        // allocation runs are made.
        evbelix_sanityCheck_API(counts);
        evbelix_sanityCheck_Resource(counts);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZIL_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZIL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<ZIL_Result> counts) throws Throwable {
        StringTest t = new StringTest();
        ZIL_Result r = new ZIL_Result();
        // The first constructor argument is unused here, so null is passed; both threads share the
        // same test object and result.
        VoidThread jct0 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread jct1 = new EvbelixThread_APICheck_actor2(null, t, r);
        jct0.start();
        jct1.start();
        jct0.join();
        // A failure inside a thread is kept by the thread and rethrown here, only after join, so
        // the sanity check reports it as its own exception.
        if (jct0.throwable() != null) throw jct0.throwable();
        jct0.purge();
        jct1.join();
        if (jct1.throwable() != null) throw jct1.throwable();
        jct1.purge();
        // This records the single outcome only after both threads have finished, so r holds the
        // final values written by actor2.
        counts.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The return value is the number of bytes this thread allocated while running its
            // loop, read from AllocProfileSupport before and after.
            return AllocProfileSupport.getAllocatedBytes() - startSize;
        }

        private void evbelix_check_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startSize;
        }

        private void evbelix_check_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Each index pairs ss[i] with rs[i], the same slot the other thread's actor1 uses,
                // so the two actors race on the same object.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZIL_Result> counter;

        public TestResourceEstimator(Counter<ZIL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            // sink[0] collects allocated byte counts: each thread's own delta plus the delta over
            // the whole run. sink[1] collects elapsed nanoseconds. Both are added to, not
            // overwritten, so one sink can sum several calls.
            long startNanos = System.nanoTime();
            long startSize = AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[size];
            ZIL_Result[] rs = new ZIL_Result[size];
            for (int i = 0; i < size; i++) {
                StringTest t = new StringTest();
                rs[i] = new ZIL_Result();
                ss[i] = t;
            }
            LongThread consumer0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread consumer1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            consumer0.start();
            consumer1.start();
            // If the join is interrupted, that thread's result is not added and purge is skipped;
            // the run still goes on.
            try {
                consumer0.join();
                sink[0] += consumer0.result();
                consumer0.purge();
            } catch (InterruptedException e) {}
            try {
                consumer1.join();
                sink[0] += consumer1.result();
                consumer1.purge();
            } catch (InterruptedException e) {}
            // Results are counted only after both joins, so no slot is read while an actor may
            // still be writing it.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long finishNanos = System.nanoTime();
            long finishSize = AllocProfileSupport.getAllocatedBytes();
            sink[0] += finishSize - startSize;
            sink[1] += finishNanos - startNanos;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZIL_Result> counts) throws Throwable {
        // Passes the counter in so that outcomes seen during the estimation runs are also recorded
        // in counts.
        config.adjustStrideCount(new TestResourceEstimator(counts));
    }

    @Override
    public ArrayList<CounterThread<ZIL_Result>> internalRun() {
        // Every object is allocated up front, so the timed loop does no allocation of its own for
        // test objects; for example, strideSize 100 with strideCount 10 gives 1000 pairs.
        int totalSize = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[totalSize];
        ZIL_Result[] rs = new ZIL_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            StringTest t = new StringTest();
            ss[i] = t;
            rs[i] = new ZIL_Result();
        }
        // The first sync object starts in the not-stopping state, matching control.stopping, which
        // is cleared on the next line.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding is best-effort: a failure is ignored and the test runs without affinity
                // for this thread.
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<ZIL_Result>> jctList = new ArrayList<>(2);
        jctList.add(new EvbelixThread_actor1(ss, rs, null));
        jctList.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread t : jctList) {
            t.start();
        }
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The threads are not joined here. Setting the flag only affects the WorkerSync objects
        // created after this point, and the caller receives the running threads to collect their
        // counters.
        control.stopping = true;
        return jctList;
    }

    public static void evbelix_ni_consume_final(Counter<ZIL_Result> cnt, StringTest[] ss, ZIL_Result[] rs, StringTest test, int size, int threadId) {
        // Each thread takes one half of the range, and the integer division makes the halves meet
        // exactly; for example, with size 7, thread 0 gets [0,3) and thread 1 gets [3,7).
        int off1 = ((threadId + 0) * size) / 2;
        int off2 = ((threadId + 1) * size) / 2;
        for (int i = off1; i < off2; i++) {
            ZIL_Result r = rs[i];
            StringTest s = ss[i];
            // This is the final pass, so results are only counted and not reset.
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<ZIL_Result> cnt, StringTest[] ss, ZIL_Result[] rs, StringTest test, int size, int threadId) {
        int off1 = ((threadId + 0) * size) / 2;
        int off2 = ((threadId + 1) * size) / 2;
        for (int i = off1; i < off2; i++) {
            ZIL_Result r = rs[i];
            StringTest s = ss[i];
            // The reset comes after cnt.record so that the outcome of this pass is counted before
            // the fields are cleared for the next pass.
            s.copy = null;
            cnt.record(r, 1);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = null;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest test;

        public EvbelixThread_actor1(StringTest[] ss, ZIL_Result[] rs, StringTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZIL_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZIL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once into a local, so the whole pass uses the same WorkerSync
                // even if the other thread publishes a new one partway through.
                WorkerSync s = workerSync;
                int checkpointIter = 0;
                for (int start = 0; start < totalSize; start += strideSize) {
                    evbelix_stride_actor1(start, start + strideSize);
                    // The checkpoint number goes up by 2 for each stride, and awaitCheckpoint
                    // keeps both workers in step, so neither runs ahead into a stride the other
                    // has not reached.
                    checkpointIter += 2;
                    s.awaitCheckpoint(checkpointIter);
                }
                // The stop flag is the one fixed when this WorkerSync was built, so a stop
                // requested during a pass takes effect only after the next pass completes.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 0);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 0);
                if (s.tryStartUpdate()) {
                    // Only one thread builds the next sync object, and it copies the current
                    // control.stopping into it. postUpdate is called by both threads afterwards,
                    // so each one sees the new sync at the start of its next pass.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor1(int start, int end) {
            StringTest[] ss = this.ss;
            ZIL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest test;

        public EvbelixThread_actor2(StringTest[] ss, ZIL_Result[] rs, StringTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZIL_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZIL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Uses the second entry of the affinity map, while actor1 uses the first, so the
                // two workers run on their assigned CPUs.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpointIter = 0;
                for (int start = 0; start < totalSize; start += strideSize) {
                    evbelix_stride_actor2(start, start + strideSize);
                    checkpointIter += 2;
                    s.awaitCheckpoint(checkpointIter);
                }
                if (s.stopping) {
                    // threadId 1 makes this thread handle the upper half of the results, so
                    // together with actor1's lower half every slot is counted exactly once.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor2(int start, int end) {
            StringTest[] ss = this.ss;
            ZIL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                StringTest s = ss[i];
                ZIL_Result r = rs[i];
                int trap = r.evbelix_trap;
                // actor2 writes into the same rs[i] that the consume step later counts, while
                // actor1 on the other thread works on the same ss[i].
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
