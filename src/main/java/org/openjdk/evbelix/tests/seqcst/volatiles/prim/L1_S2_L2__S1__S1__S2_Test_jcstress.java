/*
 * Runs four actor methods of a shared test object concurrently and tallies the outcomes the test's
 * arbiter leaves in each IIII_Result. sanityCheck first runs each actor once on a single instance,
 * then hands a resource estimator to the config to size the strides. internalRun allocates one
 * state and one result per slot, starts four worker threads that share a volatile WorkerSync,
 * sleeps for the configured time and then raises control.stopping. Each worker runs its actor over
 * every slot, stride by stride, then arbitrates and records its quarter of the slots, either
 * resetting them for another round or returning its Counter when the round's sync says to stop.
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

public final class L1_S2_L2__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate; workers read it once per
     * round, so volatile makes the new instance visible to the other three threads.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by an actor or the arbiter on a single
        // instance surfaces before the resource check and stride sizing run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single instance used by the API check; t is always passed null by
     * evbelix_sanityCheck_API and is only cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_L2__S1__S1__S2_Test t, L1_S2_L2__S1__S1__S2_Test s, IIII_Result r) {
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
         * Drops the references once the thread has been joined, so the test instance and result
         * are not kept alive by a finished thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_L2__S1__S1__S2_Test t, L1_S2_L2__S1__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_L2__S1__S1__S2_Test t, L1_S2_L2__S1__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_L2__S1__S1__S2_Test t, L1_S2_L2__S1__S1__S2_Test s, IIII_Result r) {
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
     * All four threads are started before any join, so the actors can overlap on the one shared
     * test instance. Joins go in actor order, and the first throwable found is rethrown, which
     * skips the remaining joins, the arbiter and the record. Only after all four joins succeed is
     * the arbiter run and the single outcome recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2_L2__S1__S1__S2_Test test = new L1_S2_L2__S1__S1__S2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over every slot of the shared arrays and returns the bytes the allocation
     * profiler reports as allocated between the start and the end of that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long  start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            // A difference of two readings, so the result is the growth over the loop alone; for
            // example, readings of 1000 and 1400 give 400.
            return (end - start);
        }

        private void evbelix_check_actor1(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long  start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor2(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long  start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor3(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long  start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor4(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Lets the config measure how a given stride size behaves by running one full round of all
     * four actors over freshly allocated slots. bytecycles[0] accumulates allocated bytes and
     * bytecycles[1] elapsed nanoseconds; both are added to, never overwritten, so repeated calls
     * sum up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] bytecycles) {
            // Both readings are taken before the arrays are allocated, so the final deltas also
            // cover allocating the states and results.
            long tCycsStart = System.nanoTime();
            long tBytesStart = AllocProfileSupport.getAllocatedBytes();

            L1_S2_L2__S1__S1__S2_Test[] ss = new L1_S2_L2__S1__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S1__S2_Test s = new L1_S2_L2__S1__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four share the same ss and rs arrays, so slot c is worked on by every actor, as
            // in the real run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's byte count is neither added nor purged, and
            // the estimate goes on with the next thread.
            try {
                t1.join();
                bytecycles[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                t2.join();
                bytecycles[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                t3.join();
                bytecycles[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                t4.join();
                bytecycles[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            // Arbitration starts only after all four joins, so every actor has finished on every
            // slot before any outcome is read.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each slot is recorded once, so the counter gains exactly size outcomes per call.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }


            long tCycsEnd = System.nanoTime();
            long tBytesEnd = AllocProfileSupport.getAllocatedBytes();

            // This whole-call allocation delta is added on top of the per-thread deltas already
            // summed into bytecycles[0] above.
            bytecycles[0] += (tBytesEnd - tBytesStart);
            bytecycles[1] += (tCycsEnd - tCycsStart);
        }
    };

    /**
     * Passes the estimator to the config, whose adjustStrideCount decides how to call runWith; the
     * outcomes it records land in the same counter as the API check's.
     */
    private void evbelix_sanityCheck_Resource(final Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator tre = new TestResourceEstimator(counter);

        config.adjustStrideCount(tre);
    }

    /**
     * Builds the slot arrays, starts the four workers and returns them while they may still be
     * running. The caller gets back the CounterThread list, whose threads each return their own
     * Counter when they finish.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every worker recomputes the same product, so the arrays hold exactly strideSize times
        // strideCount slots; for example, strideSize 100 and strideCount 4 give 400 slots.
        int size = config.strideSize * config.strideCount;
        L1_S2_L2__S1__S1__S2_Test[] ss = new L1_S2_L2__S1__S1__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_S2_L2__S1__S1__S2_Test s = new L1_S2_L2__S1__S1__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first sync is built with stopping false, so every worker completes at least one
        // round that resets its slots, even if control.stopping is raised immediately.
        workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Cleared before any worker starts, so a stop flag left set by an earlier call cannot end
        // this run's later rounds early.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding is best effort: any exception is swallowed and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // ignore
            }
        }

        ArrayList<CounterThread<IIII_Result>> r = new ArrayList<>(4);
        // The workers get null for tlS; in the code shown it is only passed through to the consume
        // methods, which do not read it.
        r.add(new EvbelixThread_actor1(ss, rs, null));
        r.add(new EvbelixThread_actor2(ss, rs, null));
        r.add(new EvbelixThread_actor3(ss, rs, null));
        r.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : r) {
            t.start();
        }

        // With a time of zero or less there is no sleep, and stopping is raised at once. Workers
        // still finish their first round and then a second one, because the flag only reaches them
        // through the WorkerSync built at the end of the first round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // ignore
            }
        }
        // Workers never read this flag directly; it reaches them only when a new WorkerSync is
        // built with control.stopping as its stop value.
        control.stopping = true;
        return r;
    }

    /**
     * Used on the last round: it arbitrates and records this worker's share of the slots without
     * resetting them.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2_L2__S1__S1__S2_Test[] state, IIII_Result[] results, L1_S2_L2__S1__S1__S2_Test stateHolder, int len, int id) {
        // Splits the slots into four contiguous ranges by integer division, and consecutive ids
        // share a boundary, so together the ranges cover 0 to len with no gaps or overlap. For
        // example, len 10 gives id 0 slots 0 and 1, id 1 slots 2 to 4, id 2 slots 5 and 6, and id
        // 3 slots 7 to 9.
        int minId = (len * id) / 4;
        int maxId = (len * (id + 1)) / 4;
        for (int c = minId; c < maxId; c++) {
            IIII_Result r = results[c];
            state[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Used between rounds: it arbitrates and records this worker's share of the slots, then zeroes
     * them so the next round starts from zeroed state and result fields.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2_L2__S1__S1__S2_Test[] state, IIII_Result[] results, L1_S2_L2__S1__S1__S2_Test stateHolder, int len, int id) {
        int minId = (len * id) / 4;
        int maxId = (len * (id + 1)) / 4;
        for (int c = minId; c < maxId; c++) {
            IIII_Result r = results[c];
            L1_S2_L2__S1__S1__S2_Test s = state[c];
            // The arbiter runs before x1 and x2 are zeroed, so it still sees the values the actors
            // left.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // Result fields are cleared only after the record call, so the recorded outcome is the
            // one the actors and arbiter produced.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * An inner class rather than static, because it reads the enclosing runner's config, control
     * and workerSync fields.
     */
    public
    class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test tlS;

        public EvbelixThread_actor1(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test tlS) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.tlS = tlS;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds: each round passes over all slots stride by stride, meeting the other
         * workers at a checkpoint after each stride. The round's sync decides whether to return
         * the counter or to reset this worker's slots and begin another round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int l = config.strideSize * config.strideCount;
            int sz = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Each worker binds to its own entry of the affinity map, index 0 here, up to
                // index 3 for actor4.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the checkpoints, the stopping test and the update calls
                // in a round all use the same instance, even if another worker has already
                // installed a new one.
                WorkerSync sync = workerSync;
                int count = 0;
                for (int c = 0; c < l; c += sz) {
                    evbelix_stride_actor1(c, c + sz);
                    // Each worker adds 4 per stride, so after stride k every worker passes the
                    // same value, 4 times k, to the checkpoint. With 4 strides the values are 4,
                    // 8, 12 and 16.
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, tlS, l, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, tlS, l, 0);
                    // Only the worker whose tryStartUpdate succeeds installs the next sync, which
                    // carries the current control.stopping value into the following round.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the old sync, whether or not it built the
                    // replacement.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Copies the fields to locals and runs actor1 over slots begin up to but not including
         * end, handing each slot's result object to the actor.
         */
        private void evbelix_stride_actor1(int begin, int end) {
            L1_S2_L2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                L1_S2_L2__S1__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            tlS = null;
        }
    }

    public
    class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test tlS;

        public EvbelixThread_actor2(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test tlS) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.tlS = tlS;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int l = config.strideSize * config.strideCount;
            int sz = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int count = 0;
                for (int c = 0; c < l; c += sz) {
                    evbelix_stride_actor2(c, c + sz);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, tlS, l, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, tlS, l, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor2 over slots begin up to but not including end; actor2 takes no result, so rs
         * is read but unused here.
         */
        private void evbelix_stride_actor2(int begin, int end) {
            L1_S2_L2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                L1_S2_L2__S1__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            tlS = null;
        }
    }

    public
    class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test tlS;

        public EvbelixThread_actor3(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test tlS) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.tlS = tlS;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, with affinity entry 2 and consume id 2, so this worker
         * arbitrates the third quarter of the slots.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int l = config.strideSize * config.strideCount;
            int sz = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int count = 0;
                for (int c = 0; c < l; c += sz) {
                    evbelix_stride_actor3(c, c + sz);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, tlS, l, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, tlS, l, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int begin, int end) {
            L1_S2_L2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                L1_S2_L2__S1__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            tlS = null;
        }
    }

    public
    class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test tlS;

        public EvbelixThread_actor4(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test tlS) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.tlS = tlS;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, with affinity entry 3 and consume id 3, so this worker's
         * range ends at slot len exactly.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int l = config.strideSize * config.strideCount;
            int sz = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int count = 0;
                for (int c = 0; c < l; c += sz) {
                    evbelix_stride_actor4(c, c + sz);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, tlS, l, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, tlS, l, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int begin, int end) {
            L1_S2_L2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = begin; c < end; c++) {
                L1_S2_L2__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            tlS = null;
        }
    }

}
