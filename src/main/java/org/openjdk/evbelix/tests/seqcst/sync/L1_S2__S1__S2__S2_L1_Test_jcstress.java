/*
 * Runs a four-thread concurrency test over arrays of L1_S2__S1__S2__S2_L1_Test instances and
 * tallies the IIII_Result values that each instance's arbiter fills in. sanityCheck first runs a
 * single instance across four real threads so that any exception surfaces, then hands a
 * TestResourceEstimator to config.adjustStrideCount for sizing by allocated bytes and elapsed
 * nanoseconds. internalRun allocates strideSize * strideCount instance/result pairs, starts one
 * CounterThread per actor method, sleeps for config.time milliseconds and then raises
 * control.stopping. The threads walk the shared arrays stride by stride and meet at WorkerSync
 * checkpoints. Between rounds each thread arbitrates, records and resets its own quarter, and the
 * volatile workerSync field is swapped for a fresh WorkerSync that carries the stop flag into the
 * next round.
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

/**
 * Each actor thread reads the inherited config and control and the workerSync field below, so all
 * four share one view of the run settings and of the stop flag.
 */
public final class L1_S2__S1__S2__S2_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile because any of the four worker threads may replace it between rounds while the
     * others read it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception thrown by an actor method ends
     * the sanity check before any sizing work is done.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API (counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * A one-shot thread that calls actor1 once on the shared instance. The t slot is filled with
     * null by its only caller, and r is the same result object handed to all four check threads.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S2__S2_L1_Test t;
        L1_S2__S1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_L1_Test t, L1_S2__S1__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references once the thread has been joined, so the instance and the result are
         * no longer reachable through this thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S2__S2_L1_Test t;
        L1_S2__S1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_L1_Test t, L1_S2__S1__S2__S2_L1_Test s, IIII_Result r) {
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
        L1_S2__S1__S2__S2_L1_Test t;
        L1_S2__S1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_L1_Test t, L1_S2__S1__S2__S2_L1_Test s, IIII_Result r) {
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
        L1_S2__S1__S2__S2_L1_Test t;
        L1_S2__S1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_L1_Test t, L1_S2__S1__S2__S2_L1_Test s, IIII_Result r) {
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
     * Builds exactly one instance and one result and runs every actor method on it at the same
     * time. Only actor1 and actor4 receive the result object; actor2 and actor3 are called without
     * it.
     */
    private void evbelix_sanityCheck_API (Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1__S2__S2_L1_Test test = new L1_S2__S1__S2__S2_L1_Test();
        IIII_Result r = new IIII_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1 (null, test, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2 (null, test, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3 (null, test, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4 (null, test, r);
        // All four threads are started before any is joined so that the actor methods can overlap;
        // starting and joining each in turn would run them one after another.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins go in actor order, and the first stored throwable met in that order is rethrown. A
        // failure in actor3, for example, is reported only after actor1 and actor2 have joined
        // cleanly.
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();
        // arbiter runs only after all four joins, so it reads the values left once every actor has
        // finished, and the single outcome is recorded with a count of 1.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays and returns the difference
     * between two getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun(){
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Index i pairs ss[i] with rs[i], so both arrays must hold at least size elements or the
         * loop throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor1 variant but calls actor2, which takes no result object, so rs is carried
     * along without being read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun(){
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same loop shape as the other resource threads, calling actor3 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun(){
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Calls actor4 with the matching result object, like the actor1 variant, and reports the bytes
     * measured around its loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun(){
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Sizing probe: each runWith call performs one complete round of size instances on four fresh
     * threads and records every outcome into the shared counter, so sizing runs also add to the
     * tallies.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * out[0] collects allocated bytes and out[1] collects elapsed nanoseconds. Both use +=, so
         * the caller must zero them before a call or accept totals summed across calls.
         */
        @Override
        public void runWith(int size, long[] out) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // With size = 3, three fresh instance/result pairs are made here, and all four threads
            // then work over indexes 0 to 2.
            L1_S2__S1__S2__S2_L1_Test[] ss = new L1_S2__S1__S2__S2_L1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S2__S2_L1_Test s = new L1_S2__S1__S2__S2_L1_Test();
                IIII_Result r = new IIII_Result();

                ss[i] = s;
                rs[i] = r;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // A join interrupted here skips adding that thread's bytes and skips its purge, but
            // the code still moves on to the remaining joins.
            try {
                actor1.join();
                out[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor2.join();
                out[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor3.join();
                out[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor4.join();
                out[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Arbitration follows every join, so each result reflects all four actors; recording
            // then runs as a separate pass over the same indexes.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long end = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // The overall byte delta starts before the arrays are built, so out[0] includes array
            // and object allocation on top of the per-thread amounts added above.
            out[0] += (endBytes - startBytes);
            out[1] += (end - start);
        }
    }

    /**
     * The estimator shares this method's counter, so outcomes produced while the stride count is
     * being adjusted are recorded alongside those of the main run.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads without joining them; their counters become available only after
     * each thread has run its final consume step.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 instance/result pairs, all
        // allocated up front and reused for every round.
        int totalSize = config.strideSize * config.strideCount;
        L1_S2__S1__S2__S2_L1_Test[] ss = new L1_S2__S1__S2__S2_L1_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            L1_S2__S1__S2__S2_L1_Test s = new L1_S2__S1__S2__S2_L1_Test();;
            IIII_Result r = new IIII_Result();;
            ss[c] = s;
            rs[c] = r;
        }
        // The first WorkerSync is created with stopping false and must be in place before any
        // thread starts, because each thread reads the field at the top of its first round.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed affinity bind is swallowed, so the test still runs unpinned.
        if (config.localAffinity) {
            try  {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        // List positions 0 to 3 match the threadCount values 0 to 3 that the threads pass to the
        // consume helpers, and the affinity map indexes they bind to.
        ArrayList<CounterThread<IIII_Result>> starters = new ArrayList<CounterThread<IIII_Result>>(4);
        starters.add(new EvbelixThread_actor1(ss, rs, null));
        starters.add(new EvbelixThread_actor2(ss, rs, null));
        starters.add(new EvbelixThread_actor3(ss, rs, null));
        starters.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> counter : starters) {
            counter.start();
        }
        // A config.time of zero or less skips the sleep, so stopping is raised right after the
        // threads start and the first round that sees it is also the last.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Raising stopping only marks the WorkerSync built by the next update; threads do not
        // leave until a round whose sync carries the flag ends.
        control.stopping = true;
        return starters;
    }
    /**
     * Arbitrates and records one quarter of the arrays without resetting anything, used once by
     * each thread after its last round.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L1_Test test, int totalSize, int threadCount) {
        // Multiplying before dividing makes the four ranges cover every index with no gap or
        // overlap. With totalSize 10 the bounds are 0, 2, 5, 7 and 10, giving quarters of 2, 3, 2
        // and 3 entries.
        int off = (threadCount + 0) * totalSize / 4;
        int off2 = (threadCount + 1) * totalSize / 4;

        for (int c = off; c < off2; c++) {
            IIII_Result r = rs[c];
            L1_S2__S1__S2__S2_L1_Test ctx = ss[c];
            ctx.arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Unlike the final consume, this clears both instance fields and all four result fields so the
     * next round starts from zero again.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L1_Test test, int totalSize, int threadCount) {
        // Uses the same quarter split as evbelix_ni_consume_final, so the four threads reset
        // disjoint ranges and never touch each other's instances.
        int off = (threadCount + 0) * totalSize / 4;
        int off2 = (threadCount + 1) * totalSize / 4;

        for (int c = off; c < off2; c++) {
            IIII_Result r = rs[c];
            L1_S2__S1__S2__S2_L1_Test ctx = ss[c];
            // arbiter must run before x1 and x2 are cleared, since it reads the state the actors
            // left.
            ctx.arbiter(r);
            ctx.x1 = 0;
            ctx.x2 = 0;
            counter.record(r, 1);
            // The result is recorded before its fields are zeroed, so the counter sees this
            // round's values rather than the cleared ones.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Runs actor1 over every index of the shared arrays, round after round, and returns a counter
     * holding the outcomes for its own quarter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L1_Test test) {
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
         * Each round runs every stride, checks the stop flag, consumes its quarter and then takes
         * part in replacing the WorkerSync. The loop ends only through the stopping check.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Binds this thread to the first entry of the affinity map; the other three threads
            // use entries 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reading the field once into a local keeps one WorkerSync for the whole round,
                // even if another thread installs a new one meanwhile.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Every thread walks all strides in the same order, so the four actors reach the
                // same array slice between two checkpoints.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint grows by 4 per stride, the same 4 passed to each WorkerSync
                    // constructor. With strideCount 10 a round waits on 4, 8 and so on up to 40.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked only after a full pass over all strides. The round that sees stopping is
                // consumed by evbelix_ni_consume_final without reset, and nothing is
                // reinitialised after it.
                if (sync.stopping) break;

                // Consuming here, after the last checkpoint of the round, means all four actors
                // have finished every stride before any quarter is arbitrated and reset.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);

                // Only a thread for which tryStartUpdate returns true replaces workerSync, and the
                // new one copies control.stopping so that the flag becomes visible through
                // sync.stopping in the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate runs for every thread, whether or not it built the new WorkerSync.
                sync.postUpdate();
            }
            // Reached only after a round whose sync reported stopping; that round's results are
            // arbitrated and recorded here with no reset.
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
            return counter;
        }

        /**
         * Runs actor1 on indexes c up to c2 exclusive, passing each instance its own result
         * object.
         */
        private void evbelix_stride_actor1(int c, int c2) {
            L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c0 = c; c0 < c2; c0++) {
                L1_S2__S1__S2__S2_L1_Test s = ss[c0];
                IIII_Result r = rs[c0];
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
     * Same round structure as the actor1 thread, with index 1 for affinity and for its quarter of
     * the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L1_Test test) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Every thread breaks on the same round, since all four read stopping from the
                // same WorkerSync picked up at the start of that round.
                if (sync.stopping) break;

                // This thread owns the second quarter; with totalSize 1000 that is indexes 250 to
                // 499.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int c, int c2) {
            L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c0 = c; c0 < c2; c0++) {
                L1_S2__S1__S2__S2_L1_Test s = ss[c0];
                IIII_Result r = rs[c0];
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
     * Same round structure again, with index 2 for affinity and for its quarter, calling actor3
     * without a result object.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L1_Test test) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) break;

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int c, int c2) {
            L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c0 = c; c0 < c2; c0++) {
                L1_S2__S1__S2__S2_L1_Test s = ss[c0];
                IIII_Result r = rs[c0];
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
     * Last of the four threads, with index 3 for affinity and its quarter; like actor1 it passes
     * each instance its result object.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) break;

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int c, int c2) {
            L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c0 = c; c0 < c2; c0++) {
                L1_S2__S1__S2__S2_L1_Test s = ss[c0];
                IIII_Result r = rs[c0];
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
