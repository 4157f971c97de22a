/*
 * Runs a four-actor concurrency test over L1_S2__S1_S1__S2__S2_Test instances and tallies the
 * III_Result values the arbiter leaves behind. sanityCheck first runs all four actors once on a
 * single shared instance, then builds a TestResourceEstimator whose runWith executes batches of a
 * requested size and adds allocated bytes and elapsed nanoseconds into a caller-supplied array.
 * internalRun allocates strideSize*strideCount instance and result pairs, starts one worker per
 * actor over the same arrays, sleeps for the configured time, then raises control.stopping.
 * Workers walk the arrays in strides, pass growing checkpoints to a shared WorkerSync, and after
 * each round each consumes its own quarter of the results, while one worker swaps in a fresh
 * WorkerSync for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_S2__S1_S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Replaced once per round by whichever worker wins tryStartUpdate. It is volatile, so that
     * worker's write is visible to the others when they reread the field at the top of their next
     * round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        // config and control, used throughout, are not declared in this class, so they come from
        // Runner.
        super(config);
    }


    /*
     ============================= SANITY CHECKS =============================
     */

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first and records one result. The resource check then lets the
        // configuration size the stride count by running the estimator. Any throwable from either
        // check propagates out of sanityCheck.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Sanity-check thread for actor1, the only actor that receives the result object; actors 2 to
     * 4 take no arguments. The caller passes t as null, and the thread reads only s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_S1__S2__S2_Test t;
        L1_S2__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references once the thread has been joined, so the instance and result are no
         * longer reachable through this thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor2 with no arguments; r is held only
     * so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1_S1__S2__S2_Test t;
        L1_S2__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, III_Result r) {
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
     * Same as the actor2 check thread, except that it calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_S1__S2__S2_Test t;
        L1_S2__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, III_Result r) {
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
     * Same as the actor2 check thread, except that it calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1_S1__S2__S2_Test t;
        L1_S2__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, III_Result r) {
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
     * Runs the four actors concurrently on one shared instance (t and s are the same object), then
     * runs the arbiter and records exactly one result with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2__S1_S1__S2__S2_Test t = new L1_S2__S1_S1__S2__S2_Test();
        L1_S2__S1_S1__S2__S2_Test s = t;

        III_Result r = new III_Result();
        VoidThread tc_1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread tc_2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread tc_3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread tc_4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap.
        tc_1.start();
        tc_2.start();
        tc_3.start();
        tc_4.start();
        // Joins go in actor order. A throwable is rethrown right after its own thread's join,
        // before the later threads are joined or purged.
        tc_1.join();
        if (tc_1.throwable() != null) throw tc_1.throwable();
        tc_1.purge();
        tc_2.join();
        if (tc_2.throwable() != null) throw tc_2.throwable();
        tc_2.purge();
        tc_3.join();
        if (tc_3.throwable() != null) throw tc_3.throwable();
        tc_3.purge();
        tc_4.join();
        if (tc_4.throwable() != null) throw tc_4.throwable();
        tc_4.purge();
        // The arbiter runs on this thread only after every join, so it runs on the state all four
        // actors left.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource-check thread for actor1. It runs actor1 over the first size entries and returns the
     * bytes allocated meanwhile as its long value.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is sampled before and after the loop, and the difference is returned. For
            // example, 4096 at the start and 4608 at the end give 512.
            long startAC = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAC;
        }

        // Basic iteration: iterate over the tests, and do the call
        private void evbelix_check_actor1(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            // Index i pairs test ss[i] with result rs[i]. The loop reads both arrays up to size,
            // so each array needs at least size entries.
            for (int i = 0; i < size; i++) {
                L1_S2__S1_S1__S2__S2_Test t = ss[i];
                III_Result r = rs[i];
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor2, which takes no result. rs is kept
     * only to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAC = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAC;
        }

        // Basic iteration: iterate over the tests, and do the call
        private void evbelix_check_actor2(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1_S1__S2__S2_Test t = ss[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, except that it calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAC = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAC;
        }

        // Basic iteration: iterate over the tests, and do the call
        private void evbelix_check_actor3(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1_S1__S2__S2_Test t = ss[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, except that it calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAC = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAC;
        }

        // Basic iteration: iterate over the tests, and do the call
        private void evbelix_check_actor4(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1_S1__S2__S2_Test t = ss[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    // The adaptive estimator that uses actual testing iterations.
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Every result produced by runWith is recorded here, so estimation batches add to this
         * counter as well.
         */
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Executes one batch of size fresh pairs and adds its costs into v: v[0] gains allocated
         * bytes and v[1] gains elapsed nanoseconds. Values are added rather than assigned, so
         * repeated calls with the same array accumulate totals.
         */
        @Override
        public void runWith(int size, long[] v) {
            // Both start samples are taken before the arrays are allocated, so the allocation and
            // construction of the batch count toward v.
            long startTime = System.nanoTime();
            long startAC = AllocProfileSupport.getAllocatedBytes();
            // Allocate $size instances, spin up threads to spam it,
            // and wait for the threads to finish.
            L1_S2__S1_S1__S2__S2_Test[] ss = new L1_S2__S1_S1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            // Slot c pairs a fresh instance with a fresh result, the same pairing the resource
            // threads index by position.
            for (int c = 0; c < size; c++) {
                L1_S2__S1_S1__S2__S2_Test t = new L1_S2__S1_S1__S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = t;
                rs[c] = r;
            }
            // All four threads share the two arrays and walk them from index 0 independently, with
            // no synchronization between iterations.
            LongThread tc_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread tc_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread tc_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread tc_4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            tc_1.start();
            tc_2.start();
            tc_3.start();
            tc_4.start();
            try {
                tc_1.join();
                // After each join, that thread's own allocation delta is added to v[0]. For
                // example, deltas of 100, 200, 0 and 50 add 350.
                v[0] += tc_1.result();
                tc_1.purge();
            } catch (InterruptedException e) {}
            try {
                tc_2.join();
                v[0] += tc_2.result();
                tc_2.purge();
            } catch (InterruptedException e) {}
            try {
                tc_3.join();
                v[0] += tc_3.result();
                tc_3.purge();
            } catch (InterruptedException e) {}
            try {
                tc_4.join();
                v[0] += tc_4.result();
                tc_4.purge();
            } catch (InterruptedException e) {}
            // Run the arbiter on every instance, then record all results.
            for (int c = 0; c < size; c++) {
                L1_S2__S1_S1__S2__S2_Test t = ss[c];
                L1_S2__S1_S1__S2__S2_Test s = t;
                III_Result r = rs[c];
                s.arbiter(r);
            }
            // Recording is a separate pass after every arbiter call. Each result is recorded with
            // count 1, so a batch of size n makes n record calls.
            for (III_Result r : rs) {
                counter.record(r, 1);
            }
            // The end samples are taken after recording, so this whole-batch delta, which is added
            // on top of the per-thread deltas above, covers allocation, the thread runs, the
            // arbiters and the recording.
            long endTime = System.nanoTime();
            long endAC = AllocProfileSupport.getAllocatedBytes();
            v[0] += endAC - startAC;
            v[1] += endTime - startTime;
        }
    }

    /**
     * Hands the estimator to adjustStrideCount. Any results the runWith calls produce go to
     * counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }


    /*
     ============================= REGULAR RUN =============================
     */

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, a stride size of 100 and a stride count of 50 give 5000 pairs, which every
        // worker later walks in 50 strides per round.
        int size = config.strideSize * config.strideCount;
        L1_S2__S1_S1__S2__S2_Test[] ss = new L1_S2__S1_S1__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            L1_S2__S1_S1__S2__S2_Test t = new L1_S2__S1_S1__S2__S2_Test();
            III_Result r = new III_Result();
            ss[c] = t;
            rs[c] = r;
        }
        // The first WorkerSync is built with stopping false and the value 4, which is also the
        // amount each stride's checkpoint grows by. Later rounds get a fresh one built by a
        // worker.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag must be false before any worker starts, because each worker that installs a new
        // WorkerSync copies control.stopping into it.
        control.stopping = false;
        // Binding is best effort: any exception from tryBind is ignored and the run continues
        // unbound.
        if (config.localAffinity) try { AffinitySupport.tryBind(); } catch (Exception e) {}
        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);
        // The workers are inner classes, so they read config, control and workerSync through this
        // runner. The third argument is null and is not read by the stride loops.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> r : list) {
            r.start();
        }
        // With a time of 0 or less, the flag is raised at once, but workers still finish every
        // round whose WorkerSync was built before the flag rose.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Setting the flag does not stop the workers directly. It is copied into the next
        // WorkerSync a worker installs, and workers leave their loop after completing a round
        // whose sync carries it. The threads are returned still running.
        control.stopping = true;
        return list;
    }

    /**
     * Worker off of four takes the slice from off*n/4 to (off+1)*n/4, where n is the whole array
     * length passed as stride_size. Integer division keeps the slices adjacent with no gap or
     * overlap: for n=10, offsets 0 to 3 get [0,2), [2,5), [5,7) and [7,10). Each entry gets the
     * arbiter and then one record, with no reset, since no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s, int stride_size, int off) {
        int from = off * stride_size / 4;
        int to = (off + 1) * stride_size / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            // The s argument is overwritten before use, so the null that the workers pass is never
            // dereferenced.
            s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter slicing as the final consume, but after recording it zeroes x1 and x2
     * on the instance and r1 to r3 on the result, so the next round starts from zeroed fields on
     * the same objects.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s, int stride_size, int off) {
        int from = off * stride_size / 4;
        int to = (off + 1) * stride_size / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            L1_S2__S1_S1__S2__S2_Test t = ss[c];
            s = t;
            // The arbiter runs on the state the actors left. Zeroing x1 and x2 first would hand it
            // reset fields.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // The result is zeroed only after record, so record is given the values the arbiter
            // produced.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1 in the timed run. The four worker classes differ only in the actor they
     * call, their affinity index and their consume slice.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        // Flat iteration: the tests are allocated in a large array, and the
        // workers go through it in strides, syncing after each stride.
        private Counter<III_Result> evbelix_iteration_actor1() {
            // size equals the length of the arrays internalRun built, so the stride loop below
            // runs exactly strideCount strides.
            int size = config.strideSize * config.strideCount;
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            // Binds to map entry 0; the workers for actors 2 to 4 use entries 1 to 3.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Read once per round into a local, so every stride in this round uses the same
                // sync object even after another worker installs a new one.
                WorkerSync workerSync = L1_S2__S1_S1__S2__S2_Test_jcstress.this.workerSync;

                int checkpoint = 0;
                // checkpoint rises by 4 per stride, so after stride k it is 4k; a stride count of
                // 3 gives 4, 8 and 12. All four workers compute the same sequence, so they pass
                // matching values for the same stride.
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                // Checked only after a full round, so stopping never leaves a stride half done.
                if (workerSync.stopping) {
                    // consume results for the final time
                    L1_S2__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                // consume results after sync, re-initializing objects in process
                L1_S2__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // one worker installs a fresh WorkerSync for the next round
                if (workerSync.tryStartUpdate()) {
                    // The new sync takes control.stopping as it reads now. Once internalRun has
                    // raised the flag, the round run with this sync is the last.
                    L1_S2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls this, whether or not it installed the new sync, before the
                // loop rereads workerSync.
                workerSync.postUpdate();
            }
            return counter;
        }

        /**
         * For each index in [from, to), calls actor1 with the result at that index. to never
         * passes size, because size is an exact multiple of strideSize.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1_S1__S2__S2_Test t = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2. It has the same round structure as the actor1 worker, uses affinity entry
     * 1 and consume quarter 1, and its strides call actor2 without a result.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        // Flat iteration: the tests are allocated in a large array, and the
        // workers go through it in strides, syncing after each stride.
        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync workerSync = L1_S2__S1_S1__S2__S2_Test_jcstress.this.workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    // consume results for the final time
                    L1_S2__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                // consume results after sync, re-initializing objects in process
                L1_S2__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                // one worker installs a fresh WorkerSync for the next round
                if (workerSync.tryStartUpdate()) {
                    // Built from control.stopping as it reads at this moment, exactly as in the
                    // actor1 worker.
                    L1_S2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 takes no result, so only ss is read inside the loop.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1_S1__S2__S2_Test t = ss[c];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor3, using affinity entry 2 and consume quarter 2. Otherwise it matches the
     * actor2 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        // Flat iteration: the tests are allocated in a large array, and the
        // workers go through it in strides, syncing after each stride.
        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync workerSync = L1_S2__S1_S1__S2__S2_Test_jcstress.this.workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    // consume results for the final time
                    L1_S2__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                // consume results after sync, re-initializing objects in process
                L1_S2__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                // one worker installs a fresh WorkerSync for the next round
                if (workerSync.tryStartUpdate()) {
                    // Any of the four workers may win tryStartUpdate, so each carries the same
                    // install code.
                    L1_S2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor3 on each instance in [from, to) without passing a result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1_S1__S2__S2_Test t = ss[c];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor4, using affinity entry 3 and the last consume quarter, which ends at the
     * full array length. Otherwise it matches the actor2 worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        // Flat iteration: the tests are allocated in a large array, and the
        // workers go through it in strides, syncing after each stride.
        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync workerSync = L1_S2__S1_S1__S2__S2_Test_jcstress.this.workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    // consume results for the final time
                    L1_S2__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                // consume results after sync, re-initializing objects in process
                L1_S2__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                // one worker installs a fresh WorkerSync for the next round
                if (workerSync.tryStartUpdate()) {
                    // Built from control.stopping as it reads at this moment, exactly as in the
                    // other three workers.
                    L1_S2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor4 on each instance in [from, to) without passing a result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1_S1__S2__S2_Test t = ss[c];
                t.actor4();
            }
        }

        /**
         * Called after the thread finishes, so its arrays stop being reachable through this
         * worker.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
