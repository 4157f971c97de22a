/*
 * Runs a three-actor stress test over arrays of S1__S1_L2__S2_L2_Test instances and tallies the
 * LLLL_Result outcomes in counters. sanityCheck first runs one instance on three throwaway
 * threads, then hands config an estimator that measures allocation and time for a trial size.
 * internalRun allocates strideSize*strideCount instance/result pairs, starts three worker threads
 * that share them, sleeps config.time milliseconds and then sets control.stopping. Each worker
 * walks the arrays stride by stride, meeting the others at WorkerSync checkpoints. After each full
 * pass it arbitrates and records its own third of the slots, then either returns its counter or
 * resets the slots for another pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * The worker classes further down are inner, not static, so that they can read this runner's
 * config, control and workerSync fields.
 */
public final class S1__S1_L2__S2_L2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * One worker replaces this between passes and every worker reads it at the start of a pass, so
     * volatile makes the replacement visible to all three threads.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance; it keeps r but never passes it, because actor1
     * takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2_L2_Test t;
        S1__S1_L2__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2_L2_Test t, S1__S1_L2__S2_L2_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2_L2_Test t;
        S1__S1_L2__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2_L2_Test t, S1__S1_L2__S2_L2_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S2_L2_Test t;
        S1__S1_L2__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2_L2_Test t, S1__S1_L2__S2_L2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }


    /**
     * Runs each actor exactly once on one shared instance and records the single outcome, so that
     * errors in the test's methods surface early.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1__S1_L2__S2_L2_Test s = new S1__S1_L2__S2_L2_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        // The joins follow start order, and the first throwable found is rethrown at once, which
        // skips the remaining joins and the recording step.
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

        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();

        // The arbiter runs only after all three joins, so it sees every actor write.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and reports the bytes allocated while it did so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation reading is taken just around the loop, so the thread's start-up cost
            // is not counted.
            long t = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor1(S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor2(S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor3(S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }


    /**
     * Runs a trial of s instances the same way the real test does, adding bytes to res[0] and
     * nanoseconds to res[1]; the outcomes also go into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int s, long[] res) {
            // The time and allocation readings are taken before the arrays are built, so the cost
            // of allocating s pairs is part of the estimate.
            long t1 = System.nanoTime();
            long t2 = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L2__S2_L2_Test[] ts = new S1__S1_L2__S2_L2_Test[s];
            LLLL_Result[] rs = new LLLL_Result[s];
            for (int i = 0; i < s; i++) {
                S1__S1_L2__S2_L2_Test t = new S1__S1_L2__S2_L2_Test();
                LLLL_Result r = new LLLL_Result();

                rs[i] = r;
                ts[i] = t;
            }
            LongThread t1a = new EvbelixThread_ResourceCheck_actor1(ts, rs, s);
            LongThread t2a = new EvbelixThread_ResourceCheck_actor2(ts, rs, s);
            LongThread t3a = new EvbelixThread_ResourceCheck_actor3(ts, rs, s);

            t1a.start();
            t2a.start();
            t3a.start();
            // An interrupt while joining skips that thread's result and purge, and the method
            // moves on to the next join.
            try {
                t1a.join();
                res[0] += t1a.result();
                t1a.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2a.join();
                res[0] += t2a.result();
                t2a.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3a.join();
                res[0] += t3a.result();
                t3a.purge();
            } catch (InterruptedException e) {
            }

            // The arbiter runs for every slot only after all three actor threads have finished.
            for (int i = 0; i < s; i++) {
                ts[i].arbiter(rs[i]);
            }

            for (int i = 0; i < s; i++) {
                counter.record(rs[i], 1);
            }

            long t3 = System.nanoTime();
            long t4 = AllocProfileSupport.getAllocatedBytes();
            // res[0] adds the caller's own allocation across the whole call on top of the three
            // per-thread deltas; res[1] adds wall time. For example, deltas of 100, 200 and 300
            // bytes plus 5000 bytes for the caller give 5600.
            res[0] += t4 - t2;
            res[1] += t3 - t1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // runWith records its outcomes into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give 12 pairs, shared by all three workers.
        int len = config.strideSize * config.strideCount;
        S1__S1_L2__S2_L2_Test[] ss = new S1__S1_L2__S2_L2_Test[len];
        LLLL_Result[] rs = new LLLL_Result[len];

        for (int i = 0; i < len; i++) {
            ss[i] = new S1__S1_L2__S2_L2_Test();
            rs[i] = new LLLL_Result();
        }
        // The first sync is built with stopping false, so the first full pass always ends in a
        // reset rather than a final consume.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // This is cleared before the workers start, because whichever worker builds the next
        // WorkerSync copies control.stopping into it.
        control.stopping = false;

        // Binding is best effort: an exception leaves the threads unbound and the run goes on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // The workers get null as their single test instance and work only on the shared arrays.
        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<>(3);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));


        for (CounterThread r : list) {
            r.start();
        }

        // With config.time at zero or below there is no sleep, so stopping is set at once and the
        // workers stop at the end of their second pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        control.stopping = true;
        return list;
    }

    /**
     * Each of the three threads arbitrates and records only its own slice, lo to hi. With len 10,
     * thread 0 takes 0 to 2, thread 1 takes 3 to 5 and thread 2 takes 6 to 9, so the slices cover
     * every slot once with no overlap.
     */
    static public void evbelix_ni_consume_final(Counter<LLLL_Result> l_result, S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2_L2_Test ignore, int len, int threadId) {
        int lo = threadId * len / 3;
        int hi = (threadId + 1) * len / 3;
        for (int i = lo; i < hi; i++) {
            LLLL_Result current_r = rs[i];
            ss[i].arbiter(current_r);
            l_result.record(current_r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but it also resets state for the next round.
     */
    static public void evbelix_consume_reinit(Counter<LLLL_Result> l_result, S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2_L2_Test ignore, int len, int threadId) {
        // The arbiter runs before x1 and x2 are cleared, and the result is recorded before r1 to
        // r4 are cleared, so each slot starts the next pass with null fields and this pass's
        // outcome is the one counted.
        int lo = threadId * len / 3;
        int hi = (threadId + 1) * len / 3;
        for (int i = lo; i < hi; i++) {
            LLLL_Result current_r = rs[i];
            S1__S1_L2__S2_L2_Test current = ss[i];
            current.arbiter(current_r);
            current.x1 = null;
            current.x2 = null;
            l_result.record(current_r, 1);
            current_r.r1 = null;
            current_r.r2 = null;
            current_r.r3 = null;
            current_r.r4 = null;
        }
    }

    /**
     * Runs actor1 over every slot in each pass and, at the end of each pass, handles slice 0 of
     * the results.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1__S1_L2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2_L2_Test test;

        public EvbelixThread_actor1(S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2_L2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop turn is one full pass over len slots; the method returns only from a pass
         * whose sync has stopping set.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint;
            WorkerSync sync;
            Counter<LLLL_Result> l_result = new Counter<>();

            // Each actor pins itself to its own entry of localAffinityMap: index 0, 1 or 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so a replacement made in the middle of a pass
                // does not affect the checkpoints of the current pass.
                sync = workerSync;
                checkpoint = 0;

                // The value passed to awaitCheckpoint grows by 3, the worker count, after each
                // stride. With len 12 and stride 4, strides start at 0, 4 and 8, and the values
                // passed are 3, 6 and 9.
                for (int i = 0; i < len; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // A stopping sync means this was the last pass, so results are consumed without
                // being reset.
                if (sync.stopping) {
                    evbelix_ni_consume_final(l_result, ss, rs, null, len, 0);
                    return l_result;
                } else {
                    evbelix_consume_reinit(l_result, ss, rs, null, len, 0);
                    // Only the worker whose tryStartUpdate succeeds publishes the next sync, which
                    // carries control.stopping as it stands now; all three then call postUpdate on
                    // the old sync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * The arrays are copied into locals so the loop does not reread the fields on each slot.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }


    /**
     * The same pass loop as actor1, but it calls actor2 with each slot's result and handles slice
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1__S1_L2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2_L2_Test test;

        public EvbelixThread_actor2(S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2_L2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint;
            WorkerSync sync;
            Counter<LLLL_Result> l_result = new Counter<>();

            if (config.localAffinity) {
                // Pins this worker to the second affinity entry.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;

                for (int i = 0; i < len; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Thread id 1 takes the middle third of the slots.
                    evbelix_ni_consume_final(l_result, ss, rs, null, len, 1);
                    return l_result;
                } else {
                    evbelix_consume_reinit(l_result, ss, rs, null, len, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2__S2_L2_Test current = ss[i];
                LLLL_Result current_r = rs[i];
                int status = current_r.evbelix_trap;
                current.actor2(current_r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }


    /**
     * The same pass loop again, calling actor3 with each slot's result and handling the last
     * slice, id 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1__S1_L2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S2_L2_Test test;

        public EvbelixThread_actor3(S1__S1_L2__S2_L2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S2_L2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint;
            WorkerSync sync;
            Counter<LLLL_Result> l_result = new Counter<>();

            if (config.localAffinity) {
                // Pins this worker to the third affinity entry.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;

                for (int i = 0; i < len; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Thread id 2's slice ends at len, so any remainder left by the integer
                    // division falls to this worker.
                    evbelix_ni_consume_final(l_result, ss, rs, null, len, 2);
                    return l_result;
                } else {
                    evbelix_consume_reinit(l_result, ss, rs, null, len, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2__S2_L2_Test current = ss[i];
                LLLL_Result current_r = rs[i];
                int status = current_r.evbelix_trap;
                current.actor3(current_r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
