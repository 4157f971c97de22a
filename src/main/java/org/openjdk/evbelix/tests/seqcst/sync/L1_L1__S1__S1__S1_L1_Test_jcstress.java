/*
 * Runs a four-actor concurrency test over arrays of test objects and result objects, and counts
 * how often each result outcome appears. sanityCheck first runs the four actors once,
 * concurrently, on one fresh pair. It then hands a timing and allocation estimator to the config.
 * internalRun fills strideSize * strideCount slots, starts four worker threads, sleeps config.time
 * milliseconds and then sets control.stopping. Each worker applies its actor to every slot, one
 * stride at a time, and meets the others at a checkpoint through the shared volatile workerSync.
 * Between rounds each worker judges, records and zeroes one quarter of the slots, and a worker
 * returns its counter after the round whose WorkerSync carries stopping.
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

public final class L1_L1__S1__S1__S1_L1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by all four workers and replaced between rounds by whichever worker wins
     * tryStartUpdate; volatile so that the others see the new instance when they reread the field
     * at the top of their loop.
     */
    volatile WorkerSync workerSync;
    public L1_L1__S1__S1__S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws aborts sanityCheck before any resource
        // trial runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared s and r; purge drops every reference once the thread has been
     * joined without error.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S1__S1_L1_Test t;
        L1_L1__S1__S1__S1_L1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L1__S1__S1__S1_L1_Test t, L1_L1__S1__S1__S1_L1_Test s, IIII_Result r) {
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
        L1_L1__S1__S1__S1_L1_Test t;
        L1_L1__S1__S1__S1_L1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L1__S1__S1__S1_L1_Test t, L1_L1__S1__S1__S1_L1_Test s, IIII_Result r) {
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
        L1_L1__S1__S1__S1_L1_Test t;
        L1_L1__S1__S1__S1_L1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L1__S1__S1__S1_L1_Test t, L1_L1__S1__S1__S1_L1_Test s, IIII_Result r) {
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
        L1_L1__S1__S1__S1_L1_Test t;
        L1_L1__S1__S1__S1_L1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L1__S1__S1__S1_L1_Test t, L1_L1__S1__S1__S1_L1_Test s, IIII_Result r) {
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
     * Gives the counter exactly one sample: one object, one result, and each actor called once on
     * its own thread. Joins go in order 1 to 4, and the first failure found in that order is
     * rethrown, so later threads are then left unjoined.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S1__S1__S1_L1_Test s = new L1_L1__S1__S1__S1_L1_Test();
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

        // The arbiter runs only after all four joins, and join makes every actor's writes visible
        // to this thread.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Returns the difference between two AllocProfileSupport.getAllocatedBytes readings taken
     * around a loop that calls actor1 on every one of the size slots.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }

        /**
         * Touches slots 0 to size-1 in order, so both arrays must hold at least size filled
         * entries.
         */
        private void evbelix_check_actor1(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same pattern as the actor1 resource thread, but calls actor2, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same pattern again for actor3, which also takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same pattern for actor4, which writes into each slot's result like actor1 does.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Trial runner given to the config; every run records its judged outcomes into the same
     * counter that sanityCheck was handed.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to data[0] the four per-actor allocation deltas plus the allocation delta of the
         * whole run, and adds the elapsed nanoseconds to data[1]. For example, actor deltas of 10,
         * 0, 0 and 20 with a whole-run delta of 500 raise data[0] by 530.
         */
        @Override
        public void runWith(int size, long[] data) {
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            // Every slot gets its own object and result, built before any actor thread starts.
            L1_L1__S1__S1__S1_L1_Test[] ss = new L1_L1__S1__S1__S1_L1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1__S1__S1__S1_L1_Test s = new L1_L1__S1__S1__S1_L1_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // and the method moves on to the next thread.
            try {
                t_actor1.join();
                data[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t_actor2.join();
                data[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t_actor3.join();
                data[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t_actor4.join();
                data[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) {
                // continue
            }

            // Judging waits until every join has been tried, and all slots are judged before any
            // is recorded.
            for (int i =  0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            // Both end readings are taken after recording, so the totals cover setup, actor runs,
            // judging and counting.
            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            data[0] += a2 - a1;
            data[1] += t2 - t1;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // Every trial the config makes through this estimator also adds its outcomes to counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Slot count per round; for example, strideSize 256 and strideCount 4 give 1024 slots
        // covered in four strides.
        int size = config.strideSize * config.strideCount;
        L1_L1__S1__S1__S1_L1_Test[] ss = new L1_L1__S1__S1__S1_L1_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            L1_L1__S1__S1__S1_L1_Test s = new L1_L1__S1__S1__S1_L1_Test();
            IIII_Result r = new IIII_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The first WorkerSync always carries stopping false, so no worker can stop before
        // finishing at least two rounds; 4 is the number of workers that meet at each checkpoint.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, since the winning worker copies this flag into each
        // new WorkerSync between rounds.
        control.stopping = false;

        // Binds the calling thread only; a failure to bind is swallowed and the run goes on
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignored
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // test is passed as null to all four workers, which only forward it to the consume
        // methods.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is set almost as soon as the threads
        // have started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // The threads are returned still running; a worker stops only after a WorkerSync is built
        // while this flag is true and the round using it ends.
        control.stopping = true;

        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs,
                L1_L1__S1__S1__S1_L1_Test test, int index, int actorId) {
        // Quarter split by integer division. With index 10, the bounds are 0, 2, 5, 7 and 10, so
        // actors 0 to 3 take 2, 3, 2 and 3 slots. Each end equals the next start, so all slots are
        // covered once. The product (actorId + 1) * index must fit in an int.
        int start = actorId * index / 4;
        int end = (actorId + 1) * index / 4;
        // Final round only, so slots are judged and recorded but not zeroed.
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * This runs between rounds, when every worker has passed the last checkpoint. Each worker
     * judges and records only its own quarter of the results, then zeroes the state so the next
     * round starts fresh. It uses the same split as evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs,
                 L1_L1__S1__S1__S1_L1_Test test, int index, int actorId) {
        int start = actorId * index / 4;
        int end = (actorId + 1) * index / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            L1_L1__S1__S1__S1_L1_Test s = ss[i];
            s.arbiter(r);
            // Zeroing follows arbiter and record, so both see this round's values, and the next
            // round's actors start from zero.
            s.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner class, because it reads config, control and workerSync from the enclosing runner;
     * actor1 runs on index 0 of the affinity map.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S1__S1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1__S1__S1_L1_Test test;
        public EvbelixThread_actor1(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test test) {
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
            // Every worker derives the same size and stride from config, so all four walk
            // identical stride boundaries.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();
        
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so that checkpoints, the stopping test, and the update all
                // use one instance, even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The target grows by 4, the worker count, after each stride; with strideCount
                    // 3 the targets are 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The flag is read from this round's sync, which every worker shares, so all four
                // leave in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    break;
                }

                // This worker's quarter is reset before postUpdate, ahead of the next round's
                // strides.
                evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying the current control.stopping; all four then call postUpdate
                // on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on slots start to end-1, with the fields copied into locals for the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1__S1__S1__S1_L1_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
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
     * Same round structure as the actor1 worker, on affinity index 1, judging quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S1__S1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1__S1__S1_L1_Test test;
        public EvbelixThread_actor2(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test test) {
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
         * Must stay in lockstep with the other three: the same size, stride and checkpoint
         * increments, or awaitCheckpoint targets no longer match.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();
        
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * actor2 takes no result, so only the test objects are touched here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1__S1__S1__S1_L1_Test s = ss[c];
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
     * Same round structure, on affinity index 2, judging quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S1__S1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1__S1__S1_L1_Test test;
        public EvbelixThread_actor3(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test test) {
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
         * Same checkpoint sequence and stopping test as the other workers, using slot quarter 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();
        
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * actor3 also ignores the results and touches only the test objects in this stride.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1__S1__S1__S1_L1_Test s = ss[c];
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
     * Same round structure, on affinity index 3, judging the last quarter, which ends exactly at
     * size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1__S1__S1__S1_L1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1__S1__S1_L1_Test test;
        public EvbelixThread_actor4(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test test) {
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
         * Same checkpoint sequence; actorId 3 gives end = 4 * size / 4 = size, so no slot is left
         * out.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();
        
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Like actor1, actor4 is handed the slot's result object.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1__S1__S1__S1_L1_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Drops the array and test references so a finished worker no longer keeps the slots
         * reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
