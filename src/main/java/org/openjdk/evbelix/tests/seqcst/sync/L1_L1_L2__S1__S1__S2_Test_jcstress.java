/*
 * Runs a four-actor concurrency test on L1_L1_L2__S1__S1__S2_Test and counts each arbitrated
 * outcome in a Counter of IIIII_Result. sanityCheck comes first: it runs the four actor methods
 * once on a single instance, then lets a resource estimator size the stride count. internalRun
 * then fills the ss and rs arrays, starts four CounterThreads, sleeps for config.time milliseconds
 * and raises control.stopping. Each worker walks the whole array in strides and meets the others
 * at checkpoints on the shared volatile workerSync. Between rounds it arbitrates, records and
 * resets its own quarter of the slots, and a new WorkerSync is swapped in, until a round ends with
 * stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_L1_L2__S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate. It is volatile so each
     * worker's read at the top of a round sees the latest instance, and the new instance carries
     * control.stopping into the next round's stop check.
     */
    volatile WorkerSync workerSync;

    public L1_L1_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; of the four API threads it is the
     * only one that passes the result object to its actor call.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs actor2 once on the shared instance for the API check.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs actor3 once on the shared instance for the API check.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs actor4 once on the shared instance for the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs each actor method once, concurrently, on one fresh instance and one result. Joins go in
     * the order a1 to a4, and the first joined thread holding a throwable ends the check by
     * rethrowing it, so later threads are left unjoined. Arbiter runs only after all four joins,
     * and the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1_L2__S1__S1__S2_Test s = new L1_L1_L2__S1__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every instance for the resource estimate and returns the allocated-byte
     * difference measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor1(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 resource thread, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor2(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 resource thread, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor3(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 resource thread, but calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor4(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Lets config.adjustStrideCount try a stride count. Each runWith call does one full run on
     * fresh arrays, records its outcomes in the shared counter and reports its cost through reply.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * reply[0] gathers allocated bytes and reply[1] elapsed nanoseconds. Both are added to
         * rather than overwritten, so repeated calls sum into the caller's array.
         */
        @Override
        public void runWith(int strides, long[] reply) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L1_L2__S1__S1__S2_Test[] ss = new L1_L1_L2__S1__S1__S2_Test[strides];
            IIIII_Result[] rs = new IIIII_Result[strides];
            for (int i = 0; i < strides; i++) {
                L1_L1_L2__S1__S1__S2_Test s = new L1_L1_L2__S1__S1__S2_Test();
                rs[i] = new IIIII_Result();
                ss[i] = s;
            }
            // All four threads get the same arrays, so each slot i is touched by actor1 to actor4
            // from different threads, as in the timed run.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strides);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strides);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            try {
                a1.join();
                // If a join is interrupted, this thread's result and purge are skipped and the
                // next thread is joined.
                reply[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e1) { /* ignore */ }            try {
                a2.join();
                reply[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e1) { /* ignore */ }            try {
                a3.join();
                reply[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e1) { /* ignore */ }            try {
                a4.join();
                reply[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e1) { /* ignore */ }
            // Arbitration waits until every join is done. Then each slot is recorded once, so with
            // strides 3 the counter gains three entries.
            for (int i = 0; i < strides; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int c = 0; c < strides; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // This difference spans the whole call on the calling thread, including array setup
            // and arbitration. reply[0] therefore ends as the four actor results plus this one.
            reply[0] += (endBytes - startBytes);
            reply[1] += (endTime - startTime);
        }
    }

    /**
     * config.adjustStrideCount decides how often runWith is called and with which strides. The
     * outcomes it records go into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        TestResourceEstimator re = new TestResourceEstimator(counter);
        config.adjustStrideCount(re);
    }

    /**
     * Builds strideSize * strideCount fresh pairs of instance and result; for example, strideSize
     * 4 and strideCount 5 give 20 slots that all four workers share.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int actualStrides = config.strideSize * config.strideCount;
        L1_L1_L2__S1__S1__S2_Test[] ss = new L1_L1_L2__S1__S1__S2_Test[actualStrides];
        IIIII_Result[] rs = new IIIII_Result[actualStrides];
        for (int i = 0; i < actualStrides; i++) {
            ss[i] = new L1_L1_L2__S1__S1__S2_Test();
            rs[i] = new IIIII_Result();
        }
        // The first WorkerSync is built with stopping false for four workers, so every worker runs
        // at least one full round. control.stopping is cleared to match.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind here is ignored. Each worker also binds itself separately inside its
        // own run loop.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // ignored
            }
        }

        // The four workers are added in actor order, and each consumes the quarter that matches
        // its own index.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // With config.time of zero or less there is no sleep. Stopping is then raised right after
        // the threads start, and the workers leave after the round whose WorkerSync was built with
        // it set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Shall not be interrupted, fall through.
            }
        }
        // Workers never read control.stopping directly. It reaches them only through the next
        // WorkerSync built during an update, so the current round always completes first.
        control.stopping = true;
        // The threads are returned still running; this method does not join them.
        return threads;
    }

    /**
     * Same quarter split as evbelix_consume_reinit, but with no reset afterwards, because no
     * round follows the final one.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test test, int actualStrides, int idx) {
        // LOW and HIGH use int arithmetic, so (idx + 1) * actualStrides overflows once
        // actualStrides is larger than Integer.MAX_VALUE / 4.
        int LOW = idx * actualStrides / 4;
        int HIGH = (idx + 1) * actualStrides / 4;
        for (int i = LOW; i < HIGH; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Arbitrates, records and resets the slots that belong to worker idx. The half-open bounds are
     * idx * actualStrides / 4 and (idx + 1) * actualStrides / 4. For 10 slots the quarters are
     * 0-2, 2-5, 5-7 and 7-10, so the four workers cover every slot exactly once, with no overlap,
     * even when 4 does not divide the count.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test test, int actualStrides, int idx) {
        int LOW = idx * actualStrides / 4;
        int HIGH = (idx + 1) * actualStrides / 4;
        for (int i = LOW; i < HIGH; i++) {
            IIIII_Result r = rs[i];
            L1_L1_L2__S1__S1__S2_Test s = ss[i];
            // The arbiter gets the result before it is recorded, so whatever it fills in is part
            // of the counted outcome.
            s.arbiter(r);
            // x1 and x2 on the instance and r1 to r5 on the result are set back to zero before the
            // next round's actors run on this slot. The reset of the result comes after the record
            // call, so the outcome is counted before it is wiped.
            s.x1 = 0; s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0; r.r5 = 0;
        }
    }

    /**
     * Worker for actor1, using affinity entry 0 and consuming quarter 0. It is an inner class so
     * it can read config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test test) {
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
            final int actualStrides = config.strideSize * config.strideCount;
            final int strideStep = config.strideSize;

            // Each worker keeps its own Counter, filled only from its own quarter, so no counter
            // is written by two threads.
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round. All strides of this round therefore use one
                // WorkerSync, even if another worker installs a new one in the meantime.
                WorkerSync s = workerSync;
                int localCheckpoint = 0;
                // The array is covered in strides of strideSize. After each stride the local
                // checkpoint grows by 4, one per worker; with strideCount 3 the awaited values are
                // 4, 8 and 12.
                for (int c = 0; c < actualStrides; c += strideStep) {
                    evbelix_stride_actor1(c, c + strideStep);
                    localCheckpoint += 4;
                    s.awaitCheckpoint(localCheckpoint);
                }
                // When the round's WorkerSync has stopping set, the worker consumes its quarter
                // without a reset and returns its own counter.
                if (s.stopping) {
                    L1_L1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, actualStrides, 0);
                    return counter;
                }
                // Only a round that did not stop reaches this point, so its slots are consumed and
                // zeroed for the next round.
                L1_L1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, actualStrides, 0);
                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync,
                // passing the current control.stopping. Every worker then calls postUpdate on the
                // old instance before it loops.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor1 for slots start through end - 1, with each result taken from the same index
         * as its instance.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int index = r.evbelix_trap;
                s.actor1(r);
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
     * Worker for actor2, with the same round loop as the actor1 worker, using affinity entry 1 and
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test test) {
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
            final int actualStrides = config.strideSize * config.strideCount;
            final int strideStep = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // The round, stop check and WorkerSync hand-over follow the same order as the actor1
            // loop; only the quarter index differs.
            while (true) {
                WorkerSync s = workerSync;
                int localCheckpoint = 0;
                for (int c = 0; c < actualStrides; c += strideStep) {
                    evbelix_stride_actor2(c, c + strideStep);
                    localCheckpoint += 4;
                    s.awaitCheckpoint(localCheckpoint);
                }
                if (s.stopping) {
                    L1_L1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, actualStrides, 1);
                    return counter;
                }
                L1_L1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, actualStrides, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor2 on slots start through end - 1; this actor takes no result object.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[c];
                s.actor2();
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
     * Worker for actor3, with the same round loop as the actor1 worker, using affinity entry 2 and
     * quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test test) {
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
            final int actualStrides = config.strideSize * config.strideCount;
            final int strideStep = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            // The round, stop check and WorkerSync hand-over follow the same order as the actor1
            // loop; only the quarter index differs.
            while (true) {
                WorkerSync s = workerSync;
                int localCheckpoint = 0;
                for (int c = 0; c < actualStrides; c += strideStep) {
                    evbelix_stride_actor3(c, c + strideStep);
                    localCheckpoint += 4;
                    s.awaitCheckpoint(localCheckpoint);
                }
                if (s.stopping) {
                    L1_L1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, actualStrides, 2);
                    return counter;
                }
                L1_L1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, actualStrides, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor3 on slots start through end - 1; this actor takes no result object.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[c];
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
     * Worker for actor4, with the same round loop as the actor1 worker, using affinity entry 3 and
     * the last quarter, which ends at actualStrides.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test test) {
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
            final int actualStrides = config.strideSize * config.strideCount;
            final int strideStep = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            // The round, stop check and WorkerSync hand-over follow the same order as the actor1
            // loop; only the quarter index differs.
            while (true) {
                WorkerSync s = workerSync;
                int localCheckpoint = 0;
                for (int c = 0; c < actualStrides; c += strideStep) {
                    evbelix_stride_actor4(c, c + strideStep);
                    localCheckpoint += 4;
                    s.awaitCheckpoint(localCheckpoint);
                }
                if (s.stopping) {
                    L1_L1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, actualStrides, 3);
                    return counter;
                }
                L1_L1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, actualStrides, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor4 on slots start through end - 1; this actor takes no result object.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Drops the array and test references so this thread no longer holds the slots once its
         * run is over.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
