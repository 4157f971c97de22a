/*
 * Runs a four-actor concurrency test over S1__S1__S1_S2_S1__S2_Test instances and tallies the
 * II_Result outcomes in Counter objects. sanityCheck first races each actor once on a single
 * instance. It then runs a sizing pass through TestResourceEstimator, which is handed to
 * config.adjustStrideCount. internalRun allocates strideSize * strideCount instances and result
 * holders and starts four CounterThread workers, each calling its own actor method on every
 * instance, stride by stride. It sets control.stopping after config.time milliseconds, while the
 * workers coordinate rounds through the shared volatile workerSync and consume one quarter of the
 * instances each per round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class S1__S1__S1_S2_S1__S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a round; volatile so each
     * worker reads the newly published instance when it starts its next round. internalRun sets
     * the first one before any worker starts.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S2_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws on a single instance
     * fails the run before any sizing work is done.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s in its own thread; t is passed as null by
     * evbelix_sanityCheck_API and r is held but not read by internalRun, only cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_S2_S1__S2_Test t;
        S1__S1__S1_S2_S1__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_S2_S1__S2_Test t,
                                              S1__S1__S1_S2_S1__S2_Test s,
                                              II_Result r) {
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

    /**
     * Same as EvbelixThread_APICheck_actor1 but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_S2_S1__S2_Test t;
        S1__S1__S1_S2_S1__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_S2_S1__S2_Test t,
                                              S1__S1__S1_S2_S1__S2_Test s,
                                              II_Result r) {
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
     * Same as EvbelixThread_APICheck_actor1 but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_S2_S1__S2_Test t;
        S1__S1__S1_S2_S1__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_S2_S1__S2_Test t,
                                              S1__S1__S1_S2_S1__S2_Test s,
                                              II_Result r) {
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
     * Same as EvbelixThread_APICheck_actor1 but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_S2_S1__S2_Test t;
        S1__S1__S1_S2_S1__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_S2_S1__S2_Test t,
                                              S1__S1__S1_S2_S1__S2_Test s,
                                              II_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Starts all four actors on one fresh instance so they race once, then joins them in actor
     * order. The first joined actor with a stored throwable has it rethrown, which ends the check
     * before the later actors are joined or purged. The outcome is recorded once with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1__S1_S2_S1__S2_Test s = new S1__S1__S1_S2_S1__S2_Test();
        II_Result r = new II_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();

        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();

        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();

        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();

        // arbiter runs only after every join, so it reads the instance once all four actors have
        // finished with it.
        s.arbiter(r);
        counter.record(r, 1L);
    }
    /**
     * Runs actor1 over the first size instances and returns the difference of two
     * AllocProfileSupport readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_S1__S2_Test[] ss,
                                             II_Result[] rs,
                                             int size) {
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

        private void evbelix_check_actor1(S1__S1__S1_S2_S1__S2_Test[] ss,
                                                  II_Result[] rs,
                                                  int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        /**
         * size is left as is; only the array references are dropped so the instances can be
         * collected.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Same as EvbelixThread_ResourceCheck_actor1 but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_S1__S2_Test[] ss,
                                             II_Result[] rs,
                                             int size) {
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

        private void evbelix_check_actor2(S1__S1__S1_S2_S1__S2_Test[] ss,
                                                  II_Result[] rs,
                                                  int size) {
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
     * Same as EvbelixThread_ResourceCheck_actor1 but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_S1__S2_Test[] ss,
                                             II_Result[] rs,
                                             int size) {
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

        private void evbelix_check_actor3(S1__S1__S1_S2_S1__S2_Test[] ss,
                                                  II_Result[] rs,
                                                  int size) {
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
     * Same as EvbelixThread_ResourceCheck_actor1 but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_S1__S2_Test[] ss,
                                             II_Result[] rs,
                                             int size) {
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

        private void evbelix_check_actor4(S1__S1__S1_S2_S1__S2_Test[] ss,
                                                  II_Result[] rs,
                                                  int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Handed to config.adjustStrideCount; each runWith call measures one trial of size instances
     * and records every trial outcome into the counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] accumulates bytes: each actor thread's measured delta plus the delta from
         * startAlloc to endAlloc. results[1] accumulates the elapsed nanoseconds of the whole
         * trial, including allocation, the four threads, arbitration and recording. Both slots are
         * added to rather than set, so several trials sum. With size 0 every loop is empty, and
         * only the thread start and join costs are measured.
         */
        @Override
        public void runWith(int size, long[] results) {
            long startNS = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            S1__S1__S1_S2_S1__S2_Test[] ss = new S1__S1__S1_S2_S1__S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_S2_S1__S2_Test s = new S1__S1__S1_S2_S1__S2_Test();
                rs[c] = new II_Result();
                ss[c] = s;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An interrupted join skips that actor's result and purge, so its allocation is
            // missing from results[0]; the remaining actors are still joined.
            try {
                actor1.join();
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                actor3.join();
                results[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                actor4.join();
                results[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration starts only after all four joins, and every instance is arbitrated
            // before any is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long endNS = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            results[0] += (endAlloc - startAlloc);
            results[1] += (endNS - startNS);
        }
    }

    /**
     * Trial outcomes go into the same counter as the API check's single outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started threads once the time budget has passed and control.stopping is
     * set. The threads are still running at that point and end on their own once a round picks up
     * the flag.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        int stride = config.strideSize;
        int strideCount = config.strideCount;
        // Example: strideSize 100 and strideCount 4 give 400 instances, and every round runs all
        // four actors over each of them.
        int totalCycles = stride * strideCount;
        S1__S1__S1_S2_S1__S2_Test[] ss = new S1__S1__S1_S2_S1__S2_Test[totalCycles];
        II_Result[] rs = new II_Result[totalCycles];
        for (int c = 0; c < totalCycles; c++) {
            ss[c] = new S1__S1__S1_S2_S1__S2_Test();
            rs[c] = new II_Result();
        }

        // Created with stopping false and four participants before any worker starts, so the first
        // round always ends with evbelix_consume_reinit rather than the final consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers never read control.stopping directly; it is copied into each new WorkerSync, so
        // setting it takes effect in the round after the next update.
        control.stopping = false;

        // A binding failure is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
            }
        }

        ArrayList<CounterThread<II_Result>> list =
                new ArrayList<>(4);

        // The third argument is null for every worker; the workers use only the shared arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> r : list) {
            r.start();
        }

        // With config.time zero or negative, stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }

        control.stopping = true;
        return list;
    }

    /**
     * Final-round counterpart of evbelix_consume_reinit, with the same slice bounds. The state is
     * left as it is because no later round reuses it. The s parameter is not read.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S1__S2_Test s, int totalCycles, int actorThreadId) {
        int stride1;
        int end;
        stride1 = totalCycles * actorThreadId / 4;
        end = totalCycles * (actorThreadId + 1) / 4;
        for (int c = stride1; c < end; c++) {
            II_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }
    /**
     * Arbitrates and records this thread's quarter of the instances, then zeroes x1, x2 and r1, r2
     * so the next round starts from zeroed state. Slice k is [totalCycles*k/4,
     * totalCycles*(k+1)/4). For totalCycles 10 the slices are [0,2), [2,5), [5,7) and [7,10), so
     * the four cover every index once even when totalCycles is not a multiple of 4. The s
     * parameter is not read.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S1__S2_Test s, int totalCycles, int actorThreadId) {
        int stride1;
        int end;
        stride1 = totalCycles * actorThreadId / 4;
        end = totalCycles * (actorThreadId + 1) / 4;
        for (int c = stride1; c < end; c++) {
            II_Result r = rs[c];
            S1__S1__S1_S2_S1__S2_Test s0 = ss[c];
            // The zeroing comes after arbiter, which reads the instance, and after record, which
            // receives r.
            s0.arbiter(r);
            s0.x1 = 0;
            s0.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1, bound to affinity slot 0 and consuming slice 0 of every round. It is an
     * inner class, so it reads config, control and the shared workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S1__S2_Test s;

        public EvbelixThread_actor1(S1__S1__S1_S2_S1__S2_Test[] ss,
                                     II_Result[] rs,
                                     S1__S1__S1_S2_S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Fills a counter private to this thread and returns it after the stopping round. With
         * stride 100 and totalCycles 400, i takes 0, 100, 200 and 300 while checkMask reaches 4,
         * 8, 12 and 16. Each stride ends at awaitCheckpoint with a value that grows by 4, the
         * participant count given to WorkerSync.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize;
            int strideCount = config.strideCount;
            int totalCycles = stride * strideCount;
            int stride1 = stride;

            Counter<II_Result> counter = new Counter<II_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass is one round over all totalCycles instances. The instances are reused
            // across rounds, so every round depends on evbelix_consume_reinit having zeroed them.
            for (;;) {
                // Read once per round, so all strides and the stopping test in this round use the
                // same instance even if another worker publishes a new one meanwhile.
                WorkerSync sync = workerSync;
                int checkMask = 0;

                for (int i = 0; i < totalCycles; i += stride1) {
                    evbelix_stride_actor1(i, i + stride1);
                    checkMask += 4;
                    sync.awaitCheckpoint(checkMask);
                }

                // All workers in a round hold the same WorkerSync and so see the same stopping
                // value. They take the final branch in the same round, so each slice is consumed
                // there exactly once.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCycles, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCycles, 0);

                // Only the worker for which tryStartUpdate returns true publishes the next
                // WorkerSync, carrying the current control.stopping. Every worker calls postUpdate
                // afterwards.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Strides never pass totalCycles, because totalCycles is an exact multiple of the stride,
         * so end stays within the arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops the references so the shared arrays can be collected while the thread object is
         * still held.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same round structure as EvbelixThread_actor1, bound to affinity slot 1 and consuming slice
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S1__S2_Test s;

        public EvbelixThread_actor2(S1__S1__S1_S2_S1__S2_Test[] ss,
                                     II_Result[] rs,
                                     S1__S1__S1_S2_S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize;
            int strideCount = config.strideCount;
            int totalCycles = stride * strideCount;
            int stride1 = stride;

            Counter<II_Result> counter = new Counter<II_Result>();

            if (config.localAffinity) {
                // Slot 1 of localAffinityMap, matching slice 1 consumed below.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int checkMask = 0;

                for (int i = 0; i < totalCycles; i += stride1) {
                    evbelix_stride_actor2(i, i + stride1);
                    checkMask += 4;
                    sync.awaitCheckpoint(checkMask);
                }

                // Same round-wide stopping decision as in EvbelixThread_actor1, with slice 1.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCycles, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCycles, 1);

                // Publishing and postUpdate follow the same rules as in EvbelixThread_actor1.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor2 on each instance in [start, end).
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same round structure as EvbelixThread_actor1, bound to affinity slot 2 and consuming slice
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S1__S2_Test s;

        public EvbelixThread_actor3(S1__S1__S1_S2_S1__S2_Test[] ss,
                                     II_Result[] rs,
                                     S1__S1__S1_S2_S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize;
            int strideCount = config.strideCount;
            int totalCycles = stride * strideCount;
            int stride1 = stride;

            Counter<II_Result> counter = new Counter<II_Result>();

            if (config.localAffinity) {
                // Slot 2 of localAffinityMap, matching slice 2 consumed below.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int checkMask = 0;

                for (int i = 0; i < totalCycles; i += stride1) {
                    evbelix_stride_actor3(i, i + stride1);
                    checkMask += 4;
                    sync.awaitCheckpoint(checkMask);
                }

                // Same round-wide stopping decision as in EvbelixThread_actor1, with slice 2.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCycles, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCycles, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor3 on each instance in [start, end).
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same round structure as EvbelixThread_actor1, bound to affinity slot 3 and consuming slice
     * 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S1__S2_Test s;

        public EvbelixThread_actor4(S1__S1__S1_S2_S1__S2_Test[] ss,
                                     II_Result[] rs,
                                     S1__S1__S1_S2_S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize;
            int strideCount = config.strideCount;
            int totalCycles = stride * strideCount;
            int stride1 = stride;

            Counter<II_Result> counter = new Counter<II_Result>();

            if (config.localAffinity) {
                // Slot 3 of localAffinityMap, matching slice 3 consumed below.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int checkMask = 0;

                for (int i = 0; i < totalCycles; i += stride1) {
                    evbelix_stride_actor4(i, i + stride1);
                    checkMask += 4;
                    sync.awaitCheckpoint(checkMask);
                }

                // Same round-wide stopping decision as in EvbelixThread_actor1, with slice 3.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCycles, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCycles, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, whether or not it published the next WorkerSync.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor4 on each instance in [start, end).
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

}
