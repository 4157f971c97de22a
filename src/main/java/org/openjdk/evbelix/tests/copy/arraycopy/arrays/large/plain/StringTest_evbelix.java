/*
 * Runs a two-thread concurrency test in which one thread calls actor1 and the other calls actor2
 * on shared StringTest states, with each actor2 call writing into a paired ZII_Result. sanityCheck
 * first runs the actors once on a single pair, then hands a resource estimator to the config.
 * internalRun creates strideSize*strideCount state/result pairs, starts both workers, sleeps for
 * the configured time and then raises control.stopping. The workers walk all pairs stride by
 * stride and meet at checkpoints on the shared WorkerSync. After each full pass, each worker
 * records and resets its half of the results.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.large.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZII_Result;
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

public final class StringTest_evbelix extends Runner<ZII_Result> {

    /**
     * Shared by the runner and both workers. After each pass it is replaced by whichever worker
     * wins tryStartUpdate, and it is volatile so both workers read the new instance at the top of
     * their next pass.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so if either actor throws on a single
        // pair, the resource check is never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        ZII_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZII_Result r) {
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
        ZII_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZII_Result r) {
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
     * Both actors run once, concurrently, on one fresh state/result pair. The first throwable
     * captured by either thread is rethrown, and the single result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<ZII_Result> counter) throws Throwable {
        StringTest s;
        ZII_Result r;
        s = new StringTest();
        r = new ZII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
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
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        ZII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The thread's result is the number of bytes allocated while its loop ran, taken as
            // the difference of two AllocProfileSupport readings.
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * The strideSize argument here is the full size given to the constructor, so this walks
         * every pair from index 0 to size-1.
         */
        private void evbelix_check_actor1(StringTest[] ss, ZII_Result[] rs, int strideSize) {
            StringTest s;
            for (int i = 0; i < strideSize; i++) {
                s = ss[i];
                s.actor1();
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
        ZII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(StringTest[] ss, ZII_Result[] rs, int strideSize) {
            StringTest s;
            ZII_Result r;
            for (int i = 0; i < strideSize; i++) {
                s = ss[i];
                r = rs[i];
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
     * runWith adds to res rather than assigning, so res[0] accumulates allocated bytes and res[1]
     * accumulates elapsed nanoseconds across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZII_Result> counter;

        public TestResourceEstimator(Counter<ZII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // The time and allocation baselines are taken before the arrays are built, so building
            // them counts toward both totals.
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            StringTest[] ss = new StringTest[size];
            ZII_Result[] rs = new ZII_Result[size];
            StringTest s;
            ZII_Result r;
            for (int c = 0; c < size; c++) {
                s = new StringTest();
                r = new ZII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();

            // If the join is interrupted, this thread's allocation is not added and purge is
            // skipped.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }

            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }

            // Recording happens only after both joins, so each result holds the output of a
            // finished actor2 call.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long nanos = System.nanoTime();
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;

            // res[0] gets the runner's own allocation delta added on top of each thread's figure,
            // so bytes counted by a thread can also appear in this delta.
            res[0] += alloc;
            res[1] += nanos - time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZII_Result> counter) throws Throwable {
        TestResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    @Override
    public ArrayList<CounterThread<ZII_Result>> internalRun() {
        // Both workers index the same arrays. For example, strideSize 100 and strideCount 10 give
        // 1000 pairs, which each worker walks as 10 strides.
        int size = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[size];
        ZII_Result[] rs = new ZII_Result[size];
        StringTest s;
        ZII_Result r;
        for (int c = 0; c < size; c++) {
            s = new StringTest();
            r = new ZII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first sync is built with stopping false, so the first pass always ends with
        // consume_reinit rather than the final consume.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failure to bind is ignored and the test still runs.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<ZII_Result>> threads = new ArrayList<>(2);

        // add threads
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZII_Result> t : threads) {
            t.start();
        }

        // When time is 0 or less there is no sleep, but the workers still make two passes. The
        // first sync says not stopping, and the sync built after that pass copies
        // control.stopping, which is true by then.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers never read this flag directly. It only reaches them when it is copied into the
        // next WorkerSync at the end of a pass.
        control.stopping = true;

        // The threads are returned while still running.
        return threads;
    }

    /**
     * Split 0 covers [0, size/2) and split 1 covers [size/2, size). For size 7 that gives 0..2 and
     * 3..6, so the halves neither overlap nor leave a gap. Results are recorded without being
     * reset.
     */
    public static void evbelix_ni_consume_final(Counter<ZII_Result> counter, StringTest[] ss, ZII_Result[] rs, StringTest s, int size, int split) {
        int start, end;
        start = split * size / 2;
        end = (split + 1) * size / 2;
        ZII_Result r;
        StringTest state;
        for (int i = start; i < end; i++) {
            r = rs[i];
            state = ss[i];
            counter.record(r, 1);
        }
    }

    /**
     * Each result is recorded before its fields are cleared to false and 0, and the state's copy
     * is set to null, so the next pass starts from blank pairs.
     */
    public static void evbelix_consume_reinit(Counter<ZII_Result> counter, StringTest[] ss, ZII_Result[] rs, StringTest s, int size, int split) {
        int start, end;
        start = split * size / 2;
        end = (split + 1) * size / 2;
        ZII_Result r;
        StringTest state;
        for (int i = start; i < end; i++) {
            r = rs[i];
            state = ss[i];
            state.copy = null;
            counter.record(r, 1);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * This is an inner class, not a static one, because it reads config, control and the
     * workerSync field of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest test;

        public EvbelixThread_actor1(StringTest[] ss, ZII_Result[] rs, StringTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZII_Result> evbelix_iteration_actor1() {
            int strideEnd = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 1 binds to the first entry of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int stridePlan = 0;
                // Both workers pass the same sequence 2, 4, 6, and so on to awaitCheckpoint on the
                // same WorkerSync instance. With 3 strides the values are 2, 4 and 6.
                for (int strideStart = 0; strideStart < strideEnd; strideStart += strideSize) {
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
                    stridePlan += 2;
                    s.awaitCheckpoint(stridePlan);
                }
                // Stopping is read from the snapshot s taken at the start of the pass, so a pass
                // already under way always completes.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideEnd, 0);
                    return counter;
                }
                // Split 0 means this worker only records and resets the first half of the pairs.
                evbelix_consume_reinit(counter, ss, rs, null, strideEnd, 0);

                // Only one worker installs the new sync, which copies control.stopping as it
                // stands at that moment. Both workers call postUpdate whether or not they won.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            StringTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;
            StringTest s;
            for (int i = start; i < end; i++) {
                s = ss[i];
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
     * This class mirrors EvbelixThread_actor1, but calls actor2 with the paired result, binds to
     * the second affinity entry and consumes split 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest test;

        public EvbelixThread_actor2(StringTest[] ss, ZII_Result[] rs, StringTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZII_Result> evbelix_iteration_actor2() {
            int strideEnd = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int stridePlan = 0;
                for (int strideStart = 0; strideStart < strideEnd; strideStart += strideSize) {
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
                    stridePlan += 2;
                    s.awaitCheckpoint(stridePlan);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideEnd, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideEnd, 1);

                if (s.tryStartUpdate()) {
                    // The replacement sync is built the same way as in worker 1, so either worker
                    // may be the one that publishes it.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            StringTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;
            StringTest s;
            ZII_Result r;
            for (int i = start; i < end; i++) {
                s = ss[i];
                r = rs[i];
                // The result's evbelix_trap field is read before each actor2 call writes into that
                // result.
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
