/*
 * Runs a four-thread concurrency stress loop over an array of test objects, with each worker
 * calling one actor method on every element stride by stride and meeting the others at a shared
 * checkpoint after each stride. At the end of every full pass each worker calls arbiter on its own
 * quarter of the elements and records the LL_Result in its own Counter. It then either clears
 * fields for another pass or, once the pass's sync reports stopping, returns that counter. Before
 * the loop, sanityCheck runs all four actors once on a single object, then hands an allocation and
 * time estimator to the config. The volatile workerSync is shared by all workers and replaced at
 * the end of each pass by whichever thread wins tryStartUpdate.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class S1_S1__S2__S2__S2_S1_Test_jcstress extends Runner<LL_Result> {

    /**
     * Workers read this once at the top of every pass, and one worker replaces it between passes;
     * being volatile, the new instance a winning worker writes is visible to the others when they
     * next read it.
     */
    volatile WorkerSync workerSync;

    public S1_S1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from an actor or arbiter surfaces before any
     * sizing work starts; the resource check then sizes the run.
     */
    @Override
    public void sanityCheck(Counter<LL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Calls actor1 exactly once on the shared object s; purge drops the references after the join
     * so the object and result can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S1__S2__S2__S2_S1_Test t, s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1_S1__S2__S2__S2_S1_Test t, S1_S1__S2__S2__S2_S1_Test s, LL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S1__S2__S2__S2_S1_Test t, s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1_S1__S2__S2__S2_S1_Test t, S1_S1__S2__S2__S2_S1_Test s, LL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S1__S2__S2__S2_S1_Test t, s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1_S1__S2__S2__S2_S1_Test t, S1_S1__S2__S2__S2_S1_Test s, LL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_S1__S2__S2__S2_S1_Test t, s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1_S1__S2__S2__S2_S1_Test t, S1_S1__S2__S2__S2_S1_Test s, LL_Result r) {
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
     * All four threads are started before any join, so the actors run concurrently on one object
     * and write into one shared result.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> cnt) throws Throwable {
        S1_S1__S2__S2__S2_S1_Test s = new S1_S1__S2__S2__S2_S1_Test();
        LL_Result r = new LL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        // The first stored throwable, checked in thread order, is rethrown, and arbiter and record
        // are then skipped for this check.
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // Thread.join gives a happens-before edge, so arbiter here sees every write the four
        // actors made; the result is recorded once, with count 1.
        s.arbiter(r);
        cnt.record(r, 1L);
    }

    /**
     * Calls actor1 on every element and returns how many bytes the allocation counter grew by
     * during the loop, for example 480 when it reads 1000 before and 1480 after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Read just before the loop, so the array and thread setup done by the caller is
            // outside this measurement.
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * rs and size are passed but only ss is touched; the loop covers indices 0 to size-1 in
         * order.
         */
        private void evbelix_check_actor1(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but the measured loop calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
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

        private void evbelix_check_actor2(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but the measured loop calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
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

        private void evbelix_check_actor3(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but the measured loop calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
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

        private void evbelix_check_actor4(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of the given size; values[0] collects bytes and values[1] elapsed
     * nanoseconds, both added to rather than set, so repeated calls sum up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] values) {
            // Taken before allocating the arrays, so the setup of size test objects and results
            // counts toward both totals.
            long startTime = System.nanoTime();
            long startAllocs = AllocProfileSupport.getAllocatedBytes();

            S1_S1__S2__S2__S2_S1_Test[] ss = new S1_S1__S2__S2__S2_S1_Test[size];
            LL_Result[] rs = new LL_Result[size];
            for (int c = 0; c < size; c++) {
                S1_S1__S2__S2__S2_S1_Test s = new S1_S1__S2__S2__S2_S1_Test();
                LL_Result r = new LL_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // Each thread walks the whole array with its own actor method, unlike the main loop,
            // which splits arbiter work into quarters.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An InterruptedException here skips adding that thread's bytes and its purge, and the
            // next thread is still joined.
            try {
                t1.join();
                values[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                values[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                values[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                values[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Arbiter runs for every element only after all four joins, then each result is
            // recorded with count 1, so the counter gains size entries.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAllocs = AllocProfileSupport.getAllocatedBytes();

            // values[0] gets both the four per-thread byte counts and the difference of the
            // counter read by this thread at start and end.
            values[0] += endAllocs - startAllocs;
            values[1] += endTime - startTime;
        }
    }

    /**
     * The estimator is given to the config along with the counter it records into; how the stride
     * count is changed is decided by the config.
     */
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds size = strideSize * strideCount elements, for example 100 * 5 = 500, so each worker
     * visits all 500 per pass in five strides of 100; returns the started threads without joining
     * them.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        int size = config.strideSize * config.strideCount;

        S1_S1__S2__S2__S2_S1_Test[] ss = new S1_S1__S2__S2__S2_S1_Test[size];
        LL_Result[] rs = new LL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_S1__S2__S2__S2_S1_Test();
            rs[c] = new LL_Result();
        }

        // Must be set before the threads start, since each reads it at the top of its first pass;
        // its stopping flag is false, so the first pass always takes the reinit branch and at
        // least two passes run.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before start so a WorkerSync built during this run does not pick up a stopping
        // value left from an earlier run.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // errors are not critical
            }
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(4);

        // List position matches the thread index each worker uses for its affinity map slot and
        // its quarter of the arrays, 0 to 3.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // With time zero or negative the sleep is skipped and stopping is set right after start;
        // workers still finish the passes described above.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break now
            }
        }
        // Workers never read this flag directly; it only reaches them through the WorkerSync built
        // at the end of the pass that is running when it is set.
        control.stopping = true;
        return threads;
    }

    /**
     * Takes the thr_id slice [thr_id*size/4, (thr_id+1)*size/4) with integer division; for size 10
     * the slices are 0-2, 2-5, 5-7 and 7-10, covering every index once. Fields are not cleared
     * since no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S1__S2__S2__S2_S1_Test lastTest, int size, int thr_id) {
        int thr_count = 4;
        int start = thr_id * size / thr_count;
        int end = (thr_id + 1) * size / thr_count;
        for (int c = start; c < end; c++) {
            LL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slices as the final consume; arbiter runs before x1 and x2 are nulled and
     * record runs before r1 and r2 are nulled, so both see the values the pass left, and the next
     * pass starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S1__S2__S2__S2_S1_Test lastTest, int size, int thr_id) {
        int thr_count = 4;
        int start = thr_id * size / thr_count;
        int end = (thr_id + 1) * size / thr_count;
        for (int c = start; c < end; c++) {
            LL_Result r = rs[c];
            S1_S1__S2__S2__S2_S1_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
        }
    }

    /**
     * Inner class, so it reads config, control and workerSync from the enclosing runner; this
     * worker is index 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1_S1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor1(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * The target passed to awaitCheckpoint grows by thr_count per stride, 4, 8, 12 for three
         * strides, and restarts at zero with each new sync; all four workers derive the same
         * sequence from the same config.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            int thr_count = 4;
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            int total_checkpoint;
            while (true) {
                // Read into a local once per pass, so the strides and the stopping check use one
                // instance even after another worker publishes a replacement.
                WorkerSync sync = workerSync;
                total_checkpoint = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor1(c, c + stride_size);
                    total_checkpoint += thr_count;
                    sync.awaitCheckpoint(total_checkpoint);
                }
                // Only the stopping flag of the sync used for this pass decides between returning
                // and running another pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 0);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 0);
                    // Only the winner builds the next sync, taking control.stopping as it is at
                    // that moment; every worker, winner or not, then calls postUpdate on the old
                    // instance.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, thr_count, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Fields are copied to locals before the loop; the range is [from, to) and to never
         * exceeds size, since size is a multiple of the stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops references to the arrays after the thread is done, so the runner no longer keeps
         * them alive through this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same as the actor1 worker, but it calls actor2, binds to localAffinityMap[1] and consumes
     * the second quarter (index 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1_S1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor2(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical loop to actor1's; only the affinity slot and the thr_id passed to the consume
         * methods differ.
         */
        private Counter<LL_Result> evbelix_iteration_actor2() {
            int thr_count = 4;
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            int total_checkpoint;
            while (true) {
                WorkerSync sync = workerSync;
                total_checkpoint = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor2(c, c + stride_size);
                    total_checkpoint += thr_count;
                    sync.awaitCheckpoint(total_checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, thr_count, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same as the actor1 worker, but it calls actor3, binds to localAffinityMap[2] and consumes
     * the third quarter (index 2).
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1_S1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor3(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Identical loop to actor1's; the checkpoint targets must match the other workers', so
         * stride and size come from the same config.
         */
        private Counter<LL_Result> evbelix_iteration_actor3() {
            int thr_count = 4;
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            int total_checkpoint;
            while (true) {
                WorkerSync sync = workerSync;
                total_checkpoint = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor3(c, c + stride_size);
                    total_checkpoint += thr_count;
                    sync.awaitCheckpoint(total_checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 2);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, thr_count, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same as the actor1 worker, but it calls actor4, binds to localAffinityMap[3] and consumes
     * the last quarter (index 3), which ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1_S1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor4(S1_S1__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Identical loop to actor1's; this worker's slice ends at (3+1)*size/4 = size, so it takes
         * any remainder left by the integer division.
         */
        private Counter<LL_Result> evbelix_iteration_actor4() {
            int thr_count = 4;
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            int total_checkpoint;
            while (true) {
                WorkerSync sync = workerSync;
                total_checkpoint = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor4(c, c + stride_size);
                    total_checkpoint += thr_count;
                    sync.awaitCheckpoint(total_checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 3);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, thr_count, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
