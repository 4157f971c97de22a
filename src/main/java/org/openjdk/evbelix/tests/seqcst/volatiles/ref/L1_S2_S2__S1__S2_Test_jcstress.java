/*
 * Runs the test class above on three threads and tallies the LLL_Result each instance ends with.
 * sanityCheck first runs every actor once, each on its own thread, over one shared instance, then
 * runs the arbiter, and then hands a resource estimator to the config. internalRun allocates
 * strideSize*strideCount instance/result pairs and starts three CounterThreads. Each thread drives
 * one actor over every pair, stride by stride, and meets the others at WorkerSync checkpoints.
 * After each full pass each thread arbitrates, records and resets its own third of the pairs, and
 * the thread that wins tryStartUpdate swaps in a fresh WorkerSync carrying control.stopping, so
 * the pass after stopping is requested ends the run.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class L1_S2_S2__S1__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Replaced between passes by the thread that wins tryStartUpdate, and read by all three
     * threads at the start of each pass; volatile so the replacement is visible to the others.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws fails the run before any sizing work
        // is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s; purge drops the references once the thread has
     * been joined so the instance and result can be reclaimed.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S2__S1__S2_Test t;
        L1_S2_S2__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S2__S1__S2_Test t, L1_S2_S2__S1__S2_Test s, LLL_Result r) {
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
     * Same as the actor1 wrapper, but calls actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S2__S1__S2_Test t;
        L1_S2_S2__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S2__S1__S2_Test t, L1_S2_S2__S1__S2_Test s, LLL_Result r) {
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
     * Same as the actor1 wrapper, but calls actor3, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S2__S1__S2_Test t;
        L1_S2_S2__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S2__S1__S2_Test t, L1_S2_S2__S1__S2_Test s, LLL_Result r) {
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
     * All three actors run concurrently on one fresh instance; the joins go in thread order and
     * only the first non-null throwable found is rethrown.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S2_S2__S1__S2_Test s = new L1_S2_S2__S1__S2_Test();
        LLL_Result r = new LLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        t1.join();
        // A throwable stored by the thread is rethrown here, which ends the check before purge and
        // the arbiter run.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        // The arbiter runs only after all three joins, so it reads the fields after every actor
        // write; exactly one result is recorded.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop; size must not exceed either
     * array's length.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S2__S1__S2_Test[] ss; LLL_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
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

        private void evbelix_check_actor1(L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor1(rs[index]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S2__S1__S2_Test[] ss; LLL_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S2__S1__S2_Test[] ss; LLL_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one sized trial for config.adjustStrideCount and records every result it produces into
     * the given counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to total rather than overwriting it, so totals accumulate across calls. total[0]
         * gets the three threads' allocation deltas plus the whole method's allocation delta, and
         * total[1] gets the elapsed nanoseconds from before allocation to after recording. For
         * example, size 100 builds 100 pairs, runs each actor 100 times, then records 100 results.
         */
        @Override
        public void runWith(int size, long[] total) {
            long before = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_S2_S2__S1__S2_Test[] ss = new L1_S2_S2__S1__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];

            for (int i = 0; i < size; i++) {
                L1_S2_S2__S1__S2_Test s = new L1_S2_S2__S1__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            // An interrupted join skips adding that thread's result and skips its purge, and the
            // method goes on to the next thread.
            try {
                t1.join();
                total[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}

            try {
                t2.join();
                total[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}

            try {
                t3.join();
                total[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}

            // Arbiters run only after all joins; every result is then recorded with count 1 in a
            // separate loop.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long after = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();

            total[0] += afterAlloc - beforeAlloc;
            total[1] += after - before;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        int stride = config.strideSize;
        int count = config.strideCount;

        // Each of the max slots gets its own instance and result; for example, strideSize 100 and
        // strideCount 5 give 500 pairs, walked in 5 strides of 100.
        int max = stride * count;
        L1_S2_S2__S1__S2_Test[] ss = new L1_S2_S2__S1__S2_Test[max];
        LLL_Result[] rs = new LLL_Result[max];

        for (int i = 0; i < max; i++) {
            ss[i] = new L1_S2_S2__S1__S2_Test();
            rs[i] = new LLL_Result();
        }

        // The 3 is the actor-thread count, the same step each thread adds to its checkpoint
        // target; this first sync is built with false for stopping.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the threads start; it is read only when a new WorkerSync is built after a
        // pass.
        control.stopping = false;

        // Binds the calling thread when local affinity is on; any exception is ignored and the run
        // goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // cannot help
            }
        }

        ArrayList<CounterThread<LLL_Result>> list = new ArrayList<>(3);
        // Every thread gets the same arrays and a null s0.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<LLL_Result> t : list) {
            t.start();
        }

        // The calling thread sleeps config.time milliseconds. With zero or less it sets stopping
        // at once, and an interrupt just cuts the sleep short.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // The threads are still running when the list is returned; they stop after the pass that
        // uses a WorkerSync built after this write.
        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records the slice owned by thread index without resetting it, since no pass
     * follows. Slices are [max*index/3, max*(index+1)/3): with max 1000, index 0 gets 0..332,
     * index 1 gets 333..665 and index 2 gets 666..999, so the three cover every pair exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2_Test s0, int max, int index) {
        int startIndex = max * index / 3;
        int stopIndex = max * (index + 1) / 3;
        for (int i = startIndex; i < stopIndex; i++) {
            LLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slice as the final consume, but after recording each pair it nulls both fields
     * and the three result slots, so the next pass starts from null values. The arbiter must run
     * before the fields are cleared, and the record before the result slots are cleared.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2_Test s0, int max, int index) {
        int startIndex = max * index / 3;
        int stopIndex = max * (index + 1) / 3;
        for (int i = startIndex; i < stopIndex; i++) {
            LLL_Result r = rs[i];
            L1_S2_S2__S1__S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Inner, not static, so it reads config, control and the shared workerSync of the enclosing
     * runner; it runs actor1 with that pair's result from rs.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S2_S2__S1__S2_Test[] ss; LLL_Result[] rs; L1_S2_S2__S1__S2_Test s0;

        public EvbelixThread_actor1(L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2_Test s0) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s0 = s0;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop iteration is one pass over all max pairs, using the WorkerSync read at its
         * start and kept in a local, so a replacement by another thread does not affect this pass.
         * After every stride the thread waits at checkpoint check, which rises by 3 per stride;
         * with 4 strides it waits at 3, 6, 9 and 12.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            L1_S2_S2__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            L1_S2_S2__S1__S2_Test s0 = this.s0;
            Counter<LLL_Result> counter = new Counter<>();
            int ssize = config.strideSize;
            int max = config.strideCount * ssize;

            // Pins this thread to the first entry of the affinity map; the actor2 and actor3
            // threads use entries 1 and 2.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < max; c += ssize) {
                    evbelix_stride_actor1(c, c + ssize);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                // Once this pass's sync reports stopping, the final consume records slice 0 and
                // the thread returns its counter.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s0, max, 0);
                    break;
                }
                // Records and resets slice 0 before the update, so the next pass reuses the same
                // pairs.
                evbelix_consume_reinit(counter, ss, rs, s0, max, 0);
                // Only the caller whose tryStartUpdate succeeds builds the next WorkerSync, taking
                // control.stopping as it is at that moment; all threads then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on pairs c up to but not including c1, passing each pair its own result.
         */
        private void evbelix_stride_actor1(int c, int c1) {
            L1_S2_S2__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c2 = c; c2 < c1; c2++) {
                L1_S2_S2__S1__S2_Test s = ss[c2];
                LLL_Result r = rs[c2];
                // read the trap field before running the actor
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the arrays after the run so the thread no longer keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s0 = null;
        }
    }

    /**
     * Same pass loop as the actor1 thread, using slice index and affinity entry 1 and running
     * actor2, which writes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S2_S2__S1__S2_Test[] ss; LLL_Result[] rs; L1_S2_S2__S1__S2_Test s0;

        public EvbelixThread_actor2(L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2_Test s0) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s0 = s0;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            L1_S2_S2__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            L1_S2_S2__S1__S2_Test s0 = this.s0;
            Counter<LLL_Result> counter = new Counter<>();
            int ssize = config.strideSize;
            int max = config.strideCount * ssize;

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < max; c += ssize) {
                    evbelix_stride_actor2(c, c + ssize);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s0, max, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s0, max, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor2 on instances c up to but not including c1.
         */
        private void evbelix_stride_actor2(int c, int c1) {
            L1_S2_S2__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c2 = c; c2 < c1; c2++) {
                L1_S2_S2__S1__S2_Test s = ss[c2];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s0 = null;
        }
    }

    /**
     * Same pass loop as the actor1 thread, using slice index and affinity entry 2 and running
     * actor3, which writes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S2_S2__S1__S2_Test[] ss; LLL_Result[] rs; L1_S2_S2__S1__S2_Test s0;

        public EvbelixThread_actor3(L1_S2_S2__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S2_Test s0) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s0 = s0;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            L1_S2_S2__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            L1_S2_S2__S1__S2_Test s0 = this.s0;
            Counter<LLL_Result> counter = new Counter<>();
            int ssize = config.strideSize;
            int max = config.strideCount * ssize;

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < max; c += ssize) {
                    evbelix_stride_actor3(c, c + ssize);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s0, max, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s0, max, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor3 on instances c up to but not including c1.
         */
        private void evbelix_stride_actor3(int c, int c1) {
            L1_S2_S2__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c2 = c; c2 < c1; c2++) {
                L1_S2_S2__S1__S2_Test s = ss[c2];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s0 = null;
        }
    }
}
