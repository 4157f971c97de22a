/*
 * Runs a two-actor concurrency test on many WeakCompareAndSetInt instances and tallies their
 * ZZI_Result outcomes in Counters. sanityCheck first runs one instance on two threads, then hands
 * a resource estimator to the config so it can choose a stride count. internalRun allocates
 * strideSize * strideCount state and result pairs, starts two CounterThreads that share those
 * arrays, sleeps for config.time milliseconds, then raises control.stopping. Each worker walks the
 * arrays stride by stride, meeting the other at WorkerSync checkpoints. After each full pass it
 * consumes and resets its half of the cells, and the worker that wins tryStartUpdate installs a
 * new WorkerSync carrying the current stop flag, which is how the stop request reaches both loops.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.WeakCASTest;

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

public final class WeakCompareAndSetInt_evbelix extends Runner<ZZI_Result> {

    /**
     * The worker that wins tryStartUpdate replaces this between passes; it is volatile so each
     * worker picks up the replacement when it rereads the field at the top of its next pass.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
        // The API check runs first, and if it rethrows an actor's failure, the resource sizing
        // below is never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the state and result it shares with the API check's second thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetInt t;
        WeakCompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetInt t, WeakCompareAndSetInt s, ZZI_Result r) {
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
            // Clearing the references after a successful join lets the state and result be
            // collected.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetInt t;
        WeakCompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetInt t, WeakCompareAndSetInt s, ZZI_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {

        // Both actors get the same single state and result, so the check sees one real
        // interleaving.
        WeakCompareAndSetInt s = new WeakCompareAndSetInt();
        ZZI_Result r = new ZZI_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        // Each thread is joined before its throwable is read, so a failure inside an actor
        // surfaces here instead of being lost, and purge only runs on success.
        if (t1.throwable() != null) throw t1.throwable();
        else t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        else t2.purge();
        // arbiter1 runs only after both actor threads have been joined.
        s.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every one of the size cells and returns the allocation delta measured
     * around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the allocated-bytes reading after the loop minus the one before it,
            // e.g. 5,000 then 5,800 gives 800.
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            for (int a = 0; a < size; a++) ss[a].actor1(rs[a]);
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread{
        WeakCompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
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

        private void evbelix_check_actor2(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            for (int a = 0; a < size; a++) ss[a].actor2(rs[a]);
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * config.adjustStrideCount drives this with candidate sizes; each runWith call adds allocated
     * bytes into res[0] and elapsed nanoseconds into res[1], so repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Time and allocation readings start before the arrays are built, so the creation of
            // states and results is counted too.
            final long lastTime = System.nanoTime();
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();

            WeakCompareAndSetInt[] ss = new WeakCompareAndSetInt[size];
            ZZI_Result[] rs = new ZZI_Result[size];
            for (int c = 0; c < size; c++) {
                ss[c] = new WeakCompareAndSetInt();
                rs[c] = new ZZI_Result();
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            thread1.start();
            thread2.start();
            try {
                thread1.join();
                // res[0] gets each worker's own delta here and, at the end, the calling thread's
                // delta across the whole call.
                res[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
            }
            try {
                thread2.join();
                res[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
            }
            // The arbiter runs per cell only after both workers have been joined.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for (int c = 0; c < size; c++) {
                // Sizing runs record their outcomes into the same counter as the real results,
                // each with a count of 1.
                counter.record(rs[c], 1);
            }
            final long newTime = System.nanoTime();
            final long endAlloc = AllocProfileSupport.getAllocatedBytes();
            res[0] += endAlloc - startAlloc;
            res[1] += (newTime - lastTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {

        // For example, strideSize 100 and strideCount 10 give 1,000 cells, which each worker
        // covers in 10 strides per pass.
        int size = config.strideSize * config.strideCount;
        WeakCompareAndSetInt[] ss = new WeakCompareAndSetInt[size];
        ZZI_Result[] rs = new ZZI_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new WeakCompareAndSetInt();
            rs[c] = new ZZI_Result();
        }

        // The first sync is built for two workers with its stop flag false, so at least one full
        // pass runs under it.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // This is cleared before the workers start because the next WorkerSync a worker builds
        // copies this flag.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<ZZI_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZI_Result> t : threads) {
            t.start();
        }
        // A time of zero or less skips the sleep, so the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this directly; it takes effect when the next WorkerSync is built in
        // tryStartUpdate, so they finish at least the pass after that.
        control.stopping = true;
        // The threads are returned still running; each one's Counter is what its internalRun
        // returns.
        return threads;
    }


    // ARBITER START
    public static void evbelix_ni_consume_final(
                                        Counter<ZZI_Result>        c,
                                        WeakCompareAndSetInt[] s,
                                        ZZI_Result[] rs,
                                        WeakCompareAndSetInt t,
                                        int size,
                                        int actorPart) {

        // Splits the cells into halves by actorPart; with size 7, part 0 gets [0, 3) and part 1
        // gets [3, 7), so every cell is consumed exactly once and none twice.
        final int from = actorPart * size / 2;
        final int to = (actorPart + 1) * size / 2;
        for (int i = from; i < to; i++) {
            ZZI_Result r = rs[i];
            // On the final pass, results are judged and recorded but not reset, since no later
            // pass will reuse them.
            s[i].arbiter1(r);
            c.record(r, 1);
        }
    }
    // ARBITER END

    // CONSUME START
    public static void evbelix_consume_reinit(
                                     Counter<ZZI_Result>        c,
                                        WeakCompareAndSetInt[] s,
                                        ZZI_Result[] rs,
                                        WeakCompareAndSetInt t,
                                        int size,
                                        int actorPart) {

        final int from = actorPart * size / 2;
        final int to = (actorPart + 1) * size / 2;
        for (int i = from; i < to; i++) {
            ZZI_Result r = rs[i];
            // Consume results produced by cells 'from(inc)' to 'to(exc)'.
            s[i].arbiter1(r);
            // replace the consumed cell with a fresh instance
            s[i] = new WeakCompareAndSetInt();
            // The outcome is recorded before r's fields are reset below.
            c.record(r, 1);
            // Reinit consumed result. Note we need to do this
            // since we are going to keep the result instances
            // between multiple subsequent updates; so we need
            // to bring them to starting point.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }
    // CONSUME END



    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
            /**
             * ss and rs are the same arrays held by the actor2 thread, so both actors act on the
             * same cell at each index.
             */
            WeakCompareAndSetInt[] ss;
            ZZI_Result[] rs;
            WeakCompareAndSetInt t;

            public EvbelixThread_actor1(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, WeakCompareAndSetInt t) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.t = t;
            }

            @Override
            public Counter<ZZI_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            private Counter<ZZI_Result> evbelix_iteration_actor1() {
                // s is the total number of cells, and str is the number of cells covered between
                // checkpoints.
                final int s = WeakCompareAndSetInt_evbelix.this.config.strideSize * WeakCompareAndSetInt_evbelix.this.config.strideCount;
                final int str = WeakCompareAndSetInt_evbelix.this.config.strideSize;
                final Counter<ZZI_Result> c = new Counter<>();
                if (WeakCompareAndSetInt_evbelix.this.config.localAffinity) {
                    // actor1 binds to the first affinity map entry; actor2 uses the second.
                    AffinitySupport.bind(WeakCompareAndSetInt_evbelix.this.config.localAffinityMap[0]);
                }
                for (;;) {
                    // The sync is reread every pass because the previous pass may have installed a
                    // new one.
                    WorkerSync sync = WeakCompareAndSetInt_evbelix.this.workerSync;
                    int chunkId = 0;
                    for (int i = 0; i < s; i = i + str) {
                        evbelix_stride_actor1(i, i + str);
                        // Both workers step chunkId the same way, so the ids passed to
                        // awaitCheckpoint match stride for stride; for example, 10 strides give 2,
                        // 4, ..., 20.
                        chunkId += 2;
                        sync.awaitCheckpoint(chunkId);
                    }
                    // The stop flag is checked only after a full pass, so every cell of this pass
                    // has been run before the final consume.
                    if (sync.stopping) {
                        evbelix_ni_consume_final(c, ss, rs, null, s, 0);
                        return c;
                    }

                    // actor1 consumes and resets the lower half, and actor2 the upper half, before
                    // the next pass reuses the arrays.
                    evbelix_consume_reinit(c, ss, rs, null, s, 0);

                    // Only the winner builds the new sync, and it takes control.stopping as it
                    // stands at this moment.
                    if (sync.tryStartUpdate()) {
                        WeakCompareAndSetInt_evbelix.this.workerSync =
                                new WorkerSync(WeakCompareAndSetInt_evbelix.this.control.stopping,
                                                2,
                                                WeakCompareAndSetInt_evbelix.this.config.spinLoopStyle);
                    }
                    // postUpdate is called on this pass's sync held in the local variable, not on
                    // the one just installed.
                    sync.postUpdate();
                }
            }

            private void evbelix_stride_actor1(int from, int to) {
                WeakCompareAndSetInt[] ss = this.ss;
                ZZI_Result[] rs = this.rs;
                for (int c = from; c < to; c++) {
                    WeakCompareAndSetInt s = ss[c];
                    ZZI_Result r = rs[c];
                    int trap = r.evbelix_trap;
                    s.actor1(r);
                }
            }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                t = null;
            }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetInt t;

        public EvbelixThread_actor2(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, WeakCompareAndSetInt t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * This mirrors actor1's loop, but it binds to the second affinity entry and consumes part
         * 1, the upper half.
         */
        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            final int s = WeakCompareAndSetInt_evbelix.this.config.strideSize * WeakCompareAndSetInt_evbelix.this.config.strideCount;
            final int str = WeakCompareAndSetInt_evbelix.this.config.strideSize;
            final Counter<ZZI_Result> c = new Counter<>();
            if (WeakCompareAndSetInt_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(WeakCompareAndSetInt_evbelix.this.config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = WeakCompareAndSetInt_evbelix.this.workerSync;
                int chunkId = 0;
                for (int i = 0; i < s; i = i + str) {
                    evbelix_stride_actor2(i, i + str);
                    chunkId += 2;
                    // These checkpoint ids must match actor1's sequence exactly.
                    sync.awaitCheckpoint(chunkId);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, s, 1);
                    return c;
                }

                evbelix_consume_reinit(c, ss, rs, null, s, 1);

                if (sync.tryStartUpdate()) {
                    WeakCompareAndSetInt_evbelix.this.workerSync =
                            new WorkerSync(WeakCompareAndSetInt_evbelix.this.control.stopping,
                                            2,
                                            WeakCompareAndSetInt_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * This calls actor2 on each cell in [from, to) of the shared arrays.
         */
        private void evbelix_stride_actor2(int from, int to) {
            WeakCompareAndSetInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                WeakCompareAndSetInt s = ss[c];
                ZZI_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
