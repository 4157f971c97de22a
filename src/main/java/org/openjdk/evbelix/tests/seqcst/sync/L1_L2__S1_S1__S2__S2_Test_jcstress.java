/*
 * Drives the four actor methods of L1_L2__S1_S1__S2__S2_Test concurrently against arrays of state
 * objects and IIII_Result holders, then tallies the outcome the arbiter leaves in each result.
 * sanityCheck first runs every actor once on a single shared state, rethrowing any worker failure,
 * and then hands TestResourceEstimator to the config so stride sizing can be based on measured
 * time and allocation. internalRun allocates strideSize * strideCount state/result pairs, starts
 * one CounterThread per actor, sleeps for config.time and then raises control.stopping. Each
 * worker walks the whole array stride by stride, meeting the others at WorkerSync checkpoints.
 * After each round it arbitrates, records and resets only its own quarter of the entries.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * The config and control objects used throughout come from Runner; every Counter in this class
 * tallies IIII_Result outcomes.
 */
public final class L1_L2__S1_S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile because workers reread it at the start of every round to pick up the instance one
     * of them publishes after tryStartUpdate. internalRun installs the first instance before any
     * worker starts.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so a throwable from an actor propagates out of sanityCheck and
        // resource sizing never happens.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 exactly once on the shared state s, passing the shared result r. The other
     * three API-check threads call their actors with no argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_S1__S2__S2_Test t;
        L1_L2__S1_S1__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__S1_S1__S2__S2_Test t, L1_L2__S1_S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_S1__S2__S2_Test t;
        L1_L2__S1_S1__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__S1_S1__S2__S2_Test t, L1_L2__S1_S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor2();
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_S1__S2__S2_Test t;
        L1_L2__S1_S1__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__S1_S1__S2__S2_Test t, L1_L2__S1_S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3();
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1_S1__S2__S2_Test t;
        L1_L2__S1_S1__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__S1_S1__S2__S2_Test t, L1_L2__S1_S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor4();
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Exercises one instance with all four actors running at once on the same state t and result
     * r, outside any stride or checkpoint machinery.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S1_S1__S2__S2_Test t = new L1_L2__S1_S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins happen in actor order, and the first stored throwable found in that order is
        // thrown. If actor1 failed, the remaining threads are neither joined nor purged.
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();
        // arbiter runs only after all four joins, so it follows every actor call; the single
        // outcome is recorded with count 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Used only for resource estimation. Walks all size entries calling actor1 and returns the
     * difference in AllocProfileSupport's allocated-byte reading across the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The returned value is this thread's contribution to counters[0] in runWith.
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor1(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same shape as the actor1 estimator, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
        private void evbelix_check_actor2(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same shape as the actor1 estimator, calling actor3 on every entry.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor3(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same shape as the actor1 estimator, calling actor4 on every entry.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor4(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Measures the cost of one run of a given size for config.adjustStrideCount. counters[0]
     * accumulates allocated bytes and counters[1] elapsed nanoseconds, and both are added to
     * rather than overwritten, so repeated calls sum up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] counters) {
            // Timing and allocation readings start before the arrays are built, so the totals
            // include creating size state/result pairs as well as running, arbitrating and
            // recording them.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1_S1__S2__S2_Test[] ss = new L1_L2__S1_S1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__S1_S1__S2__S2_Test s = new L1_L2__S1_S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }
            // All four threads share the same arrays, so each entry gets one call from every
            // actor, as in the real run but without checkpoints between strides.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            try {
                    // An interrupted join skips both adding this thread's byte count and purging
                    // it, so counters[0] then lacks that thread's share for this call.
                    actor1.join();
                counters[0] += actor1.result();
                actor1.purge();

            } catch (InterruptedException e) {
                // safe to miss
            }
            try {
                    actor2.join();
                counters[0] += actor2.result();
                actor2.purge();

            } catch (InterruptedException e) {
                // safe to miss
            }
            try {
                    actor3.join();
                counters[0] += actor3.result();
                actor3.purge();

            } catch (InterruptedException e) {
                // safe to miss
            }
            try {
                    actor4.join();
                counters[0] += actor4.result();
                actor4.purge();

            } catch (InterruptedException e) {
                // safe to miss
            }
            // Arbitration waits until every join has returned or been interrupted. Each outcome is
            // then recorded once into the same counter the API check used.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();;
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Adds the caller's own delta on top of the per-worker deltas. For example, workers
            // reporting 100, 120, 90 and 110 bytes plus a caller delta of 5000 add 5420 to
            // counters[0].
            counters[0] += endAlloc - startAlloc;
            counters[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The config calls runWith with sizes of its own choosing; this method only supplies an
        // estimator bound to counter, so estimation outcomes land in the same counter as the API
        // check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total entries per round; for example, strideSize 64 and strideCount 5 give 320
        // state/result pairs, reused every round after reset.
        int subStride = config.strideSize * config.strideCount;
        L1_L2__S1_S1__S2__S2_Test[] ss = new L1_L2__S1_S1__S2__S2_Test[subStride];
        IIII_Result[] rs = new IIII_Result[subStride];
        for (int c = 0; c < subStride; c++) {
                ss[c] = new L1_L2__S1_S1__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
        // The first WorkerSync has stopping false and 4 parties, one per actor thread. It must be
        // in place before the threads start, because each worker reads workerSync first thing.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Optional binding of the current thread; any exception from tryBind is ignored and the
        // run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // Every worker gets the whole arrays. Which quarter it later arbitrates is fixed by the
        // index 0 to 3 it passes to the consume methods.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // The run lasts config.time milliseconds. With time 0 or less, or on interruption,
        // stopping is raised right away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read this flag in their stride loops. It reaches them only as the stopping
        // value given to the next WorkerSync they build, so they finish after the round that uses
        // that instance.
        control.stopping = true;
        // The threads are returned while still running.
        return threads;
    }

    /**
     * Runs actor1 over every entry, stride by stride, and is pinned to localAffinityMap[0] when
     * local affinity is on. Its consume slice is the first quarter of the array.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S1__S2__S2_Test test;
        public EvbelixThread_actor1(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int strideFull = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The round's WorkerSync is read once, so all checkpoints and the stopping check
                // in this round use the same instance even after another worker publishes a new
                // one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Checkpoint values grow by 4 per stride, matching the 4 parties given to
                // WorkerSync: with strideCount 3 they are 4, 8 and 12.
                for (int c = 0; c < strideFull; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    sync.awaitCheckpoint(checkpoint += 4);
                }
                // When this round's WorkerSync carries stopping, the worker arbitrates and records
                // its quarter without resetting it, then leaves the loop with its counter.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strideFull, 0);
                    break;
                }
                // Otherwise its quarter is arbitrated, recorded and reset, so the next round
                // starts from zeroed state and results.
                evbelix_consume_reinit(cnt, ss, rs, null, strideFull, 0);
                // Only a thread for which tryStartUpdate returns true builds the next WorkerSync,
                // capturing control.stopping at that moment. postUpdate is called by every thread
                // whatever the outcome.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Copies the array fields into locals before the loop. Only actor1 takes a result, so
         * among the stride loops only this one indexes rs.
         */
        private void evbelix_stride_actor1(int startIx, int endIx) {
            L1_L2__S1_S1__S2__S2_Test[] s = ss;
            IIII_Result[] r = rs;
            int evbelixTrap;
            for (int c = startIx; c < endIx; c++) {
                L1_L2__S1_S1__S2__S2_Test sc = s[c];
                IIII_Result rc = r[c];
                // touch the result object before the actor runs
                evbelixTrap = rc.evbelix_trap;
                sc.actor1(rc);
            }
        }

        /**
         * Clears this thread's references only; the contents of the shared arrays are untouched.
         */
        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Same round structure as actor1, using affinity slot 1 and the second quarter, from
     * strideFull/4 to 2*strideFull/4, as its consume slice.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S1__S2__S2_Test test;
        public EvbelixThread_actor2(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int strideFull = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strideFull; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    sync.awaitCheckpoint(checkpoint += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strideFull, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, strideFull, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Each call acts on the state object alone, since actor2 takes no result argument.
         */
        private void evbelix_stride_actor2(int startIx, int endIx) {
            L1_L2__S1_S1__S2__S2_Test[] s = ss;
            IIII_Result[] r = rs;
            for (int c = startIx; c < endIx; c++) {
                L1_L2__S1_S1__S2__S2_Test sc = s[c];
                sc.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Same round structure as actor1, using affinity slot 2 and the third quarter, from
     * 2*strideFull/4 to 3*strideFull/4, as its consume slice.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S1__S2__S2_Test test;
        public EvbelixThread_actor3(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int strideFull = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strideFull; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    sync.awaitCheckpoint(checkpoint += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strideFull, 2);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, strideFull, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor3 on each state in the half-open range startIx to endIx, with no result
         * argument.
         */
        private void evbelix_stride_actor3(int startIx, int endIx) {
            L1_L2__S1_S1__S2__S2_Test[] s = ss;
            IIII_Result[] r = rs;
            for (int c = startIx; c < endIx; c++) {
                L1_L2__S1_S1__S2__S2_Test sc = s[c];
                sc.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Same round structure as actor1, using affinity slot 3 and the last quarter, from
     * 3*strideFull/4 to strideFull, as its consume slice.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S1__S2__S2_Test test;
        public EvbelixThread_actor4(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test test) {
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
         * Identical to the other iterations except for the actor called, affinity slot 3 and
         * consume index 3. The four must agree on strideFull and on the checkpoint step, or their
         * WorkerSync checkpoints will not line up.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int strideFull = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strideFull; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    sync.awaitCheckpoint(checkpoint += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strideFull, 3);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, strideFull, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Calls actor4 on each state in the half-open range startIx to endIx.
         */
        private void evbelix_stride_actor4(int startIx, int endIx) {
            L1_L2__S1_S1__S2__S2_Test[] s = ss;
            IIII_Result[] r = rs;
            for (int c = startIx; c < endIx; c++) {
                L1_L2__S1_S1__S2__S2_Test sc = s[c];
                sc.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Final consumption for one worker: it arbitrates and records its slice but does not reset it,
     * since no later round reuses the entries. The slice for index a is a*strideFull/4 up to
     * (a+1)*strideFull/4. With strideFull 10, the slices are [0,2), [2,5), [5,7) and [7,10), so
     * together they cover every entry exactly once even when strideFull is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(
            Counter<IIII_Result> cnt,
            L1_L2__S1_S1__S2__S2_Test[] ss,
            IIII_Result[] rs,
            L1_L2__S1_S1__S2__S2_Test test,
            int strideFull, int actors) {
        int start = actors * strideFull / 4;
        int end = (1+actors) * strideFull / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r0 = rs[c];
            ss[c].arbiter(r0);
            cnt.record(r0, 1);
        }
    }

    /**
     * Per-round consumption over the same slice as the final variant. Because the slices are
     * disjoint, no two workers arbitrate or reset the same entry.
     */
    public static void evbelix_consume_reinit(
            Counter<IIII_Result> cnt,
            L1_L2__S1_S1__S2__S2_Test[] ss,
            IIII_Result[] rs,
            L1_L2__S1_S1__S2__S2_Test test,
            int strideFull, int actors) {
        int start = actors * strideFull / 4;
        int end = (1+actors) * strideFull / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r0 = rs[c];
            L1_L2__S1_S1__S2__S2_Test s0 = ss[c];
            // Arbitration comes before the state reset, so it runs on the state the actors left
            // behind.
            s0.arbiter(r0);
            s0.x1 = 0;
            s0.x2 = 0;
            // Recording comes before r1 to r4 are zeroed, so the counter is given the values the
            // arbiter left.
            cnt.record(r0, 1);
            // Zeroing the result fields readies each holder for the next round's actor1 calls.
            r0.r1 = 0;
            r0.r2 = 0;
            r0.r3 = 0;
            r0.r4 = 0;
        }
    }
}
