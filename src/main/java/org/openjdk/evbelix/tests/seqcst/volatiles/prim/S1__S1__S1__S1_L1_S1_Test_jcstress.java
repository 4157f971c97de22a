/*
 * Runs a four-actor concurrency test over arrays of S1__S1__S1__S1_L1_S1_Test instances and
 * tallies the II_Result outcomes in Counter objects. sanityCheck first runs the actors once on a
 * single instance, then runs measured batches through an estimator that config uses to adjust its
 * stride count. internalRun then builds strideSize * strideCount instance/result pairs and starts
 * four worker threads that call actor1 to actor4 on every instance, stride by stride. It sets
 * control.stopping after config.time milliseconds. Workers share the arrays and the volatile
 * workerSync, meet at a checkpoint after each stride, and after each round each one judges and
 * records its own quarter of the entries.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class S1__S1__S1__S1_L1_S1_Test_jcstress extends Runner<II_Result> {
    /**
     * Barrier for the current round. It is volatile because a worker replaces it between rounds
     * and the others read it again at the start of each round. internalRun sets it before starting
     * any worker thread.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1__S1_L1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        // Runs first, so a throwable from an actor propagates out of sanityCheck before the
        // resource check begins. Both checks record into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one call of actor1 on the single sanity-check instance. purge clears the fields once
     * the thread has been joined, which is why they are not final.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test outer;
        S1__S1__S1__S1_L1_S1_Test test; // cannot be final, need to purge
        II_Result result; // cannot be final, need to purge
        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_L1_S1_Test outer, S1__S1__S1__S1_L1_S1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // actor1 takes no argument, so the result held by this thread is never touched here.
            test.actor1();
        }

        @Override
        public void purge() {
            outer = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, calling actor2 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test outer;
        S1__S1__S1__S1_L1_S1_Test test; // cannot be final, need to purge
        II_Result result; // cannot be final, need to purge
        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_L1_S1_Test outer, S1__S1__S1__S1_L1_S1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            outer = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, calling actor3 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test outer;
        S1__S1__S1__S1_L1_S1_Test test; // cannot be final, need to purge
        II_Result result; // cannot be final, need to purge
        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_L1_S1_Test outer, S1__S1__S1__S1_L1_S1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            outer = null;
            test = null;
            result = null;
        }
    }

    /**
     * Differs from the other three wrappers: actor4 is the only actor handed the shared II_Result,
     * which the arbiter later reads.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test outer;
        S1__S1__S1__S1_L1_S1_Test test; // cannot be final, need to purge
        II_Result result; // cannot be final, need to purge
        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_L1_S1_Test outer, S1__S1__S1__S1_L1_S1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.outer = outer;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4(result);
        }

        @Override
        public void purge() {
            outer = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs one instance through all four actors on real threads, then judges it once. This checks
     * that the actor and arbiter calls complete without throwing.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1__S1__S1_L1_S1_Test test = new S1__S1__S1__S1_L1_S1_Test();
        II_Result result = new II_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads start before any join, so the actors can overlap on the shared
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in actor order. The first non-null throwable is rethrown at once, ending the
        // check before the arbiter runs.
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

        // arbiter runs only after every actor thread has been joined, so it follows all their
        // writes. Exactly one result is recorded for this check.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the bytes allocated meanwhile. The
     * value is the difference between two AllocProfileSupport readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss; // cannot be final, need to purge
        II_Result[] rs; // cannot be final, need to purge
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            allocated = AllocProfileSupport.getAllocatedBytes() - allocated;
            return allocated;
        }

        /**
         * rs is passed in but not used here, because actor1 takes no result.
         */
        private void evbelix_check_actor1(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int size) {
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
     * Same measurement as the actor1 resource thread, applied to actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss; // cannot be final, need to purge
        II_Result[] rs; // cannot be final, need to purge
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            allocated = AllocProfileSupport.getAllocatedBytes() - allocated;
            return allocated;
        }

        private void evbelix_check_actor2(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int size) {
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
     * Same measurement as the actor1 resource thread, applied to actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss; // cannot be final, need to purge
        II_Result[] rs; // cannot be final, need to purge
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            allocated = AllocProfileSupport.getAllocatedBytes() - allocated;
            return allocated;
        }

        private void evbelix_check_actor3(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int size) {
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
     * Same measurement as the other resource threads, but actor4 needs each instance paired with
     * its result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss; // cannot be final, need to purge
        II_Result[] rs; // cannot be final, need to purge
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            allocated = AllocProfileSupport.getAllocatedBytes() - allocated;
            return allocated;
        }

        /**
         * Index i pairs ss[i] with rs[i]; both arrays must hold at least size entries.
         */
        private void evbelix_check_actor4(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one measured batch per runWith call and records every outcome into the counter given at
     * construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into results rather than overwriting it. results[0] collects allocated bytes
         * and results[1] elapsed nanoseconds, so repeated calls with the same array add up.
         */
        @Override
        public void runWith(int size, long[] results) {
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // All instances and results are allocated here, inside the measured window that starts
            // with startAlloc.
            S1__S1__S1__S1_L1_S1_Test[] ss = new S1__S1__S1__S1_L1_S1_Test[size];
            II_Result[] rs = new II_Result[size];

            for (int c = 0; c < size; c++) {
                S1__S1__S1__S1_L1_S1_Test test = new S1__S1__S1__S1_L1_S1_Test();
                II_Result result = new II_Result();
                ss[c] = test;
                rs[c] = result;
            }

            // Each thread walks the whole batch with its own actor, so every instance is touched
            // by all four actors.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed. That thread's allocation count is then not added,
            // and it is not purged.
            try {
                t1.join();
                // Adds the bytes this actor's thread allocated during its loop.
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Arbiters run only after all joins, so each sees the writes of all four actors on its
            // instance.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Recording happens in a separate pass after every arbiter call has finished.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // Both deltas span the whole method, from array creation to recording.
            results[0] += (endAlloc - startAlloc); // allocated mem
            results[1] += (endTime - start);       // time
        }
    }

    /**
     * Passes the estimator to config.adjustStrideCount. Any runWith calls it makes record into the
     * same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 50 give 5000 pairs, which are reused for
        // every round.
        int size = config.strideSize * config.strideCount;
        S1__S1__S1__S1_L1_S1_Test[] ss = new S1__S1__S1__S1_L1_S1_Test[size];
        II_Result[] rs = new II_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1__S1__S1_L1_S1_Test();
            rs[c] = new II_Result();
        }
        // Built with stopping false, so even when config.time is 0 the workers complete at least
        // one full round. Only after that round can a replacement sync carry stopping true.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any worker starts, because each replacement WorkerSync copies this flag
        // when it is created.
        control.stopping = false;

        // bind the main thread to CPU
        if (config.localAffinity) {
            // A failed bind is ignored and the main thread stays unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing.
            }
        }

        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        // Every worker gets null for its test argument; all four work on the shared ss and rs
        // arrays instead.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread thread : threads)
            thread.start();

        // With a time of 0 or less the sleep is skipped and stopping is set at once.
        if (config.time > 0) {
            try {
                // An interrupt only shortens the wait; the stop flag below is still set.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing.
            }
        }
        // Workers see this only through a WorkerSync created after it. They still run that sync's
        // full round before the final consume, and the threads are returned while still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Same quarter split as evbelix_consume_reinit, but used for the last round only, so nothing
     * is reset.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test test, int size, int id) {
        // size * 4 must fit in an int for these bounds to be right. The split is the same as in
        // evbelix_consume_reinit.
        int from1 = (size * id) / 4;
        int to1 = (size * (id + 1)) / 4;
        for (int c = from1; c < to1; c++) {
            II_Result r = rs[c];
            // Nothing is reset afterward, so the entries keep this last round's values.
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Called by each worker after a round that is not the last, to judge and record its quarter
     * and then zero it for reuse. The test argument is not used.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test test, int size, int id) {
        // For example, size 10 gives id 0 → [0,2), 1 → [2,5), 2 → [5,7) and 3 → [7,10). The four
        // ranges cover the array with no gap or overlap even when size is not a multiple of 4.
        int from = (size * id) / 4;
        int to = (size * (id + 1)) / 4;
        for (int c = from; c < to; c++) {
            II_Result r = rs[c];
            S1__S1__S1__S1_L1_S1_Test s = ss[c];
            // Order matters: the arbiter and then record see this round's values before x1 and the
            // result fields are zeroed in place for the next round.
            s.arbiter(r); s.x1 = 0;
            counter.record(r, 1);
            r.r1 = r.r2 = 0;
        }
    }

    /**
     * An inner class, so it reads config, control and workerSync from the enclosing runner. It
     * runs actor1 over every instance, round after round, until a round's sync says stop, and
     * returns what it recorded.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test test;

        public EvbelixThread_actor1(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<II_Result> evbelix_iteration_actor1() {
            // Must match the size used to fill the arrays in internalRun, or the stride loop would
            // index past them.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            // Worker 0 binds to the first entry of localAffinityMap. Each worker uses its own
            // index.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Captured once per round, so a replacement published during this round does not
                // change the barrier this thread waits on.
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                // Steps through the whole array one stride at a time. For example, size 5000 with
                // stride 100 gives 50 strides per round.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // Rises by 4 per stride, the same worker count WorkerSync was built with.
                    // After stride k the value awaited is 4k.
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                // The stop decision is taken from the captured sync, so all workers waiting on it
                // end in the same round.
                if (sync.stopping) {
                    // Quarter 0 of the array belongs to this worker.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // When tryStartUpdate returns true, this thread publishes a fresh WorkerSync that
                // carries the current control.stopping. That is how the stop flag reaches the
                // workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the old sync whether or not this thread made the replacement.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Copies the fields into locals before the loop, then calls actor1 on each index in [from,
         * to).
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the array references once the thread is done. The counter is held only by the
         * returned value.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same round protocol as the actor1 worker, but it runs actor2, binds to localAffinityMap[1]
     * and judges quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test test;

        public EvbelixThread_actor2(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 1 uses the second affinity entry.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                for (int c = 0; c < size; c += stride) {
                    // Stride bounds and checkpoint values follow the same sequence in all four
                    // workers, so they meet at the same checkpoints.
                    evbelix_stride_actor2(c, c + stride);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }
                // Quarter 1 of the array belongs to this worker.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor2();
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
     * Same round protocol as the actor1 worker, but it runs actor3, binds to localAffinityMap[2]
     * and judges quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test test;

        public EvbelixThread_actor3(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) {
                    // Quarter 2 of the array belongs to this worker, in the last round as in every
                    // other.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    // Any of the four workers may publish the replacement, depending on what
                    // tryStartUpdate returns.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor3();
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
     * Same round protocol as the actor1 worker, but it runs actor4, binds to localAffinityMap[3]
     * and judges quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test test;

        public EvbelixThread_actor4(S1__S1__S1__S1_L1_S1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_L1_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) {
                    // Quarter 3 ends at size exactly, since (size * 4) / 4 equals size.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Unlike the other workers, this one pairs each instance with the result at the same
         * index, because actor4 writes into it.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1__S1__S1_L1_S1_Test s = ss[i];
                II_Result r = rs[i];
                int trap = r.evbelix_trap;
                // The result written here is read by the arbiter only after the round's last
                // checkpoint.
                s.actor4(r);
            }
        }

        /**
         * Clears the same three fields as the other workers once the thread finishes.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
