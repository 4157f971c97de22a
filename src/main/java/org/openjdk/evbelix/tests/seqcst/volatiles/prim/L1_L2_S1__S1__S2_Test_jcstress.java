/*
 * Runs a three-actor concurrency test over many L1_L2_S1__S1__S2_Test instances and counts the
 * IIII_Result outcomes. sanityCheck first runs the three actors once on a single instance. It then
 * hands a TestResourceEstimator to the config so the stride count can be adjusted. internalRun
 * allocates strideSize*strideCount instances, starts one worker per actor and lets them run for
 * config.time milliseconds before raising control.stopping. The workers share the instance and
 * result arrays and the volatile workerSync. In each round they all run their actor over every
 * instance in stride-sized chunks, then each one arbitrates, records and resets its own third of
 * the slots.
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

public final class L1_L2_S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Round barrier shared by the three workers. Every worker reads it once per round, and
     * whichever worker wins tryStartUpdate at the end of a round replaces it with a fresh
     * WorkerSync.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the sanity-check instance s, writing into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S1__S1__S2_Test t;
        L1_L2_S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S1__S1__S2_Test t, L1_L2_S1__S1__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S1__S1__S2_Test t;
        L1_L2_S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S1__S1__S2_Test t, L1_L2_S1__S1__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 check thread but calls actor3, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_S1__S1__S2_Test t;
        L1_L2_S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S1__S1__S2_Test t, L1_L2_S1__S1__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Starts all three actors at once on one fresh instance so they race, then joins them in actor
     * order. The first thread found to have thrown, in that order, has its throwable rethrown, and
     * the later threads are then not joined.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> cnt) throws Throwable {
        L1_L2_S1__S1__S2_Test s = new L1_L2_S1__S1__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t_actor1.start();
        t_actor2.start();
        t_actor3.start();

        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();

        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();

        t_actor3.join();
        if (t_actor3.throwable() != null) {
            throw t_actor3.throwable();
        }
        t_actor3.purge();

        // arbiter runs only after every join has returned, so it sees the final state left by all
        // three actors, and the outcome is recorded once.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every instance and returns the bytes AllocProfileSupport reports as
     * allocated around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor1(L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2_S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];

                s.actor1(r);

            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor2 on each instance; rs[i] is fetched but
     * actor2 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2_S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];

                s.actor2();

            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2_S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];

                s.actor3();

            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Measures one full run at a given size. It builds size fresh instances, runs the three
         * actors each over the whole array in parallel, then arbitrates and records every result.
         * results[0] gains each actor thread's allocation delta plus the calling thread's delta
         * over the whole run, and results[1] gains the elapsed nanoseconds. Both are added to
         * rather than overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] results) {
            long locA = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();

            L1_L2_S1__S1__S2_Test[] ss = new L1_L2_S1__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            for (int j = 0; j < size; j++) {
                L1_L2_S1__S1__S2_Test s = new L1_L2_S1__S1__S2_Test();
                IIII_Result r = new IIII_Result();

                rs[j] = r;
                ss[j] = s;
            }

            LongThread jt_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread jt_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread jt_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            jt_actor1.start();
            jt_actor2.start();
            jt_actor3.start();

            // An interrupted join leaves that thread's bytes out of results[0] and skips its
            // purge. The remaining threads are still joined.
            try {
                jt_actor1.join();
                results[0] += jt_actor1.result();
                jt_actor1.purge();
            } catch (InterruptedException e) {
                // Do not bother
            }

            try {
                jt_actor2.join();
                results[0] += jt_actor2.result();
                jt_actor2.purge();
            } catch (InterruptedException e) {
                // Do not bother
            }

            try {
                jt_actor3.join();
                results[0] += jt_actor3.result();
                jt_actor3.purge();
            } catch (InterruptedException e) {
                // Do not bother
            }

            // Arbitration waits until all joins have returned, so each arbiter sees every actor's
            // writes for its instance. Recording is a separate pass afterwards.
            for (int j = 0; j < size; j++) {
                ss[j].arbiter(rs[j]);
            }
            for (int j = 0; j < size; j++) {
                counter.record(rs[j], 1);
            }

            long locB = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();

            results[0] += m2 - m1;
            results[1] += locB - locA;

        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> cnt) throws Throwable {
        // adjustStrideCount receives the estimator, and every runWith call made with it also
        // records outcomes into cnt.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // One instance and one result per slot, in strideCount chunks of strideSize each. For
        // example, strideSize 5 and strideCount 4 gives 20 slots, which the workers later split as
        // in evbelix_consume_reinit.
        L1_L2_S1__S1__S2_Test[] ss = new L1_L2_S1__S1__S2_Test[config.strideSize * config.strideCount];
        IIII_Result[] rs = new IIII_Result[config.strideSize * config.strideCount];

        for (int i = 0; i < ss.length; i++) {
            ss[i] = new L1_L2_S1__S1__S2_Test();
            rs[i] = new IIII_Result();
        }

        // The first WorkerSync always has stopping false. Every worker therefore runs at least one
        // round through evbelix_consume_reinit before any worker can break out.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start. Each replacement WorkerSync copies this flag, so a
        // true left here would end the run after its second round.
        this.control.stopping = false;

        // A failed bind is ignored, so the test still runs without it. Each worker later binds
        // itself to its own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing, we are not that worried
            }
        }

        ArrayList<CounterThread<IIII_Result>> activeThreads = new ArrayList<>(3);

        activeThreads.add(new EvbelixThread_actor1(ss, rs, null));
        activeThreads.add(new EvbelixThread_actor2(ss, rs, null));
        activeThreads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIII_Result> th : activeThreads) {
            th.start();
        }
        // With time 0 or less, the flag is raised at once. Workers still complete at least two
        // rounds: the first under the initial sync, whose stopping is false, then at least one
        // under a later sync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // The threads are returned while still running. They stop only after a round that starts
        // with a WorkerSync created after this point.
        this.control.stopping = true;
        return activeThreads;
    }

    /**
     * Arbitrates and records this worker's third of the slots for the last round, with no reset
     * because no round follows. It uses the same integer division as evbelix_consume_reinit, so
     * the three thirds cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
    L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2_Test s, int ssSize, int tid) {
        int start = tid * ssSize / 3;
        int end = (tid + 1) * ssSize / 3;

        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Per-round consumption for one worker. arbiter reads the final state, the outcome is
     * recorded, then x1, x2 and the result fields are zeroed so the next round starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
    L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2_Test s, int ssSize, int tid) {
        // This uses the same split as evbelix_ni_consume_final. For ssSize 20, tid 0 takes 0..5,
        // tid 1 takes 6..12 and tid 2 takes 13..19.
        int start = tid * ssSize / 3;
        int end = (tid + 1) * ssSize / 3;

        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            L1_L2_S1__S1__S2_Test test = ss[i];
            // arbiter must run before x1 and x2 are zeroed, or it would read the reset values.
            test.arbiter(r);
            ss[i].x1 = 0;
            ss[i].x2 = 0;
            // Recording comes before r1..r4 are cleared, so the counted outcome holds this round's
            // values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    /**
     * Worker for actor1. It binds to localAffinityMap[0], runs rounds until a round's WorkerSync
     * has stopping set, and consumes slot third 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2_Test test) {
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
            int ssSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint and the stopping test below use the
                // same sync even if another worker replaces workerSync meanwhile.
                WorkerSync sync = workerSync;
                int cnt = 0;
                // cnt grows by 3 per chunk, so with strideCount 4 the checkpoints awaited are 3,
                // 6, 9 and 12. Every worker passes the same sequence for the same sync.
                for (int chunk = 0; chunk < ssSize; chunk += strideSize) {
                    test_actor1(chunk, chunk + strideSize);
                    cnt += 3;
                    sync.awaitCheckpoint(cnt);
                }

                // Stopping is checked only after a full pass over every chunk. The last round's
                // results are therefore left in place, and evbelix_ni_consume_final consumes them
                // once without a reset.
                if (sync.stopping) break;

                // Reached only for rounds that continue, so this worker's slots are reset for the
                // next pass.
                evbelix_consume_reinit(counter, ss, rs, null, ssSize, 0);
                // Only the worker whose tryStartUpdate succeeds installs the next WorkerSync,
                // which copies control.stopping at that moment. postUpdate is called by every
                // worker either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 0);
            return counter;
        }

        /**
         * Applies actor1 to slots from inclusive to to exclusive, with the arrays copied to locals
         * for the loop.
         */
        private void test_actor1(int from, int to) {
            L1_L2_S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int i = from; i < to; i++) {
                L1_L2_S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];

                int tr = r.evbelix_trap;
                s.actor1(r);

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
     * Same round structure as the actor1 worker, but it binds to localAffinityMap[1], calls actor2
     * and consumes third 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2_Test test) {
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
            int ssSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cnt = 0;
                for (int chunk = 0; chunk < ssSize; chunk += strideSize) {
                    test_actor2(chunk, chunk + strideSize);
                    cnt += 3;
                    sync.awaitCheckpoint(cnt);
                }

                if (sync.stopping) break;

                // tid 1 selects the middle third, e.g. slots 6..12 when ssSize is 20.
                evbelix_consume_reinit(counter, ss, rs, null, ssSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 1);
            return counter;
        }

        private void test_actor2(int from, int to) {
            L1_L2_S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int i = from; i < to; i++) {
                L1_L2_S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];

                s.actor2();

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
     * Same round structure as the actor1 worker, but it binds to localAffinityMap[2], calls actor3
     * and consumes third 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2_Test test) {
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
            int ssSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cnt = 0;
                for (int chunk = 0; chunk < ssSize; chunk += strideSize) {
                    test_actor3(chunk, chunk + strideSize);
                    cnt += 3;
                    sync.awaitCheckpoint(cnt);
                }

                if (sync.stopping) break;

                // tid 2 selects the last third, which ends at ssSize, so any remainder from the
                // division lands in the thirds as the integer bounds fall.
                evbelix_consume_reinit(counter, ss, rs, null, ssSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 2);
            return counter;
        }

        private void test_actor3(int from, int to) {
            L1_L2_S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int i = from; i < to; i++) {
                L1_L2_S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];

                s.actor3();

            }
        }

        /**
         * Drops the array references once the worker is done, so the thread object no longer keeps
         * them reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
