/*
 * Runs a four-actor concurrency stress test over L1_S1__S1__S2__S2_L2_Test instances and tallies
 * the IIII_Result outcomes. Before the real run, sanityCheck executes each actor once on a single
 * instance and then lets the config size strides by trial runs. internalRun fills arrays of
 * instances and results and starts four worker threads. Each worker walks every slot in strides
 * and meets the others at checkpoints on the shared workerSync. After each round a worker checks
 * and records its own quarter of the slots, and workers swap in a fresh WorkerSync until
 * control.stopping ends the run.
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

public final class L1_S1__S1__S2__S2_L2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared round barrier for the four workers, re-read by each worker at the start of every
     * round. It is volatile because whichever worker wins tryStartUpdate replaces it while the
     * other workers keep reading it.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check first, so an actor that throws fails fast on one instance before any bulk
     * allocation is done by the resource estimate.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check. Field t is given null by its only caller; only s and r
     * are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S2__S2_L2_Test t;
        L1_S1__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_L2_Test t, L1_S1__S1__S2__S2_L2_Test s, IIII_Result r) {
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
        L1_S1__S1__S2__S2_L2_Test t;
        L1_S1__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_L2_Test t, L1_S1__S1__S2__S2_L2_Test s, IIII_Result r) {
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
        L1_S1__S1__S2__S2_L2_Test t;
        L1_S1__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_L2_Test t, L1_S1__S1__S2__S2_L2_Test s, IIII_Result r) {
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
        L1_S1__S1__S2__S2_L2_Test t;
        L1_S1__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_L2_Test t, L1_S1__S1__S2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each of the four actors once, in parallel, on one shared instance and one result, then
     * arbitrates and records that single outcome. Actors 2 and 3 take no result, so r is filled
     * only by actor1, actor4 and arbiter.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1__S1__S2__S2_L2_Test s = new L1_S1__S1__S2__S2_L2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // All four threads are started before any join, so the actors can overlap. Joins go in
        // actor order, and the first stored throwable found is rethrown; purge runs only for
        // threads already checked.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();
        // Arbiter runs only after all four joins, so it sees every actor's writes to s and r.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the byte delta read around that loop. The
     * other ResourceCheck classes differ only in which actor they call and whether it receives the
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference of two getAllocatedBytes readings taken in this thread is the
            // allocation charged to this actor's loop.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial runner handed to config.adjustStrideCount. Each runWith call performs a full run of
     * size slots and adds its cost to the caller's output array. Outcomes of these trial runs are
     * also recorded in the same counter as the sanity check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] output) {
            // Timing and allocation stamps bracket everything, from array creation through
            // recording, so setup cost is part of the estimate.
            long stamp = System.nanoTime();
            long allocStamp = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1__S2__S2_L2_Test[] ss = new L1_S1__S1__S2__S2_L2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S1__S1__S2__S2_L2_Test s = new L1_S1__S1__S2__S2_L2_Test();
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
            // An interrupt while joining is swallowed. That thread's byte count is then not added
            // and its purge is skipped, but the remaining threads are still joined.
            try {
                t1.join();
                output[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                output[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                output[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                output[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // Arbiter runs for every slot only after all four threads are joined; recording
            // follows in a separate pass.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long stampAfter = System.nanoTime();
            long allocStampAfter = AllocProfileSupport.getAllocatedBytes();
            // output[0] gets the per-thread byte counts added above plus this whole-call byte
            // delta. output[1] gets the elapsed nanoseconds. Both use +=, so repeated calls
            // accumulate into the same array.
            output[0] += allocStampAfter - allocStamp;
            output[1] += stampAfter - stamp;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The config calls back into runWith with sizes of its choosing; the stride settings it
        // ends with are what internalRun later reads.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Starts the timed run. It returns the four running threads without joining them, so
     * collecting their counters is left to the caller.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every slot is visited by all four actors in each round. With strideSize 50 and
        // strideCount 4 there are 200 slots, split later into four quarters of 50 for checking.
        int incomingSize = config.strideSize * config.strideCount;
        L1_S1__S1__S2__S2_L2_Test[] ss = new L1_S1__S1__S2__S2_L2_Test[incomingSize];
        IIII_Result[] rs = new IIII_Result[incomingSize];
        for (int i = 0; i < incomingSize; i++) {
            ss[i] = new L1_S1__S1__S2__S2_L2_Test();
            rs[i] = new IIII_Result();
        }
        // Created with stopping false and a party count of 4, matching the four threads added
        // below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start, so a replacement WorkerSync built by a worker carries
        // false until the sleep below ends.
        control.stopping = false;
        // A failed process-wide bind is ignored; each worker still binds itself to its own
        // localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // The workers run freely during this sleep. With time 0 or below, stopping is set at once,
        // and each worker still finishes the round it is in plus the next one.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {}
        }
        // Workers do not read this flag directly. It reaches them only through the stopping value
        // of the next WorkerSync a worker creates, so the run ends at a round boundary.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records slots [threadNum*incomingSize/4, (threadNum+1)*incomingSize/4)
     * without resetting them, since no further round follows. With incomingSize 10, threads 0 to 3
     * get 0..2, 2..5, 5..7 and 7..10. Integer division still covers every slot exactly once. The s
     * parameter is overwritten per slot, so the null passed in is never used.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test s, int incomingSize, int threadNum) {
        int start = threadNum * incomingSize / 4;
        int end = (threadNum + 1) * incomingSize / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Like evbelix_ni_consume_final, but it also zeroes each instance and result so that slot can
     * be reused next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test s, int incomingSize, int threadNum) {
        // Uses the same quarter bounds as the final pass, so each of the four threads resets a
        // disjoint part of the arrays.
        int start = threadNum * incomingSize / 4;
        int end = (threadNum + 1) * incomingSize / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            s = ss[i];
            s.arbiter(r);
            // The reset happens after arbiter, so the outcome is read first. x1, x2 and r1 to r4
            // are the fields zeroed here, and the next round starts from zeros. r is recorded
            // before its fields are cleared.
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
     * Non-static so it can read the enclosing runner's config, control and the current workerSync.
     * Actors 2 to 4 follow the same shape and differ only in actor call, quarter index and
     * affinity entry.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test) {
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
         * Loops over rounds until a round's WorkerSync says stopping, then does the final pass and
         * returns this thread's private counter.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int strideCount = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
            int incomingSize = strideCount * strideSize;
            WorkerSync sync;
            Counter<IIII_Result> counter = new Counter<>();
            // Entry 0 of the map belongs to this first worker; the others use entries 1, 2 and 3.
            if (L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so a replacement installed mid-round is picked up only at
                // the next round start.
                sync = L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int counterValue = 0;
                // Each stride is followed by a checkpoint whose value grows by 4, one per worker.
                // With strideCount 3, the values 4, 8 and 12 are passed.
                for (int i = 0; i < incomingSize; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    counterValue += 4;
                    sync.awaitCheckpoint(counterValue);
                }
                // The final pass does not reset the slots, since no later round reuses them.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, incomingSize, 0);
                    break;
                }
                // Only quarter 0 is checked here. The other threads check quarters 1 to 3, so each
                // slot is recorded once per round.
                evbelix_consume_reinit(counter, ss, rs, null, incomingSize, 0);
                // Only the winner installs the next WorkerSync. Its stopping flag copies
                // control.stopping as read at this moment.
                if (sync.tryStartUpdate()) {
                    L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the optional replacement.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on slots [start, end) with each instance's own result object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1__S1__S2__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references held by this thread object once its work is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round loop as actor1's thread, using quarter 1 and affinity map entry 1.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int strideCount = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
            int incomingSize = strideCount * strideSize;
            WorkerSync sync;
            Counter<IIII_Result> counter = new Counter<>();
            if (L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                sync = L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int counterValue = 0;
                for (int i = 0; i < incomingSize; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    counterValue += 4;
                    sync.awaitCheckpoint(counterValue);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, incomingSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, incomingSize, 1);
                if (sync.tryStartUpdate()) {
                    L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 takes no result, so only the instance array is used.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1__S1__S2__S2_L2_Test s = ss[i];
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

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop as actor1's thread, using quarter 2 and affinity map entry 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int strideCount = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
            int incomingSize = strideCount * strideSize;
            WorkerSync sync;
            Counter<IIII_Result> counter = new Counter<>();
            if (L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                sync = L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int counterValue = 0;
                for (int i = 0; i < incomingSize; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    counterValue += 4;
                    sync.awaitCheckpoint(counterValue);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, incomingSize, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, incomingSize, 2);
                if (sync.tryStartUpdate()) {
                    L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor3 also takes no result; it touches only the instance in each slot.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1__S1__S2__S2_L2_Test s = ss[i];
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

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop as actor1's thread, using the last quarter and affinity map entry 3.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int strideCount = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
            int incomingSize = strideCount * strideSize;
            WorkerSync sync;
            Counter<IIII_Result> counter = new Counter<>();
            if (L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                sync = L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int counterValue = 0;
                for (int i = 0; i < incomingSize; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    counterValue += 4;
                    sync.awaitCheckpoint(counterValue);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, incomingSize, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, incomingSize, 3);
                if (sync.tryStartUpdate()) {
                    L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor4 writes into the result of each slot, like actor1, before the arbiter reads it.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S1__S1__S2__S2_L2_Test s = ss[i];
                IIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Clears ss, rs and test, the same three references the other worker threads drop.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
