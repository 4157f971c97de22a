/*
 * Runs the four actor methods of L1_S1__S1__S1__S1_L1_Test on four threads against shared state,
 * then calls arbiter on each state and tallies the LLL_Result values in a Counter. sanityCheck
 * runs first: it makes one pass of every actor on a single state, rethrowing any failure, and then
 * hands an allocation-and-time estimator to config.adjustStrideCount. internalRun allocates
 * strideSize * strideCount state/result pairs and starts four CounterThreads. Each thread sweeps
 * the arrays stride by stride, waiting at WorkerSync checkpoints, and after each full pass it
 * arbitrates, records and resets its own quarter of the arrays. The main thread sleeps for
 * config.time milliseconds and then sets control.stopping, which later WorkerSync instances carry,
 * and that ends the threads' loops.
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

/**
 * Runner subclass whose results are LLL_Result values; config and control come from Runner.
 */
public final class L1_S1__S1__S1__S1_L1_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Volatile because a worker thread replaces it between passes while the other workers read it
     * at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S1__S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The single-run API check runs before the resource check, so a failing actor throws here
        // before any stride sizing is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s, writing into r. The sanity check passes null for t,
     * and purge drops all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S1__S1_L1_Test t;
        L1_S1__S1__S1__S1_L1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, LLL_Result r) {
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
     * actor2 takes no result argument, so r is only held until purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S1__S1_L1_Test t;
        L1_S1__S1__S1__S1_L1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, LLL_Result r) {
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
     * Like actor2, actor3 only touches the shared state; r is kept just to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S1__S1_L1_Test t;
        L1_S1__S1__S1__S1_L1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, LLL_Result r) {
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
     * Runs actor4 once on the shared state, writing into the same LLL_Result that actor1 writes
     * to.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S1__S1_L1_Test t;
        L1_S1__S1__S1__S1_L1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    @SuppressWarnings({"unchecked"})
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S1__S1__S1__S1_L1_Test state = new L1_S1__S1__S1__S1_L1_Test();
        LLL_Result result = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, state, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, state, result);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join(); if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();
        t2.join(); if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        t3.join(); if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();
        t4.join(); if (t4.throwable() != null) { throw t4.throwable(); }
        t4.purge();
        // arbiter runs only after all four joins, so it sees every actor's final writes; exactly
        // one result is recorded.
        state.arbiter(result);
        counter.record(result, 1);
    }


    /**
     * Runs actor1 over the first size entries and returns the difference between two
     * getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            final long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor1(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same measurement as the actor1 variant, but actor2 takes no result, so rs is held only to be
     * purged.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            final long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor2(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, int size) {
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
     * actor3 counterpart of the measuring thread; like actor2 it ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            final long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor3(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * actor4 counterpart; it writes into rs[c], the same result objects actor1 writes to.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            final long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor4(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimates cost for a given size: runWith adds bytes to results[0] and elapsed nanoseconds to
     * results[1], using += so the sums build up over repeated calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            final long startTime = System.nanoTime();
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1__S1__S1_L1_Test[] ss = new L1_S1__S1__S1__S1_L1_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            // Each index pairs one fresh state with one fresh result, matching the layout
            // internalRun uses.
            for (int c = 0; c < size; c++) {
                L1_S1__S1__S1__S1_L1_Test s = new L1_S1__S1__S1__S1_L1_Test();
                rs[c] = new LLL_Result();
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged;
            // the method goes on to the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration waits until every join has been tried, so each state holds the writes of
            // all four actors.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                // These results go into the same counter as the API check's single run.
                counter.record(rs[c], 1);
            }

            final long stopTime = System.nanoTime();
            final long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            results[0] += (stopAlloc - startAlloc);
            results[1] += (stopTime - startTime);
        }
    }

    /**
     * Wraps the shared counter in an estimator and passes it to config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        int size = config.strideSize * config.strideCount;

        L1_S1__S1__S1__S1_L1_Test[] ss = new L1_S1__S1__S1__S1_L1_Test[size];
        LLL_Result[] rs = new LLL_Result[size];
        // All pairs are allocated before any thread starts, and index c always pairs ss[c] with
        // rs[c].
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1__S1__S1__S1_L1_Test();
            rs[c] = new LLL_Result();
        }

        // The first sync is built with stopping false for 4 workers before any thread starts, so
        // every thread completes at least one full pass even when config.time is zero.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            // A failed bind is ignored, and the run goes ahead without affinity.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<CounterThread<LLL_Result>>(4);
        // The test argument is null, so the threads work only through ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // With config.time at zero or below there is no sleep, and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // Setting this does not stop the current pass; the next WorkerSync is built from it, and
        // workers leave their loops once the sync they read reports stopping.
        control.stopping = true;

        // The threads are returned while still running; each one's counter is what its internalRun
        // returns.
        return threads;
    }

    /**
     * Final consume for one actor's slice, [actorId * size / 4, (actorId + 1) * size / 4). For
     * size 10 the bounds are 0, 2, 5, 7 and 10, so the four slices meet end to end with no gap or
     * overlap.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1__S1_L1_Test s, int size, int actorId) {
        final int sliceStart = actorId * size / 4;
        final int sliceStop = (actorId + 1) * size / 4;

        for (int c = sliceStart; c < sliceStop; c++) {
            LLL_Result current = rs[c];
            // Results are arbitrated and recorded without being reset, since no further pass
            // follows.
            ss[c].arbiter(current);
            counter.record(current, 1);
        }
    }
    /**
     * Same slicing as the final consume, so the four workers split arbitration and recording
     * without touching each other's entries.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1__S1_L1_Test s, int size, int actorId) {
        final int sliceStart = actorId * size / 4;
        final int sliceStop = (actorId + 1) * size / 4;

        for (int c = sliceStart; c < sliceStop; c++) {
            LLL_Result current = rs[c];
            L1_S1__S1__S1__S1_L1_Test cs = ss[c];
            cs.arbiter(current);
            
            // The state field and the result fields are reset only after arbiter and record have
            // used them, so the next pass starts from null values.
            cs.x1 = null;
            counter.record(current, 1);
            current.r1 = null;
            current.r2 = null;
            current.r3 = null;
        }
    }
    /**
     * Inner (non-static) class so it can read config, control and the workerSync field of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        LLL_Result[] rs;
        L1_S1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings("unchecked")
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();

            if (config.localAffinity) {
                // Actor 1 binds to entry 0 of the affinity map; the other actors use entries 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while(true) {
                // workerSync is read once per pass, so all checkpoints and the stopping check use
                // one instance even if another worker replaces the field meanwhile.
                WorkerSync sync = workerSync;

                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    // The checkpoint count rises by 4 per stride, one per worker. With strideCount
                    // 3 this thread waits on 4, 8 and 12.
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }

                // A stopping pass does a final consume of slice 0 without resetting and ends the
                // loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);

                    // Only the worker for which tryStartUpdate returns true installs the next
                    // sync, built from control.stopping. Every worker calls postUpdate on the old
                    // sync whether or not it won.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

             return counter;
        }

        /**
         * Applies actor1 to each pair in [from, to), writing into that pair's result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S1__S1_L1_Test s = ss[c];
                LLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        LLL_Result[] rs;
        L1_S1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings("unchecked")
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            // Same pass structure as actor1, consuming slice 1 and binding to affinity entry 1.
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while(true) {
                WorkerSync sync = workerSync;

                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    break;
                } else {
                    // Records and resets slice 1 even though actor2 never writes results, because
                    // each worker owns one quarter of the arbitration.
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

             return counter;
        }

        /**
         * actor2 works on the state only, so rs is loaded but not used here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S1__S1_L1_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        LLL_Result[] rs;
        L1_S1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        @SuppressWarnings("unchecked")
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            // Same pass structure as actor1, consuming slice 2 and binding to affinity entry 2.
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while(true) {
                WorkerSync sync = workerSync;

                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);

                    // Any of the four workers may win the update; whichever wins installs the sync
                    // that all of them read on their next pass.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

             return counter;
        }

        /**
         * actor3, like actor2, touches only the state objects of the stride.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S1__S1_L1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        LLL_Result[] rs;
        L1_S1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S1__S1_L1_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        @SuppressWarnings("unchecked")
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            // Same pass structure as actor1, consuming slice 3, which with integer division ends
            // exactly at totalSize.
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while(true) {
                WorkerSync sync = workerSync;

                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }

                // When stopping, slice 3 is arbitrated and recorded as its final values, then this
                // worker exits.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

             return counter;
        }

        /**
         * Applies actor4 to each pair in [from, to), writing into the same result objects that
         * actor1 fills.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S1__S1_L1_Test s = ss[c];
                LLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor4(r);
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
