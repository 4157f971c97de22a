/*
 * Drives a four-actor concurrency test on S1__S1__S1_S2__S2_S2_Test objects and tallies each
 * object's II_Result in a Counter. sanityCheck first runs one object with four short-lived threads
 * so that exceptions surface early. It then sizes strides through a ResourceEstimator that sums
 * timings and allocation readings. internalRun allocates strideSize × strideCount objects and
 * starts four CounterThreads, each calling one actor method on every object stride by stride and
 * meeting at WorkerSync checkpoints, then sets control.stopping after the configured time. After
 * every round, each thread arbitrates and records its own quarter of the objects.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * Parameterized on II_Result, so every Counter here tallies the II_Result values that arbiter
 * fills.
 */
public final class S1__S1__S1_S2__S2_S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Shared by the four worker threads. Each reads it at the start of a round, and the thread
     * whose tryStartUpdate returns true stores a fresh one; volatile makes that store visible to
     * the others' next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the object held in s. The API check passes null for t, internalRun reads
     * only s, and purge drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, II_Result r) {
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
     * Same as the actor1 API-check thread but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S2__S2_S2_Test t;
        S1__S1__S1_S2__S2_S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2__S2_S2_Test t, S1__S1__S1_S2__S2_S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }


    /**
     * Starts four threads on one fresh object and result, then joins them in actor order. The
     * first thread found with a throwable has it rethrown, which skips the joins and purges of the
     * threads after it. arbiter fills r only after all four joins, and that single result adds one
     * count to the counter.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1__S1_S2__S2_S2_Test t = new S1__S1__S1_S2__S2_S2_Test();
        II_Result r = new II_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // Arbitration must follow the joins so that all four actor calls on t have finished before
        // r is filled.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Calls actor1 on the first size objects in index order and returns the difference between two
     * getAllocatedBytes readings taken around that loop. purge drops the arrays but keeps size.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(
                S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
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

    /**
     * Same as the actor1 resource thread but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(
                S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(
                S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(
                S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Gives config.adjustStrideCount a way to run the test at a trial size. Each runWith adds
     * bytes to estimate[0] and nanoseconds to estimate[1], so repeated calls on the same array
     * accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimate) {
            // Both baselines are taken before the arrays are allocated, so the totals include
            // object creation, the actor threads, arbiter and record.
            long time = System.nanoTime();
            long gc = AllocProfileSupport.getAllocatedBytes();

            S1__S1__S1_S2__S2_S2_Test[] ss = new S1__S1__S1_S2__S2_S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int c = 0; c < size; c++) {
                ss[c] = new S1__S1__S1_S2__S2_S2_Test();
                rs[c] = new II_Result();
            }

            // All four threads share the same ss and rs arrays, each calling a different actor
            // method on every element, so each object is reached by all four actors concurrently.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join has its own try. An interrupt skips that thread's result and purge, but
            // the later threads are still joined and their results added.
            try {
                t1.join();
                // Each thread's own allocation delta goes into estimate[0] here, in addition to
                // the overall delta added at the end.
                estimate[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                estimate[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                estimate[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                estimate[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Runs after the four join attempts, so arbiter reads each result once the actor loops
            // have been waited for.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Every trial result is recorded into the counter given to the estimator, so
            // sanity-check runs also contribute counts.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long timeEnd = System.nanoTime();
            long gcEnd = AllocProfileSupport.getAllocatedBytes();
            // Example: readings of 1000 and 5000 add 4000 to estimate[0] on top of the per-thread
            // deltas.
            estimate[0] += (gcEnd - gc); // in bytes
            estimate[1] += (timeEnd - time); // in nanoseconds
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        // Every runWith call made through adjustStrideCount records its results into this same
        // counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // All four threads share len objects. For example, strideSize 50 and strideCount 4 give
        // 200 objects, walked as four strides in the checkpoint loop and split into quarters of 50
        // for consumption.
        int len = config.strideSize * config.strideCount;

        S1__S1__S1_S2__S2_S2_Test[] ss = new S1__S1__S1_S2__S2_S2_Test[len];
        II_Result[] rs = new II_Result[len];
        for (int c = 0; c < len; c++) {
            ss[c] = new S1__S1__S1_S2__S2_S2_Test();
            rs[c] = new II_Result();
        }
        // Built with four parties and false for stopping. The replacements created later by the
        // workers take control.stopping at the moment they are built.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the threads start, so any WorkerSync a worker builds during the timed
        // window is given false.
        control.stopping = false;
        // A failed bind is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);

        // The workers get null for t and work only on the shared arrays.
        CounterThread<II_Result> t1 = new EvbelixThread_actor1(ss, rs, null);
        threads.add(t1);
        CounterThread<II_Result> t2 = new EvbelixThread_actor2(ss, rs, null);
        threads.add(t2);
        CounterThread<II_Result> t3 = new EvbelixThread_actor3(ss, rs, null);
        threads.add(t3);
        CounterThread<II_Result> t4 = new EvbelixThread_actor4(ss, rs, null);
        threads.add(t4);

        for (CounterThread thread : threads) {
            thread.start();
        }
        // If time is 0 or less there is no wait, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read control.stopping directly; it reaches them only through the next
        // WorkerSync one of them builds. The threads are returned without being joined.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for a stopping round. It arbitrates and records each result in this actor's range
     * but leaves objects and results as they are, because the caller breaks out of its loop right
     * after. The t argument is not read.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test t, int len, int actor) {
        // each actor consumes its own quarter of the results
        int beg = actor * len / 4;
        // Integer division spreads the remainder. With len 10, actors 0–3 get [0,2), [2,5), [5,7)
        // and [7,10), so every index is covered exactly once.
        int end = (actor+1) * len / 4;
        for (int c = beg; c < end; c++) {
            II_Result rr = rs[c];
            ss[c].arbiter(rr);
            counter.record(rr, 1L);
        }
    }

    /**
     * Between rounds, arbitrates and records this actor's quarter as the final pass does, then
     * clears x1, x2, r1 and r2 so the next round starts each object and result from zero.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test t, int len, int actor) {
        int beg = actor * len / 4;
        int end = (actor+1) * len / 4;
        for (int c = beg; c < end; c++) {
            II_Result rr = rs[c];
            S1__S1__S1_S2__S2_S2_Test test = ss[c];
            test.arbiter(rr);
            // The clears come after arbiter and record have already been called with this round's
            // values.
            test.x1 = 0;
            test.x2 = 0;
            counter.record(rr, 1L);
            rr.r1 = 0;
            rr.r2 = 0;
        }
    }

    /**
     * An inner class, so it can read the runner's config, control and workerSync. It runs actor1
     * on every object each round and owns quarter 0 at consumption.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S2_Test t;

        public EvbelixThread_actor1(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<II_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            // Pins this thread to entry 0 of localAffinityMap; the other three actors use entries
            // 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // A local snapshot for the whole round, so a replacement stored by another thread
                // does not change which sync this round waits on.
                WorkerSync ws = workerSync;
                int report = 0;
                // Strides run in order over [begin, begin + s). Because len is s × strideCount,
                // the last stride ends exactly at len; if len is 0 the loop is skipped.
                for (int begin = 0; begin < len; begin += s) {
                    evbelix_stride_actor1(begin, begin + s);
                    // report grows by 4 per stride, matching the four parties given to WorkerSync.
                    // With three strides, the checkpoints are 4, 8 and 12.
                    report += 4;
                    ws.awaitCheckpoint(report);
                }
                // stopping is checked only after all strides, so even the last round finishes
                // every stride before this thread consumes its quarter and exits.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    break;
                }
                // Each thread consumes and clears only its own quarter, so the four calls touch
                // disjoint indices.
                evbelix_consume_reinit(counter, ss, rs, null, len, 0);

                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, passing control.stopping. This is the only path by which the timed
                // stop ends the loop.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread, whether or not it stored the replacement.
                ws.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int begin, int end) {
            S1__S1__S1_S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            // Only actor1 runs here; results are left for the later arbiter call during
            // consumption.
            for (int c = begin; c < end; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            // Drops the array and object references once the thread's work is over.
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, using affinity entry 1 and quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S2_Test t;

        public EvbelixThread_actor2(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync ws = workerSync;
                int report = 0;
                for (int begin = 0; begin < len; begin += s) {
                    evbelix_stride_actor2(begin, begin + s);
                    report += 4;
                    // The same checkpoint values as the other workers, so all four threads meet
                    // after each stride.
                    ws.awaitCheckpoint(report);
                }
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, len, 1);

                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int begin, int end) {
            S1__S1__S1_S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, using affinity entry 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S2_Test t;

        public EvbelixThread_actor3(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync ws = workerSync;
                int report = 0;
                for (int begin = 0; begin < len; begin += s) {
                    evbelix_stride_actor3(begin, begin + s);
                    report += 4;
                    ws.awaitCheckpoint(report);
                }
                if (ws.stopping) {
                    // Actor index 2 covers indices from 2 × len / 4 up to 3 × len / 4.
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, len, 2);

                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int begin, int end) {
            S1__S1__S1_S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, using affinity entry 3 and quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1_S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2__S2_S2_Test t;

        public EvbelixThread_actor4(S1__S1__S1_S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2__S2_S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int len = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync ws = workerSync;
                int report = 0;
                for (int begin = 0; begin < len; begin += s) {
                    evbelix_stride_actor4(begin, begin + s);
                    report += 4;
                    ws.awaitCheckpoint(report);
                }
                if (ws.stopping) {
                    // Actor index 3 covers the last quarter, which ends at len itself because 4 ×
                    // len / 4 equals len.
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, len, 3);

                if (ws.tryStartUpdate()) {
                    // Whichever of the four workers wins tryStartUpdate builds the replacement;
                    // the actor number plays no part.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int begin, int end) {
            S1__S1__S1_S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                // Only actor4 runs here, on the same objects the other three workers visit in this
                // stride.
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
