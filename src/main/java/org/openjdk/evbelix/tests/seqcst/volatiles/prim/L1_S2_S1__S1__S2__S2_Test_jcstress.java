/*
 * Runs a four-thread concurrency test over shared arrays of test instances and III_Result objects.
 * Each of four worker threads runs one actor method on every slot, stride by stride, passing a
 * running checkpoint to a shared volatile WorkerSync after each stride. After each round, each
 * worker judges, records and resets one quarter of the slots, then the coordinator is replaced for
 * the next round. Work stops once a coordinator built after control.stopping was raised reports
 * stopping. sanityCheck first runs each actor once on a single instance, then lets config size
 * strides by running full trials that measure allocation and time.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * Each test instance in ss and its matching III_Result in rs form one slot. All four workers walk
 * the same slots, so the arrays are shared, and only the consume step divides them by index.
 */
public final class L1_S2_S1__S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    public L1_S2_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Consumes slots after the last round: it judges and records one quarter of the slots without
     * resetting them, since no further round reuses them. actorIndex runs from 0 to 3. With
     * totalSize 10 the ranges are [0,2), [2,5), [5,7) and [7,10), so the quarters cover every
     * index exactly once even when totalSize is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(final Counter<III_Result> counter, final L1_S2_S1__S1__S2__S2_Test[] ss, final III_Result[] rs, final L1_S2_S1__S1__S2__S2_Test controlInstance, final int totalSize, final int actorIndex) {
        // Multiplying before dividing keeps the ranges contiguous. This needs totalSize times 4 to
        // fit in an int.
        final int from = actorIndex * totalSize / 4;
        final int to = (actorIndex + 1) * totalSize / 4;
        for (int idx = from; idx < to; idx++) {
            final III_Result r = rs[idx];
            // arbiter is given the result before it is recorded, so anything it writes into r is
            // part of the counted outcome.
            ss[idx].arbiter(r);
            // Each slot adds exactly one occurrence, so a quarter adds as many entries as it has
            // slots.
            counter.record(r, 1);
        }
    }

    /**
     * Consumes slots between rounds. It uses the same quarter split and judging as the final
     * consumer, then zeroes the test fields x1 and x2 and the result fields r1 to r3, so the next
     * round starts from zero on every slot.
     */
    public static void evbelix_consume_reinit(final Counter<III_Result> counter, final L1_S2_S1__S1__S2__S2_Test[] ss, final III_Result[] rs, final L1_S2_S1__S1__S2__S2_Test controlInstance, final int totalSize, final int actorIndex) {
        final int from = actorIndex * totalSize / 4;
        final int to = (actorIndex + 1) * totalSize / 4;
        for (int idx = from; idx < to; idx++) {
            final III_Result r = rs[idx];
            final L1_S2_S1__S1__S2__S2_Test s = ss[idx];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // Recording comes before the result fields are zeroed. In the other order, the counter
            // would see the zeroed values instead of the observed ones.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Shared round coordinator. It is volatile so that a replacement published by the worker whose
     * tryStartUpdate succeeds is visible to the others when they reread the field at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Worker for actor1, the only actor that receives the slot's III_Result. It runs rounds over
     * all slots until a round's WorkerSync reports stopping, then returns the outcomes it judged
     * for quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;

        L1_S2_S1__S1__S2__S2_Test controlInstance;

        public EvbelixThread_actor1(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S2__S2_Test controlInstance) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;

            this.controlInstance = controlInstance;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // Every round covers strideCount strides of strideSize slots. For example, strideSize
            // 100 and strideCount 5 give 500 slots, the same length allocated by the outer
            // internalRun.
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();
            // When local affinity is on, pins this thread to the CPU listed for actor index 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The coordinator is read once per round into a local. The checkpoints and the
                // stopping test below then all use the same instance, even if another worker
                // replaces the field in the meantime.
                final WorkerSync sync = workerSync;
                final L1_S2_S1__S1__S2__S2_Test[] ss = this.ss;
                final III_Result[] rs = this.rs;
                // Checkpoints restart at zero for each new coordinator and grow by 4 per stride,
                // matching the 4 given to each WorkerSync. After the k-th stride the value is 4k,
                // so three strides pass 4, 8 and 12.
                int checkpoint = 0;
                for (int from = 0; from < totalSize; from += stride) {
                    final int to = from + stride;

                    // Runs actor1 on every slot of this stride. The other workers run their own
                    // actors on these same slots, which is where the threads interact.
                    for (int idx = from; idx < to; idx++) {
                        final L1_S2_S1__S1__S2__S2_Test s = ss[idx];
                        final III_Result r = rs[idx];

                        final L1_S2_S1__S1__S2__S2_Test s2 = s;
                        final III_Result r2 = r;
                        final int evbelix_trap = r2.evbelix_trap;

                        s2.actor1(r2);
                    }

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop test reads this round's coordinator rather than control directly. Each
                // replacement is built from control.stopping as it stood when that replacement was
                // created.
                if (sync.stopping) {
                    // Last round: this quarter is judged and recorded but not reset, and the loop
                    // exits with the accumulated counter.
                    evbelix_ni_consume_final(counter, ss, rs, controlInstance, totalSize, 0);
                    break;
                }

                // Index 0 selects the first quarter. Each worker passes a different index, so
                // every slot is judged and reset exactly once per round.
                evbelix_consume_reinit(counter, ss, rs, controlInstance, totalSize, 0);

                // Only the worker whose call returns true builds the next coordinator, capturing
                // control.stopping at that moment. The volatile write then publishes it to the
                // other workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it built the replacement. The next
                // round then rereads workerSync at the top of the loop.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Drops the references to the shared arrays so that this thread object no longer keeps
         * them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            controlInstance = null;
        }
    }

    /**
     * Worker for actor2. It has the same round structure as actor1, but actor2 takes no result; it
     * binds to affinity entry 1 and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;

        L1_S2_S1__S1__S2__S2_Test controlInstance;

        public EvbelixThread_actor2(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S2__S2_Test controlInstance) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;

            this.controlInstance = controlInstance;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                final L1_S2_S1__S1__S2__S2_Test[] ss = this.ss;
                final III_Result[] rs = this.rs;
                int checkpoint = 0;
                for (int from = 0; from < totalSize; from += stride) {
                    final int to = from + stride;

                    for (int idx = from; idx < to; idx++) {
                        final L1_S2_S1__S1__S2__S2_Test s = ss[idx];
                        final III_Result r = rs[idx];
                        s.actor2();
                    }

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, controlInstance, totalSize, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, controlInstance, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            controlInstance = null;
        }
    }

    /**
     * Worker for actor3. It has the same round structure as actor2; it binds to affinity entry 2
     * and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;

        L1_S2_S1__S1__S2__S2_Test controlInstance;

        public EvbelixThread_actor3(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S2__S2_Test controlInstance) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;

            this.controlInstance = controlInstance;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                final L1_S2_S1__S1__S2__S2_Test[] ss = this.ss;
                final III_Result[] rs = this.rs;
                int checkpoint = 0;
                for (int from = 0; from < totalSize; from += stride) {
                    final int to = from + stride;

                    for (int idx = from; idx < to; idx++) {
                        final L1_S2_S1__S1__S2__S2_Test s = ss[idx];
                        final III_Result r = rs[idx];
                        s.actor3();
                    }

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, controlInstance, totalSize, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, controlInstance, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            controlInstance = null;
        }
    }

    /**
     * Worker for actor4. It has the same round structure as actor2; it binds to affinity entry 3
     * and consumes the last quarter, index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;

        L1_S2_S1__S1__S2__S2_Test controlInstance;

        public EvbelixThread_actor4(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S2__S2_Test controlInstance) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;

            this.controlInstance = controlInstance;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                final L1_S2_S1__S1__S2__S2_Test[] ss = this.ss;
                final III_Result[] rs = this.rs;
                int checkpoint = 0;
                for (int from = 0; from < totalSize; from += stride) {
                    final int to = from + stride;

                    for (int idx = from; idx < to; idx++) {
                        final L1_S2_S1__S1__S2__S2_Test s = ss[idx];
                        final III_Result r = rs[idx];
                        s.actor4();
                    }

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, controlInstance, totalSize, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, controlInstance, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            controlInstance = null;
        }
    }

    /**
     * Runs the single-shot API check first. An exception from any actor or from arbiter then
     * surfaces before the resource check runs the actors at scale.
     */
    @Override
    public void sanityCheck(Counter<III_Result> totalCounter) throws Throwable {
        evbelix_sanityCheck_API(totalCounter);
        evbelix_sanityCheck_Resource(totalCounter);
    }

    /**
     * Thread that runs actor1 once on the shared instance s, writing into the result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, III_Result r) {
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
     * Thread that runs actor2 once on the shared instance s.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, III_Result r) {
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
     * Thread that runs actor3 once on the shared instance s.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, III_Result r) {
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
     * Thread that runs actor4 once on the shared instance s.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, III_Result r) {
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
     * Builds one test instance and one result, runs each of the four actors once on its own
     * thread, then judges the outcome and records it into totalCounter. All four threads start
     * before any is joined, so the actors may overlap.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> totalCounter) throws Throwable {
        L1_S2_S1__S1__S2__S2_Test ss = new L1_S2_S1__S1__S2__S2_Test();
        L1_S2_S1__S1__S2__S2_Test controlInstance = null;

        III_Result r = new III_Result();
        VoidThread[] threads = new VoidThread[4];
        threads[0] = new EvbelixThread_APICheck_actor1(controlInstance, ss, r);
        threads[1] = new EvbelixThread_APICheck_actor2(controlInstance, ss, r);
        threads[2] = new EvbelixThread_APICheck_actor3(controlInstance, ss, r);
        threads[3] = new EvbelixThread_APICheck_actor4(controlInstance, ss, r);

        for (VoidThread t : threads) {
            t.start();
        }

        // Joins in actor order and rethrows the first failure found in that order. If actor1's
        // thread failed, the later threads are neither joined nor purged before the exception
        // propagates.
        threads[0].join();
        if (threads[0].throwable() != null) {
            throw threads[0].throwable();
        }
        threads[0].purge();
        threads[1].join();
        if (threads[1].throwable() != null) {
            throw threads[1].throwable();
        }
        threads[1].purge();
        threads[2].join();
        if (threads[2].throwable() != null) {
            throw threads[2].throwable();
        }
        threads[2].purge();
        threads[3].join();
        if (threads[3].throwable() != null) {
            throw threads[3].throwable();
        }
        threads[3].purge();

        // Judging runs only after all four joins, so arbiter sees every actor's effect. This
        // single outcome is added to the caller's total.
        ss.arbiter(r);
        totalCounter.record(r, 1);
    }

    /**
     * Measures allocation: it runs actor1 over all size slots, with no strides or coordinator, and
     * returns the difference between allocated-bytes readings taken before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so thread construction and start-up
            // fall outside the returned count.
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }

        private void evbelix_check_actor1(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                ss[idx].actor1(rs[idx]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }

        private void evbelix_check_actor2(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                ss[idx].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }

        private void evbelix_check_actor3(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                ss[idx].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }

        private void evbelix_check_actor4(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                ss[idx].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount, which decides how often and with which
     * sizes runWith is called. Outcomes produced during estimation go into totalCounter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> totalCounter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(totalCounter));
    }

    /**
     * Estimator that runs complete trials of a given size and accumulates their memory and time
     * costs for config to use.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Runs one full trial at the given size and adds to stats: bytes go into stats[0] and
         * nanoseconds into stats[1]. stats[0] receives each actor thread's own returned count and
         * also the reading taken around the whole trial, so allocation is added from both sources.
         */
        @Override
        public void runWith(final int size, final long[] stats) {
            long time_start = System.nanoTime();
            long memory_start = AllocProfileSupport.getAllocatedBytes();
            // Allocating the size slot pairs falls inside the time and memory window opened above.
            L1_S2_S1__S1__S2__S2_Test[] ss = new L1_S2_S1__S1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int idx = 0; idx < size; idx++) {
                L1_S2_S1__S1__S2__S2_Test t = new L1_S2_S1__S1__S2__S2_Test();
                III_Result r = new III_Result();
                ss[idx] = t;
                rs[idx] = r;
            }
            LongThread thread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread thread_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread thread_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four threads start before any join, so the actors run concurrently over the same
            // slots, but with no per-stride coordination.
            thread_actor1.start();
            thread_actor2.start();
            thread_actor3.start();
            thread_actor4.start();

            // Joins in actor order. If a join is interrupted, that thread's count is not added and
            // it is not purged, and the next join proceeds.
            try {
                thread_actor1.join();
                stats[0] += thread_actor1.result();
                thread_actor1.purge();
            } catch (InterruptedException e) {}
            try {
                thread_actor2.join();
                stats[0] += thread_actor2.result();
                thread_actor2.purge();
            } catch (InterruptedException e) {}
            try {
                thread_actor3.join();
                stats[0] += thread_actor3.result();
                thread_actor3.purge();
            } catch (InterruptedException e) {}
            try {
                thread_actor4.join();
                stats[0] += thread_actor4.result();
                thread_actor4.purge();
            } catch (InterruptedException e) {}

            // Slots are judged only after all four joins, so each slot reflects all four actors.
            for (int idx = 0; idx < size; idx++) {
                L1_S2_S1__S1__S2__S2_Test s = ss[idx];
                s.arbiter(rs[idx]);
            }

            // Each slot is recorded once, so a call with size 1000 adds 1000 entries to the
            // counter.
            for (int idx = 0; idx < size; idx++) {
                counter.record(rs[idx], 1);
            }

            long time_end = System.nanoTime();
            long memory_end = AllocProfileSupport.getAllocatedBytes();
            // Both totals cover setup, the actor threads and judging. For example, a start reading
            // of 5000 bytes and an end reading of 9000 adds 4000 to stats[0].
            stats[0] += (memory_end - memory_start);
            stats[1] += (time_end - time_start);
        }
    }

    /**
     * Allocates totalSize slots, resets the coordinator and the stop flag, starts the four
     * workers, sleeps for config.time milliseconds, then raises the stop flag. It returns the
     * started threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        final int totalSize = config.strideSize * config.strideCount;
        final L1_S2_S1__S1__S2__S2_Test[] ss = new L1_S2_S1__S1__S2__S2_Test[totalSize];
        final III_Result[] rs = new III_Result[totalSize];
        for (int idx = 0; idx < totalSize; idx++) {
            L1_S2_S1__S1__S2__S2_Test s = new L1_S2_S1__S1__S2__S2_Test();
            III_Result r = new III_Result();
            ss[idx] = s;
            rs[idx] = r;
        }
        // Fresh coordinator with stopping false and a count of 4. It is set before the workers
        // start, since each worker reads the field when it enters its first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so the first replacement coordinator a worker builds
        // does not carry a stop left from an earlier run.
        control.stopping = false;
        // A failed bind is ignored here; each worker still binds itself from localAffinityMap when
        // local affinity is on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
        // All workers get the same ss and rs arrays. They share every slot and divide only the
        // consume step.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<?> t : threads) {
            t.start();
        }
        // Even when config.time is 0 or less, every worker completes at least two rounds, because
        // the initial coordinator is built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers see this flag only through the next replacement coordinator, so they finish the
        // round that uses it and then return their counters.
        control.stopping = true;
        return threads;
    }
}
