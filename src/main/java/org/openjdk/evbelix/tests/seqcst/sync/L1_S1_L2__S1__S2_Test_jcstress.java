/*
 * Drives the three actors of L1_S1_L2__S1__S2_Test concurrently over arrays of test instances and
 * result holders, then tallies arbiter outcomes in counters. sanityCheck runs first: a one-shot
 * API run on a single instance, then a resource estimate handed to the config. internalRun
 * allocates size = strideSize * strideCount slots, starts one worker per actor, and sleeps for the
 * configured time before raising control.stopping. The workers share the volatile workerSync and
 * sweep the arrays stride by stride, meeting at numbered checkpoints. At the end of every round
 * each worker consumes one third of the slots.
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

public final class L1_S1_L2__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate. Each worker reads it once
     * at the top of a round, so a replacement does not affect a round already under way.
     */
    volatile WorkerSync workerSync;

    public L1_S1_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on instance s, writing its r1 and r2 reads into r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_L2__S1__S2_Test t;
        L1_S1_L2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_L2__S1__S2_Test t, L1_S1_L2__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_L2__S1__S2_Test t;
        L1_S1_L2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_L2__S1__S2_Test t, L1_S1_L2__S1__S2_Test s, IIII_Result r) {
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
        L1_S1_L2__S1__S2_Test t;
        L1_S1_L2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_L2__S1__S2_Test t, L1_S1_L2__S1__S2_Test s, IIII_Result r) {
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
     * Runs the three actors once, concurrently, on one fresh instance. It joins them in order and
     * rethrows the first failure found in that order. Only after all joins does the arbiter read
     * x2 and x1, so r4 and r3 see every actor's write. That single result is then recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1_L2__S1__S2_Test t = new L1_S1_L2__S1__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread tactor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread tactor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread tactor3 = new EvbelixThread_APICheck_actor3(null, t, r);

        tactor1.start();
        tactor2.start();
        tactor3.start();

        tactor1.join();
        if (tactor1.throwable() != null) {
            throw tactor1.throwable();
        }
        tactor1.purge();

        tactor2.join();
        if (tactor2.throwable() != null) {
            throw tactor2.throwable();
        }
        tactor2.purge();

        tactor3.join();
        if (tactor3.throwable() != null) {
            throw tactor3.throwable();
        }
        tactor3.purge();

        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 across the first count slots and reports the bytes allocated, as measured by
     * AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                L1_S1_L2__S1__S2_Test s = ss[i];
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
     * Same shape as the actor1 checker, but actor2 takes no result object, so rs is held only to
     * be cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                L1_S1_L2__S1__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Writes x2 = 2 in each of the first count instances through actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                L1_S1_L2__S1__S2_Test s = ss[i];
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
     * Gives the config a trial run to size strides from. runWith fills count slots, runs all three
     * actors to completion, applies the arbiter and records every result into the supplied
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * sink[0] gathers allocated bytes and sink[1] elapsed nanoseconds; both are added to
         * rather than overwritten, so repeated calls accumulate. sink[0] gets each thread's own
         * figure plus the whole-run delta measured here. For example, threads reporting 100, 50
         * and 50 bytes with a 900-byte overall delta add 1100.
         */
        @Override
        public void runWith(int count, long[] sink) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_S1_L2__S1__S2_Test[] ss = new L1_S1_L2__S1__S2_Test[count];
            IIII_Result[] rs = new IIII_Result[count];

            for (int i = 0; i < count; i++) {
                L1_S1_L2__S1__S2_Test t = new L1_S1_L2__S1__S2_Test();
                IIII_Result r = new IIII_Result();

                ss[i] = t;
                rs[i] = r;
            }

            LongThread tactor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread tactor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread tactor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);

            tactor1.start();
            tactor2.start();
            tactor3.start();

            // An interrupted join is swallowed. That thread's allocation is not added and the
            // thread is not purged, but the run still proceeds to the arbiter loop.
            try {
                tactor1.join();
                sink[0] += tactor1.result();
                tactor1.purge();
            } catch (InterruptedException e) {
                /* EatError */
            }

            try {
                tactor2.join();
                sink[0] += tactor2.result();
                tactor2.purge();
            } catch (InterruptedException e) {
                /* EatError */
            }

            try {
                tactor3.join();
                sink[0] += tactor3.result();
                tactor3.purge();
            } catch (InterruptedException e) {
                /* EatError */
            }

            // The arbiter runs after the joins, so it reads the final x2 and x1 of each instance.
            for (int i = 0; i < count; i++) {
                L1_S1_L2__S1__S2_Test t = ss[i];
                IIII_Result r = rs[i];
                t.arbiter(r);
            }

            // Results are recorded in a separate pass, after every arbiter call has filled its r3
            // and r4.
            for (int i = 0; i < count; i++) {
                IIII_Result r = rs[i];
                counter.record(r, 1);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            sink[0] += (stopAlloc - startAlloc);
            sink[1] += (stopTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // One slot per test iteration. For example, strideSize 4 and strideCount 3 give 12
        // instances and 12 result holders, shared by all three workers and reused every round.
        int size = config.strideSize * config.strideCount;
        L1_S1_L2__S1__S2_Test[] ss = new L1_S1_L2__S1__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];

        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S1_L2__S1__S2_Test();
            rs[i] = new IIII_Result();
        }

        // The 3 matches the three worker threads created below. The first sync starts with
        // stopping false, and control.stopping is cleared before any worker can copy it into a
        // later WorkerSync.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* binding is best-effort */
            }
        }

        // Each worker is an inner, non-static class because it reads config, control and
        // workerSync of this runner. Each one is given null for c.
        ArrayList<CounterThread<IIII_Result>> tl = new ArrayList<CounterThread<IIII_Result>>(3);
        tl.add(new EvbelixThread_actor1(ss, rs, null));
        tl.add(new EvbelixThread_actor2(ss, rs, null));
        tl.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIII_Result> t : tl) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised at once. The workers still
        // complete at least two rounds, since the first WorkerSync was created with stopping
        // false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* ignore */
            }
        }

        // Workers see this only through the next WorkerSync built after it. So the run ends with
        // the round that follows the update in which the flag is copied.
        control.stopping = true;
        return tl;
    }

    /**
     * Used in the final round only: it arbitrates and records this worker's share of slots without
     * resetting them. The share is from id*size/3 inclusive to (id+1)*size/3 exclusive. For
     * example, size 10 gives 0..2 to id 0, 3..5 to id 1 and 6..9 to id 2, so the three ids cover
     * every slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2_Test c, int size, int id) {
        int base = (id * size) / 3;
        int limit = ((id + 1) * size) / 3;
        for (int i = base; i < limit; i++) {
            IIII_Result r = rs[i];
            L1_S1_L2__S1__S2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slice as the final consumer, but after recording each result it zeroes the
     * instance fields and the result. The next round then starts from x1 = x2 = 0, as in a fresh
     * instance. The result must be recorded before r is cleared.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2_Test c, int size, int id) {
        int base = (id * size) / 3;
        int limit = ((id + 1) * size) / 3;
        for (int i = base; i < limit; i++) {
            IIII_Result r = rs[i];
            L1_S1_L2__S1__S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker 0: repeatedly sweeps every slot with actor1, stride by stride, and returns its
     * counter once a round ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2_Test c;

        public EvbelixThread_actor1(L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2_Test c) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.c = c;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int coreStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Binds to the affinity entry at index 0, the same index this worker uses as its
            // consumer id.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int step = 0;

                int strideStart = 0;
                while (strideStart < size) {
                    evbelix_stride_actor1(strideStart, strideStart + coreStride);

                    strideStart += coreStride;
                    // Every worker adds 3 per stride, so all of them pass the same checkpoint
                    // numbers 3, 6, 9 and so on, one per stride; with 4 strides the last is 12.
                    step += 3;
                    sync.awaitCheckpoint(step);
                }

                // Checked only after the whole sweep, so every slot holds a finished round before
                // it is consumed.
                if (sync.stopping) {
                    L1_S1_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                // This worker resets only its own third of the slots before taking part in the
                // update, so no slot is reset by two workers.
                L1_S1_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // When tryStartUpdate returns true, this worker publishes the next WorkerSync,
                // copying control.stopping as it stands at that moment. postUpdate is called by
                // the worker whether or not it won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on slots from inclusive to to exclusive. Both ends are multiples of
         * strideSize and size is strideSize times strideCount, so to never passes size.
         */
        private void evbelix_stride_actor1(int from, int to) {
            final L1_S1_L2__S1__S2_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L2__S1__S2_Test t = ss[i];
                IIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Drops the array references so this thread object no longer keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            c = null;
        }
    }

    /**
     * Worker 1: same round structure as worker 0, but it runs actor2, which takes no result, and
     * consumes the middle third of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2_Test c;

        public EvbelixThread_actor2(L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2_Test c) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.c = c;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int coreStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int step = 0;

                int strideStart = 0;
                while (strideStart < size) {
                    evbelix_stride_actor2(strideStart, strideStart + coreStride);

                    strideStart += coreStride;
                    step += 3;
                    sync.awaitCheckpoint(step);
                }

                if (sync.stopping) {
                    L1_S1_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                // Slice id 1 here, with 0 and 2 in the other workers. A repeated or missing id
                // would leave slots unreset or reset twice.
                L1_S1_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            final L1_S1_L2__S1__S2_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L2__S1__S2_Test t = ss[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            c = null;
        }
    }

    /**
     * Worker 2: runs actor3 and consumes the last third of the slots. That third takes any
     * remainder of size / 3, e.g. slots 6..9 when size is 10.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2_Test c;

        public EvbelixThread_actor3(L1_S1_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2_Test c) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.c = c;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int coreStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int step = 0;

                int strideStart = 0;
                while (strideStart < size) {
                    evbelix_stride_actor3(strideStart, strideStart + coreStride);

                    strideStart += coreStride;
                    step += 3;
                    sync.awaitCheckpoint(step);
                }

                if (sync.stopping) {
                    L1_S1_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                L1_S1_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            final L1_S1_L2__S1__S2_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L2__S1__S2_Test t = ss[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            c = null;
        }
    }
}
