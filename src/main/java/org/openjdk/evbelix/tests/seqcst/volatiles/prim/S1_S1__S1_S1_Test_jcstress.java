/*
 * Runs the two actor methods of S1_S1__S1_S1_Test at the same time over arrays of state objects,
 * and counts the outcomes that arbiter writes into I_Result. sanityCheck first runs one state
 * object once on two threads, then gives config a TestResourceEstimator for trial runs.
 * internalRun builds strideSize * strideCount state/result pairs, starts two CounterThreads,
 * sleeps config.time ms and then sets control.stopping. Each worker walks the whole array in
 * strides and meets the other at a WorkerSync checkpoint after each stride. After each pass it
 * judges and records its own half, then either resets that half or, if that pass's sync says
 * stopping, returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.I_Result;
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

public final class S1_S1__S1_S1_Test_jcstress extends Runner<I_Result> {

    /**
     * Both workers share this field and read it at the top of every pass. It is volatile so that
     * when one worker replaces it between passes, the other sees the new object.
     */
    volatile WorkerSync workerSync;

    public S1_S1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<I_Result> counter) throws Throwable {
        // The API check runs one complete actor/arbiter round before any stride sizing is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // -----------------------Checking API------------------------
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S1__S1_S1_Test t;
        S1_S1__S1_S1_Test s;
        I_Result r;

        public EvbelixThread_APICheck_actor1(S1_S1__S1_S1_Test t, S1_S1__S1_S1_Test s, I_Result r) {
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
        S1_S1__S1_S1_Test t;
        S1_S1__S1_S1_Test s;
        I_Result r;

        public EvbelixThread_APICheck_actor2(S1_S1__S1_S1_Test t, S1_S1__S1_S1_Test s, I_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor on its own thread against a single fresh state. Each thread is joined and
     * any throwable it captured is rethrown, so arbiter reads the state only after both actors
     * have returned. The one outcome is recorded with count 1. The first constructor argument is
     * passed as null.
     */
    private void evbelix_sanityCheck_API(Counter<I_Result> counter) throws Throwable {
        S1_S1__S1_S1_Test s = new S1_S1__S1_S1_Test();
        I_Result r = new I_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        a1.start();
        a2.start();
        a1.join();
        if (a1.throwable() != null) { throw a1.throwable(); }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) { throw a2.throwable(); }
        a2.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries. It returns the change in
     * AllocProfileSupport.getAllocatedBytes() measured across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBytes;
        }

        private void evbelix_check_actor1(S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBytes;
        }

        private void evbelix_check_actor2(S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * runWith(n, res) builds n fresh pairs and runs both actors over all of them. It then judges
     * and records every pair. It adds allocated bytes to res[0] and elapsed nanoseconds to res[1].
     * It only ever adds to res, so the caller's starting values are kept.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<I_Result> counter;

        public TestResourceEstimator(Counter<I_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int n, long[] res) {
            long resources = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();
            S1_S1__S1_S1_Test[] ss = new S1_S1__S1_S1_Test[n];
            I_Result[] rs = new I_Result[n];
            for (int l = 0; l < n; l++) {
                S1_S1__S1_S1_Test s = new S1_S1__S1_S1_Test();
                I_Result r = new I_Result();
                rs[l] = r;
                ss[l] = s;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            a1.start();
            a2.start();
            // If the join is interrupted, this thread's byte count is not added and purge is
            // skipped.
            try {
                a1.join();
                res[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ex) {
                // do nothing
            }
            try {
                a2.join();
                res[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ex) {
                // do nothing
            }
            // Arbiter runs only after both join attempts, so every entry has had both actors
            // applied unless a join was interrupted.
            for (int l = 0; l < n; l++) {
                S1_S1__S1_S1_Test s = ss[l];
                I_Result r = rs[l];
                s.arbiter(r);
            }
            for (int l = 0; l < n; l++) {
                counter.record(rs[l], 1);
            }
            long consumed = System.nanoTime();
            long consumedBytes = AllocProfileSupport.getAllocatedBytes();
            // res[0] already holds the two actor threads' own counts. This adds the byte change
            // over the whole call, including the array setup.
            res[0] += consumedBytes - bytes;
            res[1] += consumed - resources;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<I_Result> counter) throws Throwable {
        // The estimator gets this counter, so outcomes from trial runs made through it are
        // recorded as well.
        config.adjustStrideCount(new S1_S1__S1_S1_Test_jcstress.TestResourceEstimator(counter));
    }
    // -----------------------------------------------------------------

    @Override
    public ArrayList<CounterThread<I_Result>> internalRun() {
        // This counts state/result pairs, not threads. For example, strideSize 100 and strideCount
        // 10 give 1000 pairs, shared by both workers.
        int totalThreads = config.strideSize * config.strideCount;
        S1_S1__S1_S1_Test[] ss = new S1_S1__S1_S1_Test[totalThreads];
        I_Result[] rs = new I_Result[totalThreads];
        for (int i = 0; i < totalThreads; i++) {
            ss[i] = new S1_S1__S1_S1_Test();
            rs[i] = new I_Result();
        }
        // The first WorkerSync is always built with stopping false and 2 parties. So workers make
        // at least two passes: this one, then one under a sync made after a reinit.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // control.stopping is cleared before the workers start, so the next sync they build does
        // not see a stop flag left over from an earlier run.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try { AffinitySupport.tryBind(); } catch (java.lang.Exception e) {}
        }
        ArrayList<CounterThread<I_Result>> list = new ArrayList<>(2);
        list.add(new S1_S1__S1_S1_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        list.add(new S1_S1__S1_S1_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<I_Result> t : list) t.start();
        // When config.time is zero or negative there is no sleep, and stopping is set right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        // Returns without joining; the workers may still be running their last passes.
        return list;
    }


    /**
     * Judges and records one worker's half of the entries without resetting them. The range is
     * id*totalSize/2 up to (id+1)*totalSize/2. With totalSize 7, id 0 takes 0..2 and id 1 takes
     * 3..6. Integer division makes the halves meet with no gap and no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<I_Result> counter, S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1_S1__S1_S1_Test test, int totalSize, int id) {
        int start = id * totalSize / 2;
        int end = (id + 1) * totalSize / 2;
        for (int c = start; c < end; c++) {
            I_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final consume. After judging each entry it zeroes s.x1 and
     * r.r1, so the next pass starts from zero. r.r1 is cleared only after counter.record has been
     * given r.
     */
    public static void evbelix_consume_reinit(Counter<I_Result> counter, S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1_S1__S1_S1_Test test, int totalSize, int id) {
        int start = id * totalSize / 2;
        int end = (id + 1) * totalSize / 2;
        for (int c = start; c < end; c++) {
            I_Result r = rs[c];
            S1_S1__S1_S1_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
        }
    }

    /**
     * This is an inner class, so it reads config, control and workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<I_Result> {

        S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        S1_S1__S1_S1_Test test;

        public EvbelixThread_actor1(S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;

        }

        @Override
        public Counter<I_Result> internalRun() {

            return evbelix_iteration_actor1();
        }

        /**
         * Repeats passes over every entry until a pass's sync reports stopping. The Counter
         * collects this worker's half of the outcomes from all passes.
         */
        private Counter<I_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<I_Result> c = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map; actor2 binds to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per pass, so every checkpoint in the pass uses the same sync even if
                // the other worker installs a new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // totalSize is strideSize times strideCount, so the last stride ends exactly at
                // totalSize.
                for (int i = 0; i < totalSize; i+= strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    // The checkpoint value grows by 2 for each stride. After the third stride this
                    // worker waits on 6.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // sync.stopping was fixed when that sync was built from control.stopping. A stop
                // set during a pass therefore takes effect one pass later.
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, totalSize, 0);
                    break;
                }
                else
                    evbelix_consume_reinit(c, ss, rs, null, totalSize, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next sync, taking the
                // current control.stopping. Both workers still call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return c;
        }

        /**
         * Runs actor1 on the entries from index from up to, but not including, index to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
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
     * Mirrors the actor1 worker. It calls actor2, binds to affinity entry 1, and consumes the
     * upper half (id 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<I_Result> {

        S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        S1_S1__S1_S1_Test test;

        public EvbelixThread_actor2(S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;

        }

        @Override
        public Counter<I_Result> internalRun() {

            return evbelix_iteration_actor2();
        }

        private Counter<I_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<I_Result> c = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalSize; i+= strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // id 1 takes the upper half, from totalSize/2 to the end.
                    evbelix_ni_consume_final(c, ss, rs, null, totalSize, 1);
                    break;
                }
                else
                    evbelix_consume_reinit(c, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return c;
        }

        /**
         * Runs actor2 on the entries from index from up to, but not including, index to.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor2();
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
