/*
 * Runs a four-actor concurrency test on L1_L1__S1__S1_L2__S2_Test instances and tallies each
 * IIIII_Result outcome in a Counter. sanityCheck first runs each actor once on a single shared
 * instance, so that any exception surfaces. It then hands TestResourceEstimator to
 * config.adjustStrideCount, and the estimator times and measures allocation for runs over arrays
 * of a given count. internalRun builds strideSize*strideCount instances and starts four
 * CounterThreads that call their actor on every instance stride by stride, meeting at WorkerSync
 * checkpoints, and asks them to stop by setting control.stopping after config.time milliseconds.
 * After each full pass, every worker arbitrates and records its own quarter of the shared arrays.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L1__S1__S1_L2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * One-shot thread for the API check: it runs actor1 once on the shared instance, writing into
     * the shared result. purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test t;
        L1_L1__S1__S1_L2__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }
        public void purge() {
           t = null;
           s = null;
           r = null;
        }
    }
    /**
     * One-shot API-check thread for actor2. actor2 takes no result, so r is held here only so that
     * purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test t;
        L1_L1__S1__S1_L2__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }
        public void purge() {
           t = null;
           s = null;
           r = null;
        }
    }
    /**
     * One-shot API-check thread for actor3, which writes into the shared result like actor1.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test t;
        L1_L1__S1__S1_L2__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }
        public void purge() {
           t = null;
           s = null;
           r = null;
        }
    }
    /**
     * One-shot API-check thread for actor4, which, like actor2, runs without a result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test t;
        L1_L1__S1__S1_L2__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }
        public void purge() {
           t = null;
           s = null;
           r = null;
        }
    }

    /**
     * Runs the four actors concurrently, once each, on one instance and one result, so that an
     * actor that throws fails sanityCheck before any timed run. Threads are joined in actor order,
     * and the first stored throwable found in that order is rethrown, leaving any later threads
     * unjoined. Exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(final Counter<IIIII_Result> counter) throws Throwable {
        L1_L1__S1__S1_L2__S2_Test s = new L1_L1__S1__S1_L2__S2_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();

        tActor1.join();
        if (tActor1.throwable() != null) {
            throw tActor1.throwable();
        }
        tActor1.purge();
        tActor2.join();
        if (tActor2.throwable() != null) {
            throw tActor2.throwable();
        }
        tActor2.purge();
        tActor3.join();
        if (tActor3.throwable() != null) {
            throw tActor3.throwable();
        }
        tActor3.purge();
        tActor4.join();
        if (tActor4.throwable() != null) {
            throw tActor4.throwable();
        }
        tActor4.purge();
        // arbiter must come after all four joins so that it reads the actors' completed writes;
        // join gives that ordering.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries. It returns the difference between two
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop only, so array setup
     * done by the estimator is not included.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * ss and rs are indexed together, so size must not exceed either length; the estimator
         * passes count, which equals both lengths.
         */
        private void evbelix_check_actor1(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        public void purge() {
           ss = null;
           rs = null;
        }
    }
    /**
     * Same allocation measurement as the actor1 thread, around a loop over actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * actor2 takes no result, so rs is carried but never read in this loop.
         */
        private void evbelix_check_actor2(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        public void purge() {
           ss = null;
           rs = null;
        }
    }
    /**
     * Allocation-measuring thread for actor3, which writes into rs[i] for each index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor3(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        public void purge() {
           ss = null;
           rs = null;
        }
    }
    /**
     * Allocation-measuring thread for actor4, which, like actor2, reads only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor4(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        public void purge() {
           ss = null;
           rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call builds count fresh
     * instance/result pairs, runs all four actors over every pair, arbitrates, records into the
     * shared counter and adds cost figures to r.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] r) {
            long t1 = System.nanoTime();
            long o1 = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1__S1_L2__S2_Test[] ss = new L1_L1__S1__S1_L2__S2_Test[count];
            IIIII_Result[] rs = new IIIII_Result[count];
            for (int i = 0; i < count; i++) {
                L1_L1__S1__S1_L2__S2_Test s = new L1_L1__S1__S1_L2__S2_Test();
                IIIII_Result res = new IIIII_Result();
                rs[i] = res;
                ss[i] = s;
            }


            LongThread tActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread tActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread tActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread tActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

            tActor1.start();
            tActor2.start();
            tActor3.start();
            tActor4.start();

            // An InterruptedException here skips this thread's result and purge but still lets the
            // remaining joins run.
            try {
                tActor1.join();
                r[0] += tActor1.result();
                tActor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                tActor2.join();
                r[0] += tActor2.result();
                tActor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                tActor3.join();
                r[0] += tActor3.result();
                tActor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                tActor4.join();
                r[0] += tActor4.result();
                tActor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration is its own loop after the joins so that each arbiter reads finished
            // actor writes; recording follows in a separate loop.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < count; i++) {
                counter.record(rs[i], 1);
            }
            long t2 = System.nanoTime();
            long o2 = AllocProfileSupport.getAllocatedBytes();

            r[0] += (o2 - o1);
            r[1] += (t2 - t1);
        }
    }

    /**
     * Outcomes recorded by the estimator go into the same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(final Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * The API check runs before the resource check, so an actor that throws fails before any
     * estimator run.
     */
    @Override
    public void sanityCheck(final Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Barrier for the current pass. It is volatile because the worker that wins tryStartUpdate
     * replaces it and the others read it at the start of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Builds the shared arrays, starts four workers on them, sleeps for config.time milliseconds
     * and then requests a stop. It returns the started threads without joining them, so collecting
     * their counters is left to the caller.
     */
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Each instance has exactly one result at the same index. For example, strideSize 100 and
        // strideCount 4 give 400 pairs, and each worker walks all 400 in four strides.
        L1_L1__S1__S1_L2__S2_Test[] ss = new L1_L1__S1__S1_L2__S2_Test[config.strideSize * config.strideCount];
        IIIII_Result[] rs = new IIIII_Result[config.strideSize * config.strideCount];

        for (int i = 0; i < config.strideSize * config.strideCount; i++) {
            ss[i] = new L1_L1__S1__S1_L2__S2_Test();
            rs[i] = new IIIII_Result();
        }

        // The first barrier carries stopping false, so the first pass never ends a worker's loop.
        // Resetting control.stopping keeps a stale stop request out of the first replacement
        // barrier.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind affinity is ignored, and the test runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        // Every worker shares the same ss and rs and is given null for s.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // With config.time at 0 or below, stopping is set at once. Even so, workers finish the
        // first pass and one more, because they see the stop only through a replacement WorkerSync
        // built from control.stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers exit only after completing a pass whose barrier was created while this flag was
        // true.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records this thread's quarter once more after the loop, without resetting
     * anything, because no further pass follows. With totalSize 10, threads 0 to 3 get [0,2),
     * [2,5), [5,7) and [7,10), which cover every index once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> cnt, L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s, int totalSize, int threadNum) {
        final int from = threadNum * totalSize / 4;
        final int to = (threadNum + 1) * totalSize / 4;
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            L1_L1__S1__S1_L2__S2_Test t = ss[i];
            t.arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same partition formula as evbelix_ni_consume_final, so the four workers together
     * handle each index exactly once per pass.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> cnt, L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s, int totalSize, int threadNum) {
        final int from = threadNum * totalSize / 4;
        final int to = (threadNum + 1) * totalSize / 4;
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            L1_L1__S1__S1_L2__S2_Test t = ss[i];
            t.arbiter(r);
            // The instance fields are cleared after arbiter has read the state, so that the next
            // pass starts from zero.
            t.x1 = 0;
            t.x2 = 0;
            cnt.record(r, 1);
            // The result fields are cleared only after record, so the counter receives the outcome
            // that arbiter produced and the next pass writes into zeroed fields.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Timed worker for actor1. It returns its Counter, filled with outcomes from index quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor1(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs actor1 over every stride, waits at a checkpoint after each stride, then
         * either breaks to a final consume or reinitialises its quarter and moves to the next
         * barrier.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to actor1; the other workers use slots 1 to
                // 3.
                final int id = config.localAffinityMap[0];
                AffinitySupport.bind(id);
            }

            while (true) {
                // Read once per pass, so every stride of the pass uses the same barrier even after
                // another worker publishes a new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int index = 0; index < totalSize; index += stride) {
                    evbelix_stride_actor1(index, index + stride);
                    // The target grows by 4 per stride, matching the 4 workers given to
                    // WorkerSync: 4, 8, … up to 4*strideCount.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked only after the whole pass, so a stopping pass is never reinitialised. It
                // is consumed once by evbelix_ni_consume_final below instead.
                if (sync.stopping) {
                    break;
                }
                // Runs after the pass's last checkpoint and touches only indexes in quarter 0.
                evbelix_consume_reinit(cnt, ss, rs, s, totalSize, 0);
                // When tryStartUpdate returns true, this thread publishes the next barrier
                // carrying the current control.stopping. postUpdate is still called by every
                // worker, whether or not it won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(cnt, ss, rs, s, totalSize, 0);
            return cnt;
        }

        /**
         * Copies the arrays into locals for the loop and calls actor1 on each index in [from, to),
         * with the matching result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[index];
                IIIII_Result r = rs[index];
                // touch the result object before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        public void purge() {
           ss = null;
           rs = null;
           s = null;
        }
    }
    /**
     * Timed worker for actor2, covering index quarter 1 at consume time.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor2(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Affinity slot 1 for actor2.
                final int id = config.localAffinityMap[1];
                AffinitySupport.bind(id);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // actor2 walks the same strides in the same order as the other workers, so
                // checkpoint k is reached after stride k everywhere.
                for (int index = 0; index < totalSize; index += stride) {
                    evbelix_stride_actor2(index, index + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // This worker arbitrates and resets quarter 1, using threadNum 1.
                evbelix_consume_reinit(cnt, ss, rs, s, totalSize, 1);
                // Any of the four workers may be the one that publishes the replacement barrier.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(cnt, ss, rs, s, totalSize, 1);
            return cnt;
        }

        /**
         * actor2 takes no result, so only ss is read here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[index];
                s.actor2();
            }
        }

        public void purge() {
           ss = null;
           rs = null;
           s = null;
        }
    }
    /**
     * Timed worker for actor3, covering index quarter 2 at consume time.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor3(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Affinity slot 2 for actor3.
                final int id = config.localAffinityMap[2];
                AffinitySupport.bind(id);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int index = 0; index < totalSize; index += stride) {
                    evbelix_stride_actor3(index, index + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Quarter 2 is arbitrated and reset by this worker.
                evbelix_consume_reinit(cnt, ss, rs, s, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Final consume of quarter 2 from the last, stopping pass.
            evbelix_ni_consume_final(cnt, ss, rs, s, totalSize, 2);
            return cnt;
        }

        /**
         * Calls actor3 with each index's result, after the same touch of the result field as
         * actor1.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[index];
                IIIII_Result r = rs[index];
                // touch the result object before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        public void purge() {
           ss = null;
           rs = null;
           s = null;
        }
    }
    /**
     * Timed worker for actor4, covering the last quarter, threadNum 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor4(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Affinity slot 3 for actor4; localAffinityMap needs at least four entries when
                // localAffinity is set.
                final int id = config.localAffinityMap[3];
                AffinitySupport.bind(id);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int index = 0; index < totalSize; index += stride) {
                    evbelix_stride_actor4(index, index + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Quarter 3 ends at totalSize exactly, since (3+1)*totalSize/4 equals totalSize.
                evbelix_consume_reinit(cnt, ss, rs, s, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Final consume of quarter 3, which includes the last index.
            evbelix_ni_consume_final(cnt, ss, rs, s, totalSize, 3);
            return cnt;
        }

        /**
         * actor4, like actor2, needs only the instance at each index.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[index];
                s.actor4();
            }
        }

        /**
         * Clears the arrays and s once the thread is finished with them.
         */
        public void purge() {
           ss = null;
           rs = null;
           s = null;
        }
    }

}
