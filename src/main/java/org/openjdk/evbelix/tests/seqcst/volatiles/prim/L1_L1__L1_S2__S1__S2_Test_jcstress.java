/*
 * Runs a four-actor concurrency test by sharing an array of test objects and an array of result
 * objects among four worker threads. Each worker calls its own actor method on every slot, one
 * stride at a time, and meets the others at a WorkerSync checkpoint after each stride. After a
 * full pass, each worker arbitrates and records a quarter of the slots into its own Counter, then
 * resets them, and all four loop until a WorkerSync built with stopping set ends the run. Before
 * the run, sanityCheck does one plain run on a single instance, then hands a resource estimator to
 * config.adjustStrideCount. The volatile workerSync field is the only state the workers replace
 * between rounds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/**
 * Counter keys are IIIII_Result objects, whose fields r1 to r5 are filled by actor1, actor2 and
 * arbiter and zeroed between rounds in evbelix_consume_reinit.
 */
public final class L1_L1__L1_S2__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Each worker reads this field once at the top of a round, and the winner of tryStartUpdate
     * replaces it. Being volatile, the replacement is seen by every worker on its next round's
     * read.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig cfg) {
        super(cfg);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Wraps one actor1 call on the shared test so a failure surfaces through throwable() to the
     * joining code. The first constructor argument is stored but never read by internalRun.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test unused;
        L1_L1__L1_S2__S1__S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_S2__S1__S2_Test unused, L1_L1__L1_S2__S1__S2_Test test, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.unused = unused;
            this.test = test;
            this.result = r;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            // Dropping the references lets the test and result objects be collected even while
            // this thread object is still reachable.
            this.unused = null;
            this.test = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test unused;
        L1_L1__L1_S2__S1__S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_S2__S1__S2_Test unused, L1_L1__L1_S2__S1__S2_Test test, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.unused = unused;
            this.test = test;
            this.result = r;
        }

        @Override
        public void internalRun() {
            // actor2 writes into the same result object as actor1, so both record into one shared
            // IIIII_Result.
            test.actor2(result);
        }

        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test unused;
        L1_L1__L1_S2__S1__S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_S2__S1__S2_Test unused, L1_L1__L1_S2__S1__S2_Test test, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.unused = unused;
            this.test = test;
            this.result = r;
        }

        @Override
        public void internalRun() {
            // actor3 takes no result argument and works only through the shared test object, so
            // the stored result is never passed on here.
            test.actor3();
        }

        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test unused;
        L1_L1__L1_S2__S1__S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_S2__S1__S2_Test unused, L1_L1__L1_S2__S1__S2_Test test, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.unused = unused;
            this.test = test;
            this.result = r;
        }

        @Override
        public void internalRun() {
            // Like actor3, actor4 acts only on the test object.
            test.actor4();
        }

        @Override
        public void purge() {
            this.unused = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * All four actors act on one test and one result, so this run touches every actor method once
     * and lets any exception from them escape. The threads start in order, but their interleaving
     * is not fixed.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> cnt) throws Throwable {
        L1_L1__L1_S2__S1__S2_Test test = new L1_L1__L1_S2__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        // Joins and checks go in thread order, so the first failure in that order is rethrown, and
        // later threads are then neither checked nor purged.
        if (t1.throwable() != null) { throw t1.throwable(); } t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); } t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); } t3.purge();
        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); } t4.purge();

        // arbiter runs only after all four joins return, so it reads the final state left by every
        // actor. The single observation is then recorded once into the sanity counter.
        test.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Runs one actor over a whole batch with no strides or checkpoints, and returns the difference
     * of the allocated-byte readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor1(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            // All size slots run straight through, so the four batch threads race over the same
            // slots with no lockstep between them.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // size is a primitive and holds no object, so only the two array references need
            // clearing.
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // actor2 writes into rs[c], the same result slot actor1 writes for that index.
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Only the test slot is used; rs is held but never read by this thread.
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
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Same shape as the actor3 batch loop: each slot's test object, no result
                // argument.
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
     * Measures a batch of the given size for config.adjustStrideCount, and accumulates bytes into
     * sink[0] and nanoseconds into sink[1]. Every observation it produces is also recorded into
     * the sanity counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> cnt;

        public TestResourceEstimator(Counter<IIIII_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] sink) {
            // Both readings are taken before allocation, so the elapsed time and memory cover
            // array setup, the four threads, arbitration and recording.
            long start = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            // Each slot gets a fresh test and result, so no state carries over from an earlier
            // estimation call.
            L1_L1__L1_S2__S1__S2_Test[] ss = new L1_L1__L1_S2__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1__L1_S2__S1__S2_Test test = new L1_L1__L1_S2__S1__S2_Test();
                final IIIII_Result r = new IIIII_Result();
                rs[c] = r;
                ss[c] = test;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join has its own try, so an interrupt skips only that thread's byte count and
            // purge, and the remaining threads are still joined.
            try {
                t1.join();
                // Each thread's measured allocation is added on top of the overall delta added
                // later. For example, thread deltas of 64, 0, 0, 0 and an overall delta of 4096
                // raise sink[0] by 4160.
                sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                sink[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                sink[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                sink[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Arbitration starts only after all joins, so each arbiter sees the finished batch.
            // All arbiters run before any result is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }

            long end = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // Uses += rather than =, so repeated runWith calls on the same sink add up rather than
            // overwrite.
            sink[0] += (endMem - startMem);
            sink[1] += (end - start);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> cnt) throws Throwable {
        // The estimator is bound to cnt, so every observation from estimation runs is counted
        // alongside the API check's single one.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total slot count per round. For example, strideSize 100 and strideCount 5 give 500
        // slots, walked in 5 strides of 100.
        final int strides = config.strideSize * config.strideCount;

        L1_L1__L1_S2__S1__S2_Test[] ss = new L1_L1__L1_S2__S1__S2_Test[strides];
        IIIII_Result[] rs = new IIIII_Result[strides];

        for (int c = 0; c < strides; c++) {
            ss[c] = new L1_L1__L1_S2__S1__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The first WorkerSync is built with stopping false for four parties. Workers therefore
        // never stop during the first round, whatever control.stopping becomes.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so a WorkerSync built during this run carries stopping
        // only after the timed sleep sets it.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A bind failure is swallowed and the run goes on without this binding.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<IIIII_Result>> pool = new ArrayList<>(4);
        // All four threads share the same ss and rs arrays and get null as test; their loops pass
        // null, not this field, to the consume methods.
        pool.add(new EvbelixThread_actor1(ss, rs, null));
        pool.add(new EvbelixThread_actor2(ss, rs, null));
        pool.add(new EvbelixThread_actor3(ss, rs, null));
        pool.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIII_Result> t : pool) {
            t.start();
        }

        // With time 0 or less there is no sleep, and stopping is set at once. Workers still finish
        // round one, because that sync has stopping false. The new sync then carries true, so at
        // least two full passes run before the final consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        control.stopping = true;

        // The threads are still running when the pool is returned; this method neither joins them
        // nor reads their counters.
        return pool;
    }

    public static void evbelix_ni_consume_final(Counter<IIIII_Result> cnt, L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test, int strides, int consumerIndex) {
        // Same split as in evbelix_consume_reinit: consumer i owns indices strides*i/4 up to
        // strides*(i+1)/4, so the four workers together judge every slot once.
        int begin = strides * consumerIndex / 4;
        // Integer division splits the slots without gaps or overlaps. With strides 10, consumer 0
        // covers 0 to 1, consumer 1 covers 2 to 4 (10/4=2, 20/4=5), consumer 2 covers 5 to 6 and
        // consumer 3 covers 7 to 9.
        int end = strides * (consumerIndex + 1) / 4;
        for (int c = begin; c < end; c++) {
            final IIIII_Result r = rs[c];
            L1_L1__L1_S2__S1__S2_Test t = ss[c];
            // Unlike the reinit variant, nothing is reset afterwards, since this is the last pass
            // and the slots are not reused.
            t.arbiter(r);
            cnt.record(r, 1);
        }
    }
    /**
     * Used between rounds: judges and records this consumer's quarter, then restores the slots for
     * the next pass. It splits the indices the same way as the final consume.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> cnt, L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test, int strides, int consumerIndex) {
        int begin = strides * consumerIndex / 4;
        int end = strides * (consumerIndex + 1) / 4;
        for (int c = begin; c < end; c++) {
            final IIIII_Result r = rs[c];
            L1_L1__L1_S2__S1__S2_Test t = ss[c];
            // arbiter runs while x1 and x2 still hold this round's values, and the reset follows
            // on the next line.
            t.arbiter(r);
            t.x1 = 0; t.x2 = 0;
            // The result is recorded before its fields are zeroed, so the counter sees this
            // round's values rather than zeros.
            cnt.record(r, 1);
            // All five result fields go back to zero, so the next round's actors and arbiter start
            // from the same state as freshly built results.
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0; r.r5 = 0;
        }
    }

    /**
     * An inner class, so it can read the outer config, control and workerSync. Its counter holds
     * only the slots of consumer index 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Recomputed from config inside the thread, so it matches the array length built in
            // the outer internalRun only while config is unchanged.
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<IIIII_Result> cnt = new Counter<>();

            int evbelixStrides = 0;

            if (config.localAffinity) {
                // Each worker binds to its own entry of localAffinityMap: index 0 here, 1 to 3 for
                // the other actors.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Snapshot of the shared field, so the whole round, including the stopping check
                // and postUpdate, uses one sync even if another worker installs a new one
                // meanwhile.
                final WorkerSync sync = workerSync;
                for (int evbelixStride = 0; evbelixStride < strides; evbelixStride += stride) {
                    evbelix_stride_actor1(evbelixStride, evbelixStride + stride);
                    // The checkpoint value grows by the party count for each stride done. With
                    // strideCount 3, this thread passes 4, 8 and 12.
                    evbelixStrides += 4;
                    sync.awaitCheckpoint(evbelixStrides);
                }
                // stopping was fixed when this sync was built, so every worker holding the same
                // sync takes the same branch in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 0);
                    return cnt;
                }

                // This quarter includes slots other actors wrote, and it is read only after the
                // round's last checkpoint.
                evbelix_consume_reinit(cnt, ss, rs, null, strides, 0);

                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, copying the current control.stopping into it. Every thread still
                // calls postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

                // Reset because the next round's sync counts checkpoints from the start again.
                evbelixStrides = 0;
            }

        }

        private void evbelix_stride_actor1(int begin, int end) {

            // Fields are copied to locals once per stride, not read on each pass of the loop.
            L1_L1__L1_S2__S1__S2_Test[] ar3 = ss;
            IIIII_Result[] ar4 = rs;

            for (int c = begin; c < end; c++) {
                L1_L1__L1_S2__S1__S2_Test t = ar3[c];
                IIIII_Result r = ar4[c];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                // actor1 gets the result slot of the same index as its test object, so slot c's
                // outcome stays paired with test c for the arbiter.
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Dropping the shared arrays after the thread finishes lets them be collected even
            // while the pool still holds this thread.
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<IIIII_Result> cnt = new Counter<>();

            int evbelixStrides = 0;

            if (config.localAffinity) {
                // Bound to the second affinity map entry, matching consumer index 1 below.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                for (int evbelixStride = 0; evbelixStride < strides; evbelixStride += stride) {
                    evbelix_stride_actor2(evbelixStride, evbelixStride + stride);
                    evbelixStrides += 4;
                    sync.awaitCheckpoint(evbelixStrides);
                }
                if (sync.stopping) {
                    // Final pass over indices strides/4 up to strides*2/4, with no reset.
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 1);
                    return cnt;
                }

                // Same quarter as the final consume, judged and reset for the next round.
                evbelix_consume_reinit(cnt, ss, rs, null, strides, 1);

                if (sync.tryStartUpdate()) {
                    // Whichever of the four workers wins the update installs the sync, so this
                    // branch can run in any worker thread.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

                evbelixStrides = 0;
            }

        }

        private void evbelix_stride_actor2(int begin, int end) {

            L1_L1__L1_S2__S1__S2_Test[] ar3 = ss;
            IIIII_Result[] ar4 = rs;

            for (int c = begin; c < end; c++) {
                L1_L1__L1_S2__S1__S2_Test t = ar3[c];
                IIIII_Result r = ar4[c];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                // actor2 writes into the same result slot that actor1 fills for this index.
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<IIIII_Result> cnt = new Counter<>();

            int evbelixStrides = 0;

            if (config.localAffinity) {
                // Bound to the third affinity map entry, matching consumer index 2.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                for (int evbelixStride = 0; evbelixStride < strides; evbelixStride += stride) {
                    evbelix_stride_actor3(evbelixStride, evbelixStride + stride);
                    evbelixStrides += 4;
                    sync.awaitCheckpoint(evbelixStrides);
                }
                if (sync.stopping) {
                    // Final pass over the third quarter of the slots, which this thread arbitrates
                    // even though actor3 writes no results itself.
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 2);
                    return cnt;
                }

                // Consumer 2 resets the test fields and result fields of its quarter, including
                // those written by actor1 and actor2.
                evbelix_consume_reinit(cnt, ss, rs, null, strides, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

                evbelixStrides = 0;
            }

        }

        private void evbelix_stride_actor3(int begin, int end) {

            L1_L1__L1_S2__S1__S2_Test[] ar3 = ss;
            IIIII_Result[] ar4 = rs;

            for (int c = begin; c < end; c++) {
                L1_L1__L1_S2__S1__S2_Test t = ar3[c];
                // The result array is never read in this loop, because actor3 takes no result.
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
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<IIIII_Result> cnt = new Counter<>();

            int evbelixStrides = 0;

            if (config.localAffinity) {
                // Bound to the fourth affinity map entry, matching consumer index 3.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                for (int evbelixStride = 0; evbelixStride < strides; evbelixStride += stride) {
                    evbelix_stride_actor4(evbelixStride, evbelixStride + stride);
                    evbelixStrides += 4;
                    sync.awaitCheckpoint(evbelixStrides);
                }
                if (sync.stopping) {
                    // Consumer 3 ends at strides*4/4, which equals strides, so the last slot is
                    // always covered.
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 3);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, strides, 3);

                if (sync.tryStartUpdate()) {
                    // Same replacement step as in the other workers. The new sync sees
                    // control.stopping as it is at this moment.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

                evbelixStrides = 0;
            }

        }

        private void evbelix_stride_actor4(int begin, int end) {

            L1_L1__L1_S2__S1__S2_Test[] ar3 = ss;
            IIIII_Result[] ar4 = rs;

            for (int c = begin; c < end; c++) {
                L1_L1__L1_S2__S1__S2_Test t = ar3[c];
                // Like actor3, actor4 acts only on the test object and passes no result.
                t.actor4();
            }
        }

        @Override
        public void purge() {
            // Same clearing as in the other workers, so the arrays can be collected after the run.
            ss = null;
            rs = null;
            test = null;
        }
    }

}
