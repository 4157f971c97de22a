/*
 * Runs a four-actor stress test over many L1_S1__L2_S2__S1__S2_Test instances and counts each
 * four-int outcome that arbiter leaves in an IIII_Result. sanityCheck first runs the four actors
 * once on a single shared instance, then runs a timed pass that lets config adjust the stride
 * count. internalRun allocates one instance and one result per slot, for strideSize * strideCount
 * slots, and starts four CounterThreads. Each thread sweeps the whole array stride by stride and
 * meets the others at WorkerSync checkpoints, so all four work on the same stride together. After
 * each sweep every thread arbitrates and records its own quarter of the slots, and a thread whose
 * tryStartUpdate succeeds installs a fresh WorkerSync that carries control.stopping, which decides
 * whether the next round is the last.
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

public final class L1_S1__L2_S2__S1__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by all four worker threads, which read it once at the start of each round, and
     * replaced between rounds; volatile makes the replacement visible to threads entering the next
     * round.
     */
    volatile WorkerSync workerSync;

    public L1_S1__L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);

    }

    /**
     * The API check runs first, so an exception from any actor is thrown before the resource pass
     * starts.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }

    /**
     * Runs actor1 once on the shared instance s, writing into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L2_S2__S1__S2_Test t;
        L1_S1__L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s= s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references once the caller has joined the thread, so the instance and result
         * can be collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L2_S2__S1__S2_Test t;
        L1_S1__L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s= s;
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L2_S2__S1__S2_Test t;
        L1_S1__L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s= s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 takes no result argument; it acts only on the shared instance.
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
        L1_S1__L2_S2__S1__S2_Test t;
        L1_S1__L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s= s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Like actor3, actor4 is called without the result.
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
     * Starts all four actors on one instance and one result, so their calls may interleave. Each
     * thread is joined in order and its throwable is rethrown, so the first failure in join order
     * ends the check. arbiter runs only after all four joins, and join makes every actor's writes
     * visible to it. Exactly one outcome is then recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1__L2_S2__S1__S2_Test s = new L1_S1__L2_S2__S1__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // Calling arbiter before the last join could read state that an actor has not finished
        // writing.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the difference between
     * AllocProfileSupport.getAllocatedBytes() readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * There are no checkpoints here, so the four resource threads move through the slots at
         * their own pace and are not held on the same slot together.
         */
        private void evbelix_check_actor1(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L2_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 version, but calls actor2 with each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L2_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement, but calls actor3, which takes no result, so rs[i] is read without being
     * passed on.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L2_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement, calling actor4 without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L2_S2__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }


    /**
     * Gives config.adjustStrideCount a way to measure a run of a chosen size: runWith adds
     * allocated bytes to costs[0] and elapsed nanoseconds to costs[1], and records every outcome
     * into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Both costs are added to what the array already holds, so a caller can accumulate over
         * several calls. costs[0] receives each thread's own allocation figure and also the
         * difference across the whole call, which includes building the arrays. For example, iters
         * = 1000 builds 1000 instances and 1000 results before any thread starts, and counter
         * gains 1000 records.
         */
        @Override
        public void runWith(int iters, long[] costs) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_S1__L2_S2__S1__S2_Test[] ss = new L1_S1__L2_S2__S1__S2_Test[iters];
            IIII_Result[] rs = new IIII_Result[iters];
            for (int i = 0; i < iters; i++) {
                L1_S1__L2_S2__S1__S2_Test s = new L1_S1__L2_S2__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);


            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join is ignored: that thread's cost is not added and it is not
            // purged, but the remaining threads are still joined.
            try {
                t1.join();
                costs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
// nothing to do
            }
            try {
                t2.join();
                costs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
// nothing to do
            }
            try {
                t3.join();
                costs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
// nothing to do
            }
            try {
                t4.join();
                costs[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
// nothing to do
            }

            // Arbitration waits until every join above has returned, so each slot is judged after
            // all four actors have run on it.
            for (int i = 0; i < iters; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Recording is a separate loop after arbitration, so counter sees only finished
            // outcomes.
            for (int i = 0; i < iters; i++) {
                counter.record(rs[i], 1);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            costs[0] += (stopAlloc - startAlloc);
            costs[1] += (stopTime - startTime);
        }
    }

    /**
     * config calls runWith on the estimator; every outcome from those runs is recorded into
     * counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds one instance and one result per slot. For example, strideSize 10 and strideCount 4
     * give size 40. The first WorkerSync is built with false, while later ones take
     * control.stopping. The threads are still running when the list is returned.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int stride = config.strideSize;
        int size = stride* config.strideCount;
        L1_S1__L2_S2__S1__S2_Test[] ss = new L1_S1__L2_S2__S1__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];

        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S1__L2_S2__S1__S2_Test();
            rs[i] = new IIII_Result();
        }

        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any thread starts, so stopping values left from an earlier run do not reach
        // the first replacement sync.
        control.stopping = false;

if (config.localAffinity) {
// A failed bind is ignored and the run continues unbound.
try { AffinitySupport.tryBind(); } catch (Exception e) { /* nothing to do */}
}

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // When time is zero or negative there is no wait, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
// nothing to do
            }
        }

        // Workers never read control.stopping directly. It reaches them only when a thread builds
        // the next WorkerSync, so each thread completes at least one more full round, then takes
        // the final-consume path and exits.
        control.stopping = true;
        return threads;
    }

    /**
     * Used only on the round whose sync is stopping. No round follows it, so nothing is reset,
     * unlike evbelix_consume_reinit.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test s, int size, int orderId) {
        // Splits the slots into four contiguous quarters by orderId 0 to 3. Integer division keeps
        // them gapless: with size 10 the ranges are 0–2, 2–5, 5–7 and 7–10, since each end equals
        // the next start and orderId 3 ends at size.
        int start = orderId * size / 4;
        int end   = (orderId + 1) * size / 4;

        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, so the four threads never touch the same
     * slot. Each slot is arbitrated and recorded, then zeroed so the next round starts from a
     * clean instance and result.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test s, int size, int orderId) {
        int start = orderId * size / 4;
        int end   = (orderId + 1) * size / 4;

        for (int i = start ; i < end; i++) {
            IIII_Result r = rs[i];
            L1_S1__L2_S2__S1__S2_Test s1 = ss[i];
            s1.arbiter(r);
            // The instance fields are zeroed only after arbiter has used the instance for this
            // slot.
            s1.x1 = 0; s1.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after record, so the recorded outcome is not
            // overwritten with zeros.
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
        }
    }

    /**
     * This is an inner class, so it reads the outer config, control and workerSync. The test field
     * is passed null from internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;

        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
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
         * Each round sweeps all strides with actor1 and waits at a checkpoint after each stride.
         * For example, stride 10 and strideCount 4 give checkpoints 4, 8, 12 and 16. A round on a
         * stopping sync does the final consume and breaks. Otherwise the thread consumes and
         * resets quarter 0, may install the next sync, and calls postUpdate. Because can_do_more
         * stays 1, that break is the only way out of the loop.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int can_do_more = 1;
            Counter<IIII_Result> counter = new Counter<>();

if (config.localAffinity) {
// Entry 0 of the affinity map belongs to actor1; actors 2 to 4 use entries 1 to 3.
AffinitySupport.bind(config.localAffinityMap[0]);
}
            do {
                // workerSync is read once per round, so all checkpoints and the stopping check in
                // this round use the same sync even if another thread replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor1(index, index + stride);
                    // The target grows by 4 per stride, matching the party count of 4 given to
                    // every WorkerSync.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // The stopping round's slots are arbitrated and recorded but not reset, since
                    // no round follows.
                    L1_S1__L2_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only a thread whose tryStartUpdate returns true builds the next sync, copying
                // control.stopping as it stands at that moment. Every thread calls postUpdate
                // whether or not it built the sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (can_do_more != 0);

            return counter;
        }

        /**
         * Processes slots start to end minus 1. Here end = index + stride never passes size,
         * because size is strideSize times strideCount.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int index = start; index < end; ++index) {
                L1_S1__L2_S2__S1__S2_Test s = ss[index];
                IIII_Result r = rs[index];

                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the thread's references to the shared arrays and the test instance.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as actor1, but calls actor2, binds to affinity entry 1 and consumes
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;

        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int can_do_more = 1;
            Counter<IIII_Result> counter = new Counter<>();

if (config.localAffinity) {
AffinitySupport.bind(config.localAffinityMap[1]);
}
            do {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor2(index, index + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // orderId 1 covers slots size/4 up to 2*size/4.
                    L1_S1__L2_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (can_do_more != 0);

            return counter;
        }

        /**
         * Applies actor2 to each slot from start to end minus 1, passing that slot's result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int index = start; index < end; ++index) {
                L1_S1__L2_S2__S1__S2_Test s = ss[index];
                IIII_Result r = rs[index];

                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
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
     * Same round structure, calling actor3, binding to affinity entry 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;

        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int can_do_more = 1;
            Counter<IIII_Result> counter = new Counter<>();

if (config.localAffinity) {
AffinitySupport.bind(config.localAffinityMap[2]);
}
            do {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor3(index, index + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S1__L2_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (can_do_more != 0);

            return counter;
        }

        /**
         * actor3 takes no result, so the r read here is not passed to it.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int index = start; index < end; ++index) {
                L1_S1__L2_S2__S1__S2_Test s = ss[index];
                IIII_Result r = rs[index];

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

    /**
     * Same round structure, calling actor4, binding to affinity entry 3 and consuming quarter 3,
     * which ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;

        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int can_do_more = 1;
            Counter<IIII_Result> counter = new Counter<>();

if (config.localAffinity) {
AffinitySupport.bind(config.localAffinityMap[3]);
}
            do {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor4(index, index + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // orderId 3 covers slots 3*size/4 up to size, so the four quarters together
                    // cover every slot.
                    L1_S1__L2_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (can_do_more != 0);

            return counter;
        }

        /**
         * actor4 takes no result; each slot's instance is acted on alone.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int index = start; index < end; ++index) {
                L1_S1__L2_S2__S1__S2_Test s = ss[index];
                IIII_Result r = rs[index];

                s.actor4();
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
