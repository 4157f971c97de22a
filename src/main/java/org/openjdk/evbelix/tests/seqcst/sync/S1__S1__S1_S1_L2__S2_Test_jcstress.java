/*
 * Drives a four-actor concurrency test over instances of S1__S1__S1_S1_L2__S2_Test and tallies the
 * III_Result that arbiter fills for each instance. sanityCheck runs first. It drives one instance
 * with four plain threads so that exceptions surface, then runs a sizing pass through
 * TestResourceEstimator, which config.adjustStrideCount uses. internalRun then allocates
 * strideSize*strideCount instance/result pairs and starts four CounterThreads. Each worker sweeps
 * all instances stride by stride and waits at a WorkerSync checkpoint after each stride. The
 * volatile workerSync is shared by all workers and replaced between rounds. control.stopping, set
 * by the master thread after config.time milliseconds, is copied into a replacement WorkerSync,
 * and that is how the workers' loops end.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * Every path in this runner ends the same way: arbiter runs on an instance after all four actors
 * have finished with it, and its III_Result is recorded with count 1.
 */
public final class S1__S1__S1_S1_L2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * The current round's barrier. Workers read it at the top of each round, and a worker for
     * which tryStartUpdate returns true replaces it. Because the field is volatile, the other
     * workers see the new object on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on s. The four APICheck classes differ only in which actor they call, and
     * only the actor3 variant passes r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S1_L2__S2_Test t;
        S1__S1__S1_S1_L2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S1_L2__S2_Test t;
        S1__S1__S1_S1_L2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, III_Result r) {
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
        S1__S1__S1_S1_L2__S2_Test t;
        S1__S1__S1_S1_L2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 is the only actor that is handed the result object.
            s.actor3(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S1_L2__S2_Test t;
        S1__S1__S1_S1_L2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, III_Result r) {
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
     * Starts all four actors on one fresh instance before joining any of them, so their calls may
     * overlap. Joins happen in actor order, and the first throwable found is rethrown at once, so
     * later threads are neither joined nor purged. arbiter runs only after all four joins, so it
     * sees every actor's effect.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_S1_L2__S2_Test t = new S1__S1__S1_S1_L2__S2_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        t.arbiter(r);
        // Recorded into the same counter that the resource check and the main run later fill.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances. It returns the bytes allocated during that loop
     * as the difference of two getAllocatedBytes readings, one taken before the loop and one
     * after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S1_L2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long ac = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - ac;
        }

        private void evbelix_check_actor1(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {

                for (int i = 0; i < size; i++) {
                    ss[i].actor1();
                }
        }

        /**
         * Drops only the array references; size is a primitive and stays as it is.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S1_L2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long ac = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - ac;
        }

        private void evbelix_check_actor2(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {

                for (int i = 0; i < size; i++) {
                    ss[i].actor2();
                }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S1_L2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long ac = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - ac;
        }

        private void evbelix_check_actor3(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {

                for (int i = 0; i < size; i++) {
                    // The result at index i is paired with the instance at index i, the same
                    // pairing that runWith and internalRun set up.
                    ss[i].actor3(rs[i]);
                }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S1_L2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long ac = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - ac;
        }

        private void evbelix_check_actor4(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {

                for (int i = 0; i < size; i++) {
                    ss[i].actor4();
                }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * The probe handed to config.adjustStrideCount. Each runWith call does a full four-actor pass
     * over size fresh pairs, records every result into the shared counter, and adds its cost into
     * sink.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            // Time and allocation readings are taken before the arrays are built, so the totals
            // below cover setup, actors, arbiter and recording.
            long t = System.nanoTime();
            long ac = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_S1_L2__S2_Test[] ss = new S1__S1__S1_S1_L2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_S1_L2__S2_Test t1 = new S1__S1__S1_S1_L2__S2_Test();
                rs[i] = new III_Result();
                ss[i] = t1;
            }
            // Each thread runs its own actor over all size instances, and the four threads run
            // concurrently.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join has its own try. An interrupt skips only that thread's result and purge,
            // and the remaining threads are still joined. The per-thread allocation deltas are
            // added into sink[0] here.
            try {
                t1.join();
                sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) { /* do nothing */ }
            try {
                t2.join();
                sink[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) { /* do nothing */ }
            try {
                t3.join();
                sink[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) { /* do nothing */ }
            try {
                t4.join();
                sink[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ex) { /* do nothing */ }
            // arbiter runs for every index only after all four joins, so it reads the state left
            // by all actors.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            // sink[0] also gains the allocation across the whole call, on top of the per-thread
            // figures, and sink[1] gains elapsed nanoseconds. For example, readings of 1,000 ns
            // before and 51,000 ns after add 50,000 to sink[1].
            long t_diff = System.nanoTime();
            long ac_diff = AllocProfileSupport.getAllocatedBytes();
            sink[0] += ac_diff - ac;
            sink[1] += t_diff - t;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // adjustStrideCount decides the sizes passed to runWith. Every result that runWith
        // produces is recorded into this counter.
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 256 and strideCount 40 give totalSize 10,240. Each instance gets
        // its own III_Result at the same index.
        int totalSize = this.config.strideSize * this.config.strideCount;
        S1__S1__S1_S1_L2__S2_Test[] ss = new S1__S1__S1_S1_L2__S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new S1__S1__S1_S1_L2__S2_Test();
            rs[i] = new III_Result();
        }
        // The first round's barrier for four workers, created with stopping false. Later rounds
        // get a WorkerSync built from control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a WorkerSync built at the end of an early round
        // does not inherit a true value and stop the workers after one round.
        control.stopping = false;
        // bind master thread as well
        if (config.localAffinity) {
            try {
                // A binding failure is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // All four workers share both arrays, so at each index the four actors run against the
        // same instance.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With time 0 or less, stopping is set at once. The workers still finish the round under
        // the initial WorkerSync, which was created with stopping false, and they stop after a
        // round whose WorkerSync was built once the flag was set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        // Returns without joining the workers, so they may still be finishing their last round
        // when the list is handed back.
        return threads;
    }

    /**
     * The last round's consumer. It runs arbiter and records the result for this worker's share of
     * the indices and resets nothing, because the calling loop breaks right after it.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test _unused_, int totalSize, int mySlot) {
        // Slot bounds split totalSize into four contiguous ranges that share their edges. For
        // example, totalSize 10 gives slot 0 [0,2), slot 1 [2,5), slot 2 [5,7) and slot 3 [7,10),
        // so every index is consumed exactly once.
        int myStart = mySlot * totalSize / 4;
        int myEnd = (mySlot + 1) * totalSize / 4;
        for (int i = myStart; i < myEnd; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same ranges as the final consumer, but resets x1, x2 and r1 to r3 to 0 afterwards,
     * so the values from this round are not carried into the next one.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test _unused_, int totalSize, int mySlot) {
        int myStart = mySlot * totalSize / 4;
        int myEnd = (mySlot + 1) * totalSize / 4;
        for (int i = myStart; i < myEnd; i++) {
            III_Result r = rs[i];
            S1__S1__S1_S1_L2__S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // Recording must come before the result fields are zeroed, or the counter would tally
            // zeros instead of the arbiter's values.
            counter.record(r, 1);
            r.r1 = r.r2 = r.r3 = 0;
        }
    }

    /**
     * An inner class, so it can read the runner's config, control and the volatile workerSync. It
     * uses slot 0 and affinity map entry 0. The other three worker classes are identical apart
     * from the actor called, the slot and the map index.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1__S1_S1_L2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S1_L2__S2_Test t;

        public EvbelixThread_actor1(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // totalSize is the product of strideSize and strideCount, so it is an exact multiple
            // of strideSize. The last stride therefore ends exactly at the array end.
            final int totalSize = S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideSize;
            int progress;
            WorkerSync sync;
            Counter<III_Result> counter = new Counter<>();

            if (S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                // This binds the worker to its own entry in localAffinityMap, which must hold at
                // least four entries when localAffinity is set.
                AffinitySupport.bind(S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
                        while (true) {
                // Reread at the start of each round, so a WorkerSync installed at the end of the
                // previous round is used.
                sync = S1__S1__S1_S1_L2__S2_Test_jcstress.this.workerSync;
                progress = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // progress rises by 4 per stride. With strideCount 40 the awaited values are
                    // 4, 8, ..., 160. This worker does not start the next stride until
                    // awaitCheckpoint returns.
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                // stopping is read from this round's WorkerSync rather than from control, so all
                // four workers decide from the same object.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 0);
                }

                // A worker for which tryStartUpdate returns true builds the next round's
                // WorkerSync, copying control.stopping at that moment. This is the only route by
                // which the master's stop request reaches the loop.
                if (sync.tryStartUpdate()) {
                    S1__S1__S1_S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(
                        S1__S1__S1_S1_L2__S2_Test_jcstress.this.control.stopping,
                        4,
                        S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it installed the
                // replacement.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on indices start to end-1, reading the array fields once per stride into
         * locals.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor1();
            
        }
        }

        /**
         * The loop reads ss and rs in every stride and in every consume call, so these fields must
         * not be cleared until the worker has returned its counter.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Uses slot 1 and affinity entry 1. Otherwise it is EvbelixThread_actor1 with actor2 in place
     * of actor1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1__S1_S1_L2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S1_L2__S2_Test t;

        public EvbelixThread_actor2(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalSize = S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideSize;
            int progress;
            WorkerSync sync;
            Counter<III_Result> counter = new Counter<>();

            if (S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
                        while (true) {
                sync = S1__S1__S1_S1_L2__S2_Test_jcstress.this.workerSync;
                progress = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    progress += 4;
                    // All four workers wait for the same progress values on the shared sync, so a
                    // stride of actor2 overlaps the same stride of the other actors.
                    sync.awaitCheckpoint(progress);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 1);
                    break;
                } else {
                    // Resets only indices in slot 1. The other slots are reset by their own
                    // workers before each calls postUpdate.
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 1);
                }

                if (sync.tryStartUpdate()) {
                    S1__S1__S1_S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(
                        S1__S1__S1_S1_L2__S2_Test_jcstress.this.control.stopping,
                        4,
                        S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor2();
            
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
     * Uses slot 2 and affinity entry 2, and calls actor3, the only actor that takes a result
     * object.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1__S1_S1_L2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S1_L2__S2_Test t;

        public EvbelixThread_actor3(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int totalSize = S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideSize;
            int progress;
            WorkerSync sync;
            Counter<III_Result> counter = new Counter<>();

            if (S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
                        while (true) {
                sync = S1__S1__S1_S1_L2__S2_Test_jcstress.this.workerSync;
                progress = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 2);
                }

                if (sync.tryStartUpdate()) {
                    S1__S1__S1_S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(
                        S1__S1__S1_S1_L2__S2_Test_jcstress.this.control.stopping,
                        4,
                        S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1__S1_S1_L2__S2_Test s = ss[i];
                III_Result r = rs[i];
                int trap = r.evbelix_trap;
            
                // actor3 receives the result at the same index as its instance, so it and arbiter
                // work on the same III_Result.
                s.actor3(r);
            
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
     * Uses slot 3 and affinity entry 3, with actor4 as its actor. Slot 3's range ends at
     * totalSize, so it takes any remainder left by integer division.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1__S1_S1_L2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S1_L2__S2_Test t;

        public EvbelixThread_actor4(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            final int totalSize = S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.strideSize;
            int progress;
            WorkerSync sync;
            Counter<III_Result> counter = new Counter<>();

            if (S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
                        while (true) {
                sync = S1__S1__S1_S1_L2__S2_Test_jcstress.this.workerSync;
                progress = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                if (sync.stopping) {
                    // Slot 3 covers the indices from 3*totalSize/4 to totalSize.
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, totalSize, 3);
                }

                if (sync.tryStartUpdate()) {
                    S1__S1__S1_S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(
                        S1__S1__S1_S1_L2__S2_Test_jcstress.this.control.stopping,
                        4,
                        S1__S1__S1_S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                // actor4 runs on the same instances that actors 1 to 3 touch in the same stride.
                ss[i].actor4();
            
        }
        }

        /**
         * Clears the references once this worker's counter has been returned. t is cleared along
         * with the arrays.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

}
