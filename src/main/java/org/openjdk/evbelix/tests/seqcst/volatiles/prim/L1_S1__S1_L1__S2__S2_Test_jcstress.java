/*
 * Runs a four-thread concurrency test over an array of test objects and tallies the outcomes into
 * counters of IIII_Result. sanityCheck first runs each actor once on a single object and rethrows
 * any failure. It then hands a resource estimator to the config, which receives measured bytes and
 * nanoseconds from trial runs. internalRun builds size = strideSize * strideCount objects, starts
 * one CounterThread per actor, sleeps for the configured time and then raises control.stopping.
 * Each worker walks the whole array stride by stride and meets the others at WorkerSync
 * checkpoints. It then arbitrates and records its own quarter of the array, resetting that quarter
 * unless the current WorkerSync reports stopping.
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

public final class L1_S1__S1_L1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared round barrier for the four workers. internalRun creates the first one, and a worker
     * replaces it after each round that does not stop. It is volatile so that a replacement
     * written by one worker is seen by the others when they reread it at the top of their next
     * round.
     */
    volatile WorkerSync workerSync;

    
    public L1_S1__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
            }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s, writing into r. The runner joins this thread and then calls purge,
     * which drops all three references.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S1__S1_L1__S2__S2_Test t;
        L1_S1__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1_L1__S2__S2_Test t,
                                     L1_S1__S1_L1__S2__S2_Test s,
                                     IIII_Result r) {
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
     * Runs actor2 once on s, writing into r. purge clears the references after the join.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S1__S1_L1__S2__S2_Test t;
        L1_S1__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1_L1__S2__S2_Test t,
                                     L1_S1__S1_L1__S2__S2_Test s,
                                     IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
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

    /**
     * Runs actor3 once on s; actor3 takes no result argument, so r is only held until purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S1__S1_L1__S2__S2_Test t;
        L1_S1__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1_L1__S2__S2_Test t,
                                     L1_S1__S1_L1__S2__S2_Test s,
                                     IIII_Result r) {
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
     * Runs actor4 once on s; like actor3 it takes no result argument, and purge clears the
     * references after the join.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_S1__S1_L1__S2__S2_Test t;
        L1_S1__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1_L1__S2__S2_Test t,
                                     L1_S1__S1_L1__S2__S2_Test s,
                                     IIII_Result r) {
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
     * All four actors share one fresh object and one result. The threads are joined in start order
     * and the first stored throwable found in that order is rethrown. Only when all four succeed
     * are the arbiter and a single record of count 1 reached.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1__S1_L1__S2__S2_Test t = new L1_S1__S1_L1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // Every thread is started before any join so that the actors can overlap in time.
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
        // Arbiter runs after all four joins, and Thread.join makes each actor's writes visible to
        // this thread.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker for actor1. It runs actor1 over every index below size and returns how
     * much the allocation counter grew across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference between the readings taken around the loop becomes this thread's
            // result, which runWith adds to results[0].
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Visits indices 0 to size-1 in order and pairs ss[i] with rs[i], so both arrays need at
         * least size elements.
         */
        private void evbelix_check_actor1(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Resource-check worker for actor2; same measuring pattern as the actor1 worker.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Resource-check worker for actor3. The loop calls actor3 with no result argument, so rs is
     * not indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Resource-check worker for actor4. Like actor3, actor4 takes no result, and only the object
     * array is indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Estimator passed to config.adjustStrideCount. Each runWith call runs an untimed trial of the
     * given size and records every outcome into the same counter that sanityCheck received.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to results[0] and elapsed nanoseconds to results[1] with +=, so repeated
         * calls on one array add up, and the array needs at least two slots. Example: if the four
         * threads report 1000, 0, 0 and 0 bytes and this thread's counter grew by 5000 overall,
         * results[0] rises by 6000.
         */
        @Override
        public void runWith(int size, long[] results) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // The arrays and every object are allocated inside the measured window, so their bytes
            // and time count toward the results.
            L1_S1__S1_L1__S2__S2_Test[] ss = new L1_S1__S1_L1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S1__S1_L1__S2__S2_Test s = new L1_S1__S1_L1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join has its own try. An interrupt while waiting for one thread skips only that
            // thread's result and purge, and the remaining threads are still joined.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
            }
            // Arbitration for every index finishes before any outcome is recorded, and both happen
            // after the joins so each object holds all actor writes.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            // The end readings include arbitration and recording, not just the actor loops.
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            results[0] += (endBytes - startBytes);
            results[1] += (endTime - startTime);

        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The config drives the estimator here. strideCount, as internalRun and the workers later
        // read it, feeds size = strideSize * strideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 64 and strideCount 10 give 640 objects, and each worker passes ten
        // checkpoints per round.
        final int size = config.strideSize * config.strideCount;
        final L1_S1__S1_L1__S2__S2_Test[] ss = new L1_S1__S1_L1__S2__S2_Test[size];
        final IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S1__S1_L1__S2__S2_Test();
            rs[i] = new IIII_Result();
        }
        // The first barrier gets false as its stopping argument. Replacements take the current
        // control.stopping, which is how a stop request reaches the workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
                // A failure to bind affinity is ignored, and the run continues unbound.
                if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // The list order matches actor number and the affinity map slot each worker binds to;
        // workers receive the shared arrays and a null test object.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With config.time zero or negative there is no sleep, and stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
            }
        }
        // Raising control.stopping does not halt workers directly. They end after a round whose
        // barrier was created with this flag set, and the returned threads are not joined here.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records this thread's quarter without resetting it; workers use it on their
     * last round. Slices are [size*tid/4, size*(tid+1)/4), so for size 10 the four threads take
     * 0-1, 2-4, 5-6 and 7-9. That covers every index once even when size is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L1__S2__S2_Test t, int size, int tid) {
        int start = size * tid / 4;
        int end = size * (tid + 1) / 4;
        for (int idx = start; idx < end; idx++) {
            IIII_Result r = rs[idx];
            ss[idx].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final. Each slice also returns its test objects and
     * results to zero, ready for the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L1__S2__S2_Test t, int size, int tid) {
        int start = size * tid / 4;
        int end = size * (tid + 1) / 4;
        for (int idx = start; idx < end; idx++) {
            IIII_Result r = rs[idx];
            L1_S1__S1_L1__S2__S2_Test s = ss[idx];
            // Arbiter must run before x1 and x2 are zeroed. Record must come before the result
            // fields are cleared, or the counter would receive reset values instead of this
            // round's outcome.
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
     * Timed worker for actor1. It repeats rounds over the whole array until a round's barrier
     * reports stopping, then returns its own counter holding the outcomes from slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor1(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride, then consumes slice 0. Example: size 200 with strideSize
         * 50 gives ctrl values 4, 8, 12 and 16, and all four workers compute the same sequence
         * from the same config.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
                        final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
                        Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map is this worker's; the other workers use slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so a barrier installed by another worker takes effect only
                // at this worker's next round.
                final WorkerSync sync = workerSync;
                int ctrl = 0;
                for (int s = 0; s < size; s += strideSize) {
                                        // Since size equals strideSize times strideCount, s +
                                        // strideSize never passes size.
                                        evbelix_stride_actor1(s, s + strideSize);
                                        ctrl += 4;
                    sync.awaitCheckpoint(ctrl);
                }

                                                                                // Checked only after all strides, so the final round
                                                                                // still runs every stride before its last consume.
                                                                                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }
                // Each worker resets only its own quarter, so together the four workers reset
                // every index once per round.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                                                                                // When tryStartUpdate returns true, this worker
                                                                                // publishes a fresh barrier carrying the current
                                                                                // control.stopping. postUpdate runs whether or not
                                                                                // this worker made the update.
                                                                                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on indices s through e-1, pairing each object with its result. Both arrays
         * are read through locals copied from the fields.
         */
        private void evbelix_stride_actor1(int s, int e) {
                        L1_S1__S1_L1__S2__S2_Test[] lss = ss;
            IIII_Result[] lrs = rs;
            for (int i = s; i < e; i++) {
                L1_S1__S1_L1__S2__S2_Test   l_s  = lss[i];
                IIII_Result l_r1 = lrs[i];
                int placer = l_r1.evbelix_trap;
                                l_s.actor1(l_r1);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but with actor2, affinity slot 1 and result slice
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor2(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same stride and checkpoint sequence as the other workers; the consume calls pass thread
         * id 1.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
                        final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
                        Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int ctrl = 0;
                for (int s = 0; s < size; s += strideSize) {
                                        evbelix_stride_actor2(s, s + strideSize);
                                        ctrl += 4;
                    sync.awaitCheckpoint(ctrl);
                }

                                                                                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                                                                                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor2 on indices s through e-1, each with its matching result.
         */
        private void evbelix_stride_actor2(int s, int e) {
                        L1_S1__S1_L1__S2__S2_Test[] lss = ss;
            IIII_Result[] lrs = rs;
            for (int i = s; i < e; i++) {
                L1_S1__S1_L1__S2__S2_Test   l_s  = lss[i];
                IIII_Result l_r2 = lrs[i];
                int placer = l_r2.evbelix_trap;
                                l_s.actor2(l_r2);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but with actor3, affinity slot 2 and result slice
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor3(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same stride and checkpoint sequence as the other workers; the consume calls pass thread
         * id 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
                        final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
                        Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int ctrl = 0;
                for (int s = 0; s < size; s += strideSize) {
                                        evbelix_stride_actor3(s, s + strideSize);
                                        ctrl += 4;
                    sync.awaitCheckpoint(ctrl);
                }

                                                                                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                                                                                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor3 takes no result, so only the object array is indexed in this loop.
         */
        private void evbelix_stride_actor3(int s, int e) {
                        L1_S1__S1_L1__S2__S2_Test[] lss = ss;
            IIII_Result[] lrs = rs;
            for (int i = s; i < e; i++) {
                L1_S1__S1_L1__S2__S2_Test   l_s  = lss[i];
                l_s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but with actor4, affinity slot 3 and the last
     * result slice, which ends exactly at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L1__S2__S2_Test t;

        public EvbelixThread_actor4(L1_S1__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same stride and checkpoint sequence as the other workers; the consume calls pass thread
         * id 3.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
                        final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
                        Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int ctrl = 0;
                for (int s = 0; s < size; s += strideSize) {
                                        evbelix_stride_actor4(s, s + strideSize);
                                        ctrl += 4;
                    sync.awaitCheckpoint(ctrl);
                }

                                                                                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                                                                                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor4 takes no result, so each index touches only the test object.
         */
        private void evbelix_stride_actor4(int s, int e) {
                        L1_S1__S1_L1__S2__S2_Test[] lss = ss;
            IIII_Result[] lrs = rs;
            for (int i = s; i < e; i++) {
                L1_S1__S1_L1__S2__S2_Test   l_s  = lss[i];
                l_s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
