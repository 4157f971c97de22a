/*
 * Runs a two-thread stress test of CompareAndExchangeReleaseInt and tallies III_Result outcomes
 * into Counters. sanityCheck first runs one instance on two threads to surface exceptions, then
 * lets config.adjustStrideCount size the run through TestResourceEstimator. internalRun allocates
 * strideSize * strideCount state/result pairs, starts EvbelixThread_actor1 and
 * EvbelixThread_actor2, sleeps config.time ms and raises control.stopping. Each actor runs every
 * stride, meeting the other at WorkerSync checkpoints, then judges and resets its own half of the
 * pairs before the next round. The shared workerSync is swapped by one actor per round, and only a
 * sync built after stopping was raised ends the loop.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.CAETest;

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

public final class CompareAndExchangeReleaseInt_evbelix extends Runner<III_Result> {

    /**
     * Read afresh by each actor at the start of every round and replaced between rounds by
     * whichever actor wins tryStartUpdate, so the new reference must be visible to the other
     * thread.
     */
    volatile WorkerSync workerSync;

    public CompareAndExchangeReleaseInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

// ------------------------ Actor 1 -----------------------------

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeReleaseInt t;
        CompareAndExchangeReleaseInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndExchangeReleaseInt t, CompareAndExchangeReleaseInt s, III_Result r) {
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
        CompareAndExchangeReleaseInt t;
        CompareAndExchangeReleaseInt s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndExchangeReleaseInt t, CompareAndExchangeReleaseInt s, III_Result r) {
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
     * Joins actor1 first and rethrows its throwable at once, so if it failed, actor2 is not joined
     * here; arbiter1 runs only after both joins, and the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> result) throws Throwable {
        CompareAndExchangeReleaseInt s = new CompareAndExchangeReleaseInt();
        III_Result r = new III_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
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
        s.arbiter1(r);
        result.record(r, 1L);
    }


