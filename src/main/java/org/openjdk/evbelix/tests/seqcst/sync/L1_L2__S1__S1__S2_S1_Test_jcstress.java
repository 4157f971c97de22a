/*
 * Runs four actor methods of L1_L2__S1__S1__S2_S1_Test at the same time over many instances, and
 * counts in a Counter the IIII_Result that each arbiter call leaves behind. sanityCheck first runs
 * one instance through four plain threads, then lets TestResourceEstimator time and measure a
 * batch so the config can choose a stride count. internalRun then fills shared arrays of test
 * objects and results, starts four CounterThreads, sleeps for config.time milliseconds and raises
 * control.stopping. Each worker walks the arrays stride by stride, passing WorkerSync checkpoints,
 * then arbitrates and records its own quarter of the slots; the shared workerSync field is
 * replaced after each round, so a later round can carry the stop flag.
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

public final class L1_L2__S1__S1__S2_S1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile because one worker replaces this field between rounds while the other workers read
     * it at the start of their next round; without it a worker could keep reading an old instance.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> c) throws Throwable {
        evbelix_sanityCheck_API(c);
        evbelix_sanityCheck_Resource(c);
    }

    /**
     * Each API-check thread holds the one test object s and the one result r shared by all four
     * threads; t is passed as null and is only stored and cleared.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1__S2_S1_Test t;
        L1_L2__S1__S1__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_S1_Test t, L1_L2__S1__S1__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor given the result object; the other three actor calls in
            // this file take no arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clearing the references lets the test object and result be collected once the thread
            // has been joined.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1__S2_S1_Test t;
        L1_L2__S1__S1__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_S1_Test t, L1_L2__S1__S1__S2_S1_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1__S2_S1_Test t;
        L1_L2__S1__S1__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_S1_Test t, L1_L2__S1__S1__S2_S1_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1__S2_S1_Test t;
        L1_L2__S1__S1__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_S1_Test t, L1_L2__S1__S1__S2_S1_Test s, IIII_Result r) {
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
     * Runs a single instance with all four actors at once and joins them in the order t1 to t4,
     * rethrowing the first throwable it finds in that order; only when all four return cleanly
     * does arbiter run and the result get recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> c) throws Throwable {
        L1_L2__S1__S1__S2_S1_Test s = new L1_L2__S1__S1__S2_S1_Test();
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
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }

        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
            t3.purge();
        }

        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        } else {
            t4.purge();
        }

        // arbiter runs only after every join, so the writes of all four actors happen-before it
        // under the Java memory model.
        s.arbiter(r);
        c.record(r, 1);

    }

    /**
     * Resource-check worker whose long result is the allocation measured around one sequential
     * pass of actor1 over every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2__S1__S1__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference of the two readings; for example, readings of 1000 and
            // then 1400 bytes give 400.
            return AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }

        /**
         * Visits slots 0 to size-1 in order, while the other three resource threads walk the same
         * arrays concurrently.
         */
        private void evbelix_check_actor1(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2, which takes no result, so rs is only
     * held and cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2__S1__S1__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same pattern for actor3; rs is kept only so that purge can drop it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2__S1__S1__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same pattern for actor4, the last of the four actors sharing the ss and rs arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L2__S1__S1__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * ResourceEstimator passed to config.adjustStrideCount; each runWith adds bytes to
     * measurement[0] and elapsed nanoseconds to measurement[1] rather than overwriting them, so
     * repeated calls add up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Results of estimation runs are recorded here, so the counter given to sanityCheck also
         * receives them.
         */
        final Counter<IIII_Result> c;

        public TestResourceEstimator(Counter<IIII_Result> c) {
            this.c = c;
        }

        @Override
        public void runWith(int tries, long[] measurement) {
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // All objects are allocated before any actor thread starts, so the actor threads only
            // read the arrays.
            L1_L2__S1__S1__S2_S1_Test[] ss = new L1_L2__S1__S1__S2_S1_Test[tries];
            IIII_Result[] rs = new IIII_Result[tries];

            // This loop variable c shadows the counter field, which is why the recording loop
            // below writes this.c.
            for (int c = 0; c < tries; c++) {
                L1_L2__S1__S1__S2_S1_Test s = new L1_L2__S1__S1__S2_S1_Test();
                IIII_Result r = new IIII_Result();

                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, tries);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, tries);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, tries);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, tries);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's allocation is not added and it is not
            // purged; the method goes on to the next join.
            try {
                t1.join();
                measurement[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // ignore
            }

            try {
                t2.join();
                measurement[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // ignore
            }

            try {
                t3.join();
                measurement[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
                // ignore
            }

            try {
                t4.join();
                measurement[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ex) {
                // ignore
            }

            // Arbitration waits until all four joins are attempted, so each arbiter call follows
            // the actors' work on its slot.
            for (int c = 0; c < tries; c++) {
                L1_L2__S1__S1__S2_S1_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }

            for (int c = 0; c < tries; c++) {
                IIII_Result r = rs[c];
                this.c.record(r, 1);
            }

            // Both end readings come after recording, so measurement[1] covers setup, the actor
            // runs, arbitration and recording.
            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            measurement[0] += (endAlloc - startAlloc);
            measurement[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> c) throws Throwable {
        // The estimator shares the counter c, so every try made while adjusting the stride count
        // is tallied with the API-check result.
        ResourceEstimator estimator = new TestResourceEstimator(c);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // One slot per test object across all strides; for example, strideSize 100 and strideCount
        // 40 give 4000 slots.
        int totalSize = config.strideSize * config.strideCount;

        L1_L2__S1__S1__S2_S1_Test[] ss = new L1_L2__S1__S1__S2_S1_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];

        for (int c = 0; c < totalSize; c++) {
            L1_L2__S1__S1__S2_S1_Test s = new L1_L2__S1__S1__S2_S1_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Built before any worker starts, so the first read of workerSync in each worker sees it;
        // 4 is the number of workers that must meet at each checkpoint.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; replacement WorkerSync objects copy this flag.
        control.stopping = false;

        // A failed bind is ignored and the run goes on without pinning.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // safe to ignore; pinning failed somehow
            }
        }

        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);

        // The s argument is null; the workers pass it on to the consume helpers, which read only
        // ss and rs.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> th : list) {
            th.start();
        }

        // With time zero or below the flag rises at once, but the first WorkerSync was built with
        // false, so every worker still completes one reinit round before any final round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        control.stopping = true;
        // The worker threads are usually still running when the list is returned; each thread's
        // Counter comes from its internalRun.
        return list;
    }

    /**
     * Splits the slots into four ranges by tid: with totalSize 10, tid 0 gets 0 to 2, tid 1 gets 2
     * to 5, tid 2 gets 5 to 7 and tid 3 gets 7 to 10, covering all ten slots with no overlap; no
     * reset follows, because this is the last pass.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> c, L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs,
                                                      L1_L2__S1__S1__S2_S1_Test s, int totalSize, int tid) {
        int from = tid * totalSize / 4;
        int to = (tid + 1) * totalSize / 4;
        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            c.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume; arbiter reads a slot before its fields are
     * zeroed, and the result is recorded before r1 to r4 are cleared, so the next round starts
     * every slot from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> c, L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs,
                                                      L1_L2__S1__S1__S2_S1_Test s, int totalSize, int tid) {
        int from = tid * totalSize / 4;
        int to = (tid + 1) * totalSize / 4;
        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            L1_L2__S1__S1__S2_S1_Test ss_ = ss[i];
            ss_.arbiter(r);
            ss_.x1 = 0;
            ss_.x2 = 0;
            c.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner class rather than static, so the worker reads config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_L2__S1__S1__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S2_S1_Test s;

        public EvbelixThread_actor1(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the while loop is one round: stride through all slots, consume this
         * worker's quarter, then move to a new WorkerSync unless stopping.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                // Pins this worker to entry 0 of localAffinityMap; actors 2 to 4 use entries 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the checkpoints, the stopping test and the update in
                // this round all use the same instance even if another worker replaces the field
                // meanwhile.
                WorkerSync sync = workerSync;

                int check = 0;
                // poll the shared memory around once per stride
                for (int index = 0; index < totalSize; index += strideSize) {
                    // do the stride:
                    evbelix_stride_actor1(index, index + strideSize);
                    // check grows by the worker count after each stride; with strideCount 3 the
                    // checkpoints passed are 4, 8 and 12.
                    check += 4;

                    // poll the shared memory around:
                    sync.awaitCheckpoint(check);
                }

                // do the consume
                if (sync.stopping) {
                    // A round whose sync carries stopping ends with the final consume, which
                    // records without resetting and returns this worker's counter.
                    evbelix_ni_consume_final(c, ss, rs, s, totalSize, 0);
                    return c;
                }

                // Not stopping: record this quarter and zero it before the next round reuses the
                // same slots.
                evbelix_consume_reinit(c, ss, rs, s, totalSize, 0);

                // start the next iteration
                if (sync.tryStartUpdate()) {
                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync, copying the current control.stopping; every worker then calls
                    // postUpdate on the old instance.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Fields are copied into locals before the loop; actor1 receives the result object for its
         * slot.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1__S1__S2_S1_Test[] _ss = ss;
            IIII_Result[] _rs = rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S2_S1_Test a = _ss[i];
                IIII_Result b = _rs[i];
                int evbelix_trap = b.evbelix_trap;
                a.actor1(b);
            }
        }

        /**
         * Drops the shared arrays once the thread is finished, so they can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_L2__S1__S1__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S2_S1_Test s;

        public EvbelixThread_actor2(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1's loop, using affinity entry 1 and tid 1 for its quarter
         * of the slots.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int check = 0;
                // poll the shared memory around once per stride
                for (int index = 0; index < totalSize; index += strideSize) {
                    // do the stride:
                    evbelix_stride_actor2(index, index + strideSize);
                    check += 4;

                    // poll the shared memory around:
                    sync.awaitCheckpoint(check);
                }

                // do the consume
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, s, totalSize, 1);
                    return c;
                }

                evbelix_consume_reinit(c, ss, rs, s, totalSize, 1);

                // start the next iteration
                if (sync.tryStartUpdate()) {
                    // The same single-builder replacement as in actor1; the new sync carries
                    // control.stopping as it is at this moment.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the test-object array is read in this stride.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S1__S2_S1_Test[] _ss = ss;
            IIII_Result[] _rs = rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S2_S1_Test a = _ss[i];
                a.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_L2__S1__S1__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S2_S1_Test s;

        public EvbelixThread_actor3(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure again, with affinity entry 2 and tid 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int check = 0;
                // poll the shared memory around once per stride
                for (int index = 0; index < totalSize; index += strideSize) {
                    // do the stride:
                    evbelix_stride_actor3(index, index + strideSize);
                    check += 4;

                    // poll the shared memory around:
                    sync.awaitCheckpoint(check);
                }

                // do the consume
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, s, totalSize, 2);
                    return c;
                }

                // Each worker resets only its own quarter, so the four reinit calls touch disjoint
                // slots.
                evbelix_consume_reinit(c, ss, rs, s, totalSize, 2);

                // start the next iteration
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each slot in the half-open range from to to; the result array is not
         * read.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S1__S2_S1_Test[] _ss = ss;
            IIII_Result[] _rs = rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S2_S1_Test a = _ss[i];
                a.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        L1_L2__S1__S1__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1__S2_S1_Test s;

        public EvbelixThread_actor4(L1_L2__S1__S1__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Last worker, with affinity entry 3 and tid 3, whose quarter runs up to totalSize.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int check = 0;
                // poll the shared memory around once per stride
                for (int index = 0; index < totalSize; index += strideSize) {
                    // do the stride:
                    evbelix_stride_actor4(index, index + strideSize);
                    check += 4;

                    // poll the shared memory around:
                    sync.awaitCheckpoint(check);
                }

                // do the consume
                if (sync.stopping) {
                    // tid 3's range ends at (3 + 1) * totalSize / 4, which equals totalSize, so
                    // the final slot is always recorded.
                    evbelix_ni_consume_final(c, ss, rs, s, totalSize, 3);
                    return c;
                }

                evbelix_consume_reinit(c, ss, rs, s, totalSize, 3);

                // start the next iteration
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each slot in the half-open range from to to, without touching results.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1__S1__S2_S1_Test[] _ss = ss;
            IIII_Result[] _rs = rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S2_S1_Test a = _ss[i];
                a.actor4();
            }
        }

        /**
         * Clears all three references, including s, which was passed as null.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
