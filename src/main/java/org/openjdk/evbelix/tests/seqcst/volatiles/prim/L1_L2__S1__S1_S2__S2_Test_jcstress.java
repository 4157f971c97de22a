/*
 * Runs a four-actor concurrency test on many L1_L2__S1__S1_S2__S2_Test instances and tallies each
 * IIII_Result outcome in a Counter. sanityCheck first runs the four actors once on a single
 * instance and records that outcome. It then hands TestResourceEstimator to the config, which
 * times trial batches and measures their allocation to set the stride count. internalRun allocates
 * strideSize*strideCount instance/result pairs and starts four worker threads that sweep the whole
 * array stride by stride, meeting at WorkerSync checkpoints. After each full pass, every worker
 * judges, records and resets its own quarter of the pairs, and one worker installs a fresh
 * WorkerSync that carries the current control.stopping flag. Because a worker reads workerSync
 * only at the start of a pass, a stop request takes effect one pass later.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_L2__S1__S1_S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * config is stored by Runner, and the config and control used throughout this class are
     * inherited from it.
     */
    public L1_L2__S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance. purge drops all three references so the finished
     * thread object no longer holds them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1_S2__S2_Test t;
        L1_L2__S1__S1_S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_S2__S2_Test t, L1_L2__S1__S1_S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Only actor1 is given the result object; the other three actors are called with no
            // argument.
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
     * Same as the actor1 check thread, but it calls actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1_S2__S2_Test t;
        L1_L2__S1__S1_S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_S2__S2_Test t, L1_L2__S1__S1_S2__S2_Test s, IIII_Result r) {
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
     * Same pattern again, calling actor3 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1_S2__S2_Test t;
        L1_L2__S1__S1_S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_S2__S2_Test t, L1_L2__S1__S1_S2__S2_Test s, IIII_Result r) {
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
     * Same pattern again, calling actor4 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1_S2__S2_Test t;
        L1_L2__S1__S1_S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_S2__S2_Test t, L1_L2__S1__S1_S2__S2_Test s, IIII_Result r) {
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
     * All four threads share one instance and one result. Every thread is started before any is
     * joined, so the actors can overlap as they would in a real run.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S1__S1_S2__S2_Test t = new L1_L2__S1__S1_S2__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread threadActor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        threadActor1.start();
        threadActor2.start();
        threadActor3.start();
        threadActor4.start();

        // The throwable is read only after join returns, when the thread has finished. The first
        // failure found is rethrown, and any later threads are then left unjoined and unpurged.
        threadActor1.join();
        if (threadActor1.throwable() != null) {
            throw threadActor1.throwable();
        }
        threadActor1.purge();

        threadActor2.join();
        if (threadActor2.throwable() != null) {
            throw threadActor2.throwable();
        }
        threadActor2.purge();

        threadActor3.join();
        if (threadActor3.throwable() != null) {
            throw threadActor3.throwable();
        }
        threadActor3.purge();

        threadActor4.join();
        if (threadActor4.throwable() != null) {
            throw threadActor4.throwable();
        }
        threadActor4.purge();

        // arbiter runs only after all four joins, so it sees the state every actor left behind.
        // Exactly one outcome is recorded, with a count of 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 across a whole trial batch and returns the bytes this thread allocated while
     * doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference between two readings, so 1000 bytes before and 1400
            // after gives 400.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return  AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * size must not exceed the length of either array; runWith passes the same i it used to
         * allocate them.
         */
        private void evbelix_check_actor1(L1_L2__S1__S1_S2__S2_Test ss[], IIII_Result rs[], int size) {
            for (int i = 0; i < size; i++) {
                final L1_L2__S1__S1_S2__S2_Test t = ss[i];
                final IIII_Result r = rs[i];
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
     * Same as the actor1 resource thread, but it calls actor2 and never reads rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return  AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Walks indices 0 to size-1 in order, calling actor2 on each instance.
         */
        private void evbelix_check_actor2(L1_L2__S1__S1_S2__S2_Test ss[], IIII_Result rs[], int size) {
            for (int i = 0; i < size; i++) {
                final L1_L2__S1__S1_S2__S2_Test t = ss[i];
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
     * Same pattern again, applied to actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return  AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1_S2__S2_Test ss[], IIII_Result rs[], int size) {
            for (int i = 0; i < size; i++) {
                final L1_L2__S1__S1_S2__S2_Test t = ss[i];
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
     * Same pattern again, applied to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return  AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1_S2__S2_Test ss[], IIII_Result rs[], int size) {
            for (int i = 0; i < size; i++) {
                final L1_L2__S1__S1_S2__S2_Test t = ss[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount, which calls runWith. results[0] gathers allocated bytes
     * and results[1] gathers elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int i, long[] results) {
            long time = System.nanoTime();
            long mem = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1__S1_S2__S2_Test[] ss = new L1_L2__S1__S1_S2__S2_Test[i];
            IIII_Result[] rs = new IIII_Result[i];
            for (int c = 0; c < i; c++) {
                L1_L2__S1__S1_S2__S2_Test _ss = new L1_L2__S1__S1_S2__S2_Test();
                final IIII_Result _rs = new IIII_Result();
                rs[c] = _rs;
                ss[c] = _ss;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, i);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, i);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, i);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, i);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An InterruptedException is swallowed, so that thread's bytes are not added and it is
            // not purged; the remaining joins still run.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Judging waits until all four joins are done, so no actor is still writing to a pair
            // while arbiter reads it.
            for (int c = 0; c < i; c++) {
                ss[c].arbiter(rs[c]);
            }
            // finish
            for (int c = 0; c < i; c++) {
                counter.record(rs[c], 1);
            }

            // The elapsed time covers allocation, the thread runs, judging and recording. The
            // allocation delta is read on the calling thread and comes on top of the per-thread
            // byte counts added above.
            long time2 = System.nanoTime();
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            results[0] += (mem2-mem);
            results[1] += (time2-time);
        }
    }

    /**
     * The stride count is derived from the measurements that TestResourceEstimator reports.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * A worker replaces this field once per pass and the others read it at the start of the next
     * pass; volatile makes the new reference visible to them.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {


        // For example, strideSize 256 and strideCount 40 give 10240 pairs, all allocated before
        // any worker starts. The product must fit in an int.
        final int totalRunners = config.strideSize * config.strideCount;
        final L1_L2__S1__S1_S2__S2_Test[] ss = new L1_L2__S1__S1_S2__S2_Test[totalRunners];
        final IIII_Result[] rs = new IIII_Result[totalRunners];
        for (int c = 0; c < totalRunners; c++) {
            L1_L2__S1__S1_S2__S2_Test s = new L1_L2__S1__S1_S2__S2_Test();
            IIII_Result r = new IIII_Result();
            rs[c] = r;
            ss[c] = s;
        }
        // The first sync always has stopping false, so every run makes at least two full passes:
        // the first pass's replacement is the earliest that can carry true.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, so replacement syncs created during this run copy false
        // until the timed sleep ends.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the test then runs without thread binding.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing, just proceed unbound
            }
        }
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }
        // If time is zero or negative there is no sleep, and stopping is set at once. The workers
        // still finish the pass they are on and then one more.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing, proceed
            }
        }
        // This does not interrupt the workers. It only reaches them through the next WorkerSync
        // one of them creates.
        control.stopping = true;
        // The threads may still be running when the list is returned; the caller collects their
        // counters after they end.
        return list;
    }

    /**
     * Worker threadId owns the slice [threadId*N/4, (threadId+1)*N/4). For N = 10 this gives
     * [0,2), [2,5), [5,7) and [7,10), so every index is covered exactly once even when N is not a
     * multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test contextedTest, int totalRunners, int threadId) {
        int from = (threadId*totalRunners)/4;
        int to = ((threadId+1)*totalRunners)/4;

        for (int index = from; index < to; index++) {
            final IIII_Result r = rs[index];
            final L1_L2__S1__S1_S2__S2_Test t = ss[index];
            // On the final pass nothing is reset, because no further pass will reuse these pairs.
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test contextedTest, int totalRunners, int threadId) {
        // Uses the same slice formula as evbelix_ni_consume_final, so in any round each index is
        // judged, recorded and reset by exactly one thread.
        int from = (threadId*totalRunners)/4;
        int to = ((threadId+1)*totalRunners)/4;

        for (int index = from; index < to; index++) {
            final IIII_Result r = rs[index];
            final L1_L2__S1__S1_S2__S2_Test t = ss[index];
            // arbiter reads the instance before the fields below are zeroed, so it judges this
            // pass's values.
            t.arbiter(r);
            // Zeroing in place lets the next pass reuse the same objects without allocating new
            // ones.
            t.x1 = 0; // return to default state
            t.x2 = 0; // return to default state
            // record is called before the result fields are zeroed, so it is handed this pass's
            // values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * An inner class, so it reads the runner's config, control and workerSync directly. Each
     * worker builds its own Counter and returns it when it stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test test;
        public EvbelixThread_actor1(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass reads the current sync once. After each stride the checkpoint count rises by
         * 4, one step per worker. With strideSize 2 and strideCount 3, the strides are [0,2),
         * [2,4) and [4,6), with checkpoints 4, 8 and 12.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int totalRunners = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Map slot 0 belongs to actor1; the other workers use slots 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for(;;) {
                final WorkerSync sync = workerSync;
                int count = 0;
                for (int base = 0; base < totalRunners; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                // Uses the stopping flag of the sync read at the start of this pass, not
                // control.stopping directly.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalRunners, 0);
                    break;
                }
                // Thread id 0 judges, records and resets only its own quarter of the pairs.
                evbelix_consume_reinit(counter, ss, rs, null, totalRunners, 0);
                // Only the worker whose tryStartUpdate succeeds installs the replacement. Every
                // worker calls postUpdate, whether or not it installed one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * to never exceeds the array length, because totalRunners is an exact multiple of
         * strideSize.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                final L1_L2__S1__S1_S2__S2_Test t = ss[index];
                final IIII_Result r = rs[index];
                int trap = r.evbelix_trap;
                t.actor1(r);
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
     * Same pass structure as actor1, using thread id 1 and affinity slot 1, and it calls actor2
     * without a result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test test;
        public EvbelixThread_actor2(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The stride and checkpoint sequence must match the other three workers exactly, or the
         * checkpoint counts would fall out of step.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalRunners = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for(;;) {
                final WorkerSync sync = workerSync;
                int count = 0;
                for (int base = 0; base < totalRunners; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalRunners, 1);
                    break;
                }
                // Thread id 1 handles the second quarter of the indices.
                evbelix_consume_reinit(counter, ss, rs, null, totalRunners, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                final L1_L2__S1__S1_S2__S2_Test t = ss[index];
                t.actor2();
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
     * Same pass structure, using thread id 2 and affinity slot 2, calling actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test test;
        public EvbelixThread_actor3(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Loops passes until a sync read at the start of a pass reports stopping, then consumes
         * its quarter one last time.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int totalRunners = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for(;;) {
                final WorkerSync sync = workerSync;
                int count = 0;
                for (int base = 0; base < totalRunners; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalRunners, 2);
                    break;
                }
                // Thread id 2 handles the third quarter, resetting it for the next pass.
                evbelix_consume_reinit(counter, ss, rs, null, totalRunners, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                final L1_L2__S1__S1_S2__S2_Test t = ss[index];
                t.actor3();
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
     * Same pass structure, using thread id 3 and affinity slot 3, calling actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test test;
        public EvbelixThread_actor4(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Its slice runs up to totalRunners, so it also takes any remainder left when the count is
         * not a multiple of 4.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int totalRunners = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for(;;) {
                final WorkerSync sync = workerSync;
                int count = 0;
                for (int base = 0; base < totalRunners; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalRunners, 3);
                    break;
                }
                // Thread id 3 judges, records and resets the last quarter before the sync is
                // replaced.
                evbelix_consume_reinit(counter, ss, rs, null, totalRunners, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor4 on each instance in [from, to), the same stride the other workers run
         * before each checkpoint.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                final L1_L2__S1__S1_S2__S2_Test t = ss[index];
                t.actor4();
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