// ----------------- ACTOR USAGE -----------------

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem0;
        }

        private void evbelix_check_actor1(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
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
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem0;
        }

        private void evbelix_check_actor2(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, int size) {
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
     * Used by config.adjustStrideCount: runWith runs both actors over size fresh pairs and adds
     * bytes allocated to data[0] and elapsed nanoseconds to data[1]; data[0] gets both threads'
     * deltas plus the delta over the whole call.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> res;

        public TestResourceEstimator(Counter<III_Result> r) {
            this.res = r;
        }

        @Override
        public void runWith(int size, long[] data) {
            long tt = System.nanoTime();
            long mm = AllocProfileSupport.getAllocatedBytes();

            CompareAndExchangeReleaseInt[] ss = new CompareAndExchangeReleaseInt[size];
            III_Result[] rs = new III_Result[size];

            for (int i = 0; i < size; i++) {
                CompareAndExchangeReleaseInt s = new CompareAndExchangeReleaseInt();
                III_Result r = new III_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            thread1.start();
            thread2.start();
            // If a join is interrupted, that thread's allocation result is not added and it is not
            // purged; the arbiter loop still runs.
            try {
                thread1.join();
                data[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                thread2.join();
                data[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbiters run only after both threads were joined, so every actor1/actor2 pair has
            // finished before its result is judged.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                res.record(rs[i], 1);
            }

            long tt2 = System.nanoTime();
            long mm2 = AllocProfileSupport.getAllocatedBytes();

            data[0] += (mm2 - mm);
            data[1] += (tt2 - tt);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> result) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(result);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One pair per slot across all strides, e.g. strideSize 100 and strideCount 10 give 1000
        // state/result pairs.
        int size = config.strideSize * config.strideCount;
        CompareAndExchangeReleaseInt[] ss = new CompareAndExchangeReleaseInt[size];
        III_Result[] rs = new III_Result[size];

        for (int i = 0; i < size; i++) {
            CompareAndExchangeReleaseInt s = new CompareAndExchangeReleaseInt();
            III_Result r = new III_Result();

            ss[i] = s;
            rs[i] = r;
        }

        // The first sync is built with stopping false, so the actors always complete at least one
        // full round before they can exit.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start; actors never read control.stopping directly, only
        // through each new WorkerSync created with its current value.
        control.stopping = false;

        // A failure to bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }


        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep and stopping is raised at once; the actors still
        // finish their first round and exit on a later one.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        // Threads are returned still running; collecting their Counters is left to the caller.
        return threads;
    }

// -------------------- FINAL CONSUME ----------------------------

    public static void evbelix_ni_consume_final(Counter<III_Result> result, CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test, int size, int index) {
        // Splits the pairs between the two actors with integer division: for size 5, index 0 takes
        // [0, 2) and index 1 takes [2, 5), with no gap or overlap.
        int from = index * size / 2;
        int to = (index + 1) * size / 2;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            ss[i].arbiter1(r);
            result.record(r, 1);
        }
    }
    
// -------------------- INITIALIZATION CONSUME ----------------------------

    public static void evbelix_consume_reinit(Counter<III_Result> result, CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test, int size, int index) {
        // Same halves as the final consume, but after judging each pair it installs a fresh state
        // object and zeroes the result fields so the next round starts from defaults.
        int from = index * size / 2;
        int to = (index + 1) * size / 2;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            ss[i].arbiter1(r);
            ss[i] = new CompareAndExchangeReleaseInt();
            result.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

// ---------------------------- BEGIN ACTORS --------------------------------

    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        CompareAndExchangeReleaseInt test;

        public EvbelixThread_actor1(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> ts;

            ts = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Captured once per round, so this round's checkpoints and stopping flag all come
                // from the same sync even after the other actor installs a new one.
                WorkerSync workerSync = CompareAndExchangeReleaseInt_evbelix.this.workerSync;
                int check = 0;
                for (int reg = 0; reg < size; reg += strideSize) {
                    evbelix_stride_actor1(reg, reg + strideSize);
                    // The checkpoint target grows by 2 per stride, one per actor, e.g. 2, 4, 6 for
                    // three strides; both actors pass the same sequence.
                    check += 2;
                    workerSync.awaitCheckpoint(check);
                }

                // Checked only after every stride has run; on exit the final consume judges this
                // round's pairs without resetting them.
                if (workerSync.stopping) {
                    break;
                }

                // consume the result of this iteration
                evbelix_consume_reinit(ts, ss, rs, null, size, 0);

                // install a fresh sync for the next iteration
                if (workerSync.tryStartUpdate()) {
                    // Only the actor winning tryStartUpdate installs the next sync, which copies
                    // control.stopping as it stands now; this is how the stop request reaches the
                    // loop.
                    CompareAndExchangeReleaseInt_evbelix.this.workerSync = new WorkerSync(CompareAndExchangeReleaseInt_evbelix.this.control.stopping, 2, CompareAndExchangeReleaseInt_evbelix.this.config.spinLoopStyle);
                }
                // Both actors call postUpdate on the old sync before looping to read the field
                // again.
                workerSync.postUpdate();
            }

            // Judges the half written in the last round; no reset is needed because no further
            // round follows.
            evbelix_ni_consume_final(ts, ss, rs, null, size, 0);
            return ts;
        }


        private void evbelix_stride_actor1(int from, int to) {
            CompareAndExchangeReleaseInt[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                CompareAndExchangeReleaseInt s = ss[i];
                III_Result r = rs[i];
                int dummy = r.evbelix_trap;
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

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        CompareAndExchangeReleaseInt[] ss;
        III_Result[] rs;
        CompareAndExchangeReleaseInt test;

        public EvbelixThread_actor2(CompareAndExchangeReleaseInt[] ss, III_Result[] rs, CompareAndExchangeReleaseInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> ts;

            ts = new Counter<>();
            if (config.localAffinity) {
                // Uses the second affinity slot and, below, index 1, so this actor judges the
                // upper half of the pairs.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync workerSync = CompareAndExchangeReleaseInt_evbelix.this.workerSync;
                int check = 0;
                for (int reg = 0; reg < size; reg += strideSize) {
                    evbelix_stride_actor2(reg, reg + strideSize);
                    check += 2;
                    workerSync.awaitCheckpoint(check);
                }

                // Same exit rule as actor1: a round is fully run and checkpointed before stopping
                // is checked.
                if (workerSync.stopping) {
                    break;
                }

                // consume the result of this iteration
                evbelix_consume_reinit(ts, ss, rs, null, size, 1);

                // install a fresh sync for the next iteration
                if (workerSync.tryStartUpdate()) {
                    // Either actor may be the one that installs the new sync, whichever wins
                    // tryStartUpdate on the shared old sync.
                    CompareAndExchangeReleaseInt_evbelix.this.workerSync = new WorkerSync(CompareAndExchangeReleaseInt_evbelix.this.control.stopping, 2, CompareAndExchangeReleaseInt_evbelix.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            // Covers [size/2, size), complementing actor1's final consume of the lower half.
            evbelix_ni_consume_final(ts, ss, rs, null, size, 1);
            return ts;
        }


        private void evbelix_stride_actor2(int from, int to) {
            CompareAndExchangeReleaseInt[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                CompareAndExchangeReleaseInt s = ss[i];
                III_Result r = rs[i];
                int dummy = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

// ---------------------------- END ACTORS --------------------------------

}
