/*
 * Runs the three actors of S1_S2_L3__S2_S1__S3_Test at scale and counts the outcomes. sanityCheck
 * first runs each actor once on a shared instance, then hands an estimator to config to size the
 * strides. internalRun builds strideSize times strideCount instance and result pairs, publishes a
 * WorkerSync for three workers, starts one worker per actor, sleeps, and raises control.stopping.
 * Each worker runs its actor stride by stride and meets the others at a checkpoint after each
 * stride. It then arbitrates, records and resets its own third of the slots; one worker publishes
 * the next round's sync, and a sync carrying the stop flag ends the loop.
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
 * Runs three actors over arrays of test instances in rounds of strides; the arbiter and counting
 * run only after every actor has passed the last stride's checkpoint.
 */
public final class S1_S2_L3__S2_S1__S3_Test_evbelix extends Runner<IIII_Result> {

    /**
     * Volatile because each round the winning worker swaps in a new instance that the other
     * workers must see on their next read.
     */
    volatile WorkerSync workerSync;

    public S1_S2_L3__S2_S1__S3_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first; if it rethrows an actor's failure, the resource estimate is never
     * reached.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable { {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter); } }

    /**
     * Runs actor1 once on the shared instance s, writing into r; purge afterwards drops every
     * reference the thread holds.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S2_L3__S2_S1__S3_Test t;
        S1_S2_L3__S2_S1__S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_S2_L3__S2_S1__S3_Test t, S1_S2_L3__S2_S1__S3_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * The caller learns of a failure in this call only through throwable(), which it checks
         * after join.
         */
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
     * Same shape as the actor1 check thread, but actor2 takes no result, so only actor1 and the
     * arbiter write into the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S2_L3__S2_S1__S3_Test t;
        S1_S2_L3__S2_S1__S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_S2_L3__S2_S1__S3_Test t, S1_S2_L3__S2_S1__S3_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Check thread for actor3, which, like actor2, takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S2_L3__S2_S1__S3_Test t;
        S1_S2_L3__S2_S1__S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_S2_L3__S2_S1__S3_Test t, S1_S2_L3__S2_S1__S3_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Runs each actor once on one shared instance so API errors surface before the timed run; the
     * first thrown failure, in actor order, is rethrown.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable { {
        // One instance and one result are shared by all three threads, so the actors race on the
        // same fields as in the real run.
        S1_S2_L3__S2_S1__S3_Test s = new S1_S2_L3__S2_S1__S3_Test();
        IIII_Result r = new IIII_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);

        // All three threads start before any join so the actors can overlap; if an earlier join
        // rethrows, the later threads are left unjoined and unpurged.
        a1.start();
        a2.start();
        a3.start();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();

        // The arbiter runs only after all three joins, so it sees every actor's writes.
        s.arbiter(r);

        counter.record(r, 1);
    } }

    /**
     * Runs actor1 over every slot in one pass, with no strides or checkpoints, and returns the
     * difference of two allocation readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but calls actor2 on each slot and passes it no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same again for actor3, over all size slots.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int size) {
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
     * Measures one trial of the given size: arr[0] gathers allocated bytes and arr[1] elapsed
     * nanoseconds, both added to what the caller passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> c;
        public TestResourceEstimator(Counter<IIII_Result> c) {
            this.c = c;
        }

        /**
         * Builds size fresh pairs, runs the three actor threads over them at once, then arbitrates
         * and records every slot on the calling thread.
         */
        @Override
        public void runWith(int size, long[] arr) {
            long startNS = System.nanoTime();
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            // With size 0 the arrays are empty and the actor loops do nothing, so only this
            // thread's elapsed time and allocation are added.
            S1_S2_L3__S2_S1__S3_Test[] ss = new S1_S2_L3__S2_S1__S3_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                S1_S2_L3__S2_S1__S3_Test s = new S1_S2_L3__S2_S1__S3_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // Without checkpoints, one actor thread may be many slots ahead of another, unlike the
            // stride-by-stride real run.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            a1.start();
            a2.start();
            a3.start();

            try {
                a1.join();
                // On interruption the join result is skipped, so that actor's allocations are left
                // out of arr[0].
                arr[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // nothing
            }

            try {
                a2.join();
                arr[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // nothing
            }

            try {
                a3.join();
                arr[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // nothing
            }

            // Runs after the joins, so each slot is arbitrated once its actors have finished with
            // it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // A separate pass after all arbitration, so the elapsed time covers both arbitration
            // and counting.
            for (int i = 0; i < size; i++) {
                c.record(rs[i], 1);
            }

            long endNS = System.nanoTime();
            long endAllocs = AllocProfileSupport.getAllocatedBytes();
            // Adds this thread's own allocations, including both arrays and all instances, on top
            // of the per-actor counts above.
            arr[0] += endAllocs - startAllocs;
            arr[1] += (endNS - startNS);
        }
    }

    /**
     * The estimator records into the counter given to sanityCheck, so outcomes from any runWith
     * call made by config.adjustStrideCount land there too.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable { {
        TestResourceEstimator t = new TestResourceEstimator(counter);
        config.adjustStrideCount(t);
    } }

    /**
     * Sets up the shared state, starts the three workers, sleeps for config.time milliseconds,
     * raises the stop flag and returns without joining.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every instance is allocated up front, so strides never allocate during the run.
        int totalSize = config.strideSize * config.strideCount;
        // Slot i of ss pairs with slot i of rs for the whole run; consume_reinit resets both in
        // place between rounds instead of reallocating them.
        S1_S2_L3__S2_S1__S3_Test[] ss = new S1_S2_L3__S2_S1__S3_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new S1_S2_L3__S2_S1__S3_Test();
            rs[i] = new IIII_Result();
        }
        // The first sync is always built with stopping false, so every worker finishes at least
        // one round with reinit; 3 matches the three workers and the step of 3 in each checkpoint
        // target.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Must be cleared before the actors start, since new round syncs copy this flag.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binds the thread that runs internalRun; each worker binds itself separately when
                // localAffinity is set.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // test run would continue w/o affinity, not an error
            }
        }
        ArrayList<CounterThread<IIII_Result>> actors = new ArrayList<>(3);
        actors.add(new EvbelixThread_actor1(ss, rs, null));
        actors.add(new EvbelixThread_actor2(ss, rs, null));
        actors.add(new EvbelixThread_actor3(ss, rs, null));
        // Threads are returned still running; each one's counter is its result once it stops.
        for (CounterThread<IIII_Result> t : actors) t.start();
        // With time 0 or less there is no sleep and stopping is raised at once, yet workers still
        // run at least two rounds, since the stop can only arrive through a sync built after the
        // first round.
        if (config.time > 0) {
            try {
                // An interrupt only cuts the wait short; the stop flag is raised either way.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only when a round ends and a new sync is built from it, so a round in
        // progress always finishes.
        control.stopping = true;

        return actors;
    }

    /**
     * Arbitrates and records worker ac's share of the last round's slots without resetting them;
     * ac must be 0, 1 or 2, since 3 would start the range at totalSize and index past the arrays
     * for any totalSize of 3 or more.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                S1_S2_L3__S2_S1__S3_Test[] ss,
                IIII_Result[] rs,
                S1_S2_L3__S2_S1__S3_Test holder,  // holder is not always needed
                int totalSize,
                int ac) {
        // Each actor consumes a third of the slots. For totalSize 10: actor 0 takes 0..3, actor 1
        // takes 3..6, actor 2 takes 6..10; the ranges join with no gap or overlap.
        int perActorOffset  = totalSize * ac / 3;
        // perActorSize is the exclusive end index of the range, not its length; when totalSize is
        // below 3 some ranges are empty, e.g. for totalSize 2 worker 0 gets 0..0.
        int perActorSize    = totalSize * (ac + 1) / 3;

        // Because the three ranges tile 0 to totalSize, each slot is arbitrated and counted by
        // exactly one worker.
        for (int c = perActorOffset; c < perActorSize; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Like the final consume, but also zeroes state and results so the next round starts from
     * defaults.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                S1_S2_L3__S2_S1__S3_Test[] ss,
                IIII_Result[] rs,
                S1_S2_L3__S2_S1__S3_Test holder,  // holder is not always needed
                int totalSize,
                int ac) {
        // Same split as the final consume, so each slot is reset by exactly one worker per round
        // and workers never touch each other's slots.
        int perActorOffset  = totalSize * ac / 3;
        int perActorSize    = totalSize * (ac + 1) / 3;

        for (int c = perActorOffset; c < perActorSize; c++) {
            IIII_Result r = rs[c];
            S1_S2_L3__S2_S1__S3_Test s = ss[c];
            // Must arbitrate before zeroing x1 to x3, or the arbiter would read the reset values.
            s.arbiter(r);
            // Zeroing puts the instance back to a new instance's defaults, so the next round's
            // actors start from the same state as in the first round.
            s.x1 = 0;
s.x2 = 0;
s.x3 = 0;
            // Recording must come before the result fields are zeroed.
            counter.record(r, 1);

            // Result fields go back to their defaults so no value from this round survives into
            // the slot's next outcome.
            r.r1 = 0;
r.r2 = 0;
r.r3 = 0;
r.r4 = 0;

        }
    }
/**
 * Worker for actor1, an inner class that reads config, control and workerSync through the
 * enclosing runner; it runs rounds over all strides until it meets a stopping sync, then returns
 * the outcomes it recorded for the first third of the slots.
 */
public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_S2_L3__S2_S1__S3_Test holder;

        public EvbelixThread_actor1(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2_S1__S3_Test holder) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.holder = holder;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Must equal the totalSize that internalRun used to size ss and rs, or the last
            // strides would index past the arrays.
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Each worker owns its counter, so no two workers record into the same one during the
            // run.
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Index 0 to 2 of the affinity map pairs with actor 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every stride in the round waits on the same sync, even
                // after another worker replaces the field.
                WorkerSync sync = workerSync;
                // Reset every round because each target is counted against this round's sync, not
                // the previous one.
                int syncMax = 0;

                outer:
                for (int stride = 0; stride < totalSize; stride += strideSize) {
                    int strideStart    = stride;
                    int strideEnd      = stride + strideSize;
// Each of the three actors arrives once per stride, so the checkpoint target rises by 3: after
// stride k, 3*(k+1).
syncMax += 3;

                    evbelix_stride_actor1(strideStart, strideEnd);
                    // Waiting here keeps this worker from starting the next stride before the
                    // others have arrived at this target.
                    sync.awaitCheckpoint(syncMax);
                }

                // A sync built while stopping was set ends the loop here; the last round is
                // consumed but not reset.
                if (sync.stopping) {
                    // ac 0 selects the first third of the slots, the same range this worker resets
                    // in other rounds.
                    evbelix_ni_consume_final(counter, ss, rs, holder, totalSize, 0);
                    break;
                } else {
                    // Slots are reset in place, so the next round reuses the same arrays without
                    // reallocating.
                    evbelix_consume_reinit(counter, ss, rs, holder, totalSize, 0);
                    // Only one worker wins the right to publish the next sync; postUpdate is
                    // called by all three either way.
                    if (sync.tryStartUpdate()) {
                        // control.stopping is sampled once here; a stop raised after this read
                        // takes effect only through the sync built at the end of the next round.
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor1 on slots start to end-1, each with its own result object from rs.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1_S2_L3__S2_S1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1_S2_L3__S2_S1__S3_Test s = ss[i];
                IIII_Result r = rs[i];
                int evbelix_label = r.evbelix_trap;
{
    s.actor1(r);
}
            }
        }

        @Override
        public void purge() {
            // Drops array references so the instances can be collected after the run.
            ss = null;
            rs = null;
            holder = null;
        }
    }

/**
 * Worker for actor2: same round and checkpoint protocol as the actor1 worker, but bound to
 * affinity entry 1, owning the middle third of the slots, and calling actor2, which takes no
 * result.
 */
public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_S2_L3__S2_S1__S3_Test holder;

        public EvbelixThread_actor2(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2_S1__S3_Test holder) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.holder = holder;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int syncMax = 0;

                outer:
                for (int stride = 0; stride < totalSize; stride += strideSize) {
                    int strideStart    = stride;
                    int strideEnd      = stride + strideSize;
syncMax += 3;

                    evbelix_stride_actor2(strideStart, strideEnd);
                    sync.awaitCheckpoint(syncMax);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, holder, totalSize, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, holder, totalSize, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor2 on slots start to end-1; unlike actor1's stride, it passes no result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1_S2_L3__S2_S1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1_S2_L3__S2_S1__S3_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            holder = null;
        }
    }

/**
 * Worker for actor3 with the same protocol, bound to affinity entry 2 and owning the last third of
 * the slots, which is the largest when totalSize is not a multiple of 3, e.g. 4 of 10.
 */
public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_S2_L3__S2_S1__S3_Test holder;

        public EvbelixThread_actor3(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2_S1__S3_Test holder) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.holder = holder;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int syncMax = 0;

                outer:
                for (int stride = 0; stride < totalSize; stride += strideSize) {
                    int strideStart    = stride;
                    int strideEnd      = stride + strideSize;
syncMax += 3;

                    evbelix_stride_actor3(strideStart, strideEnd);
                    // All three workers wait on the same target per stride, since each starts at 0
                    // and adds 3 per stride.
                    sync.awaitCheckpoint(syncMax);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, holder, totalSize, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, holder, totalSize, 2);
                    if (sync.tryStartUpdate()) {
                        // Whichever worker wins publishes the sync; the other two keep the sync
                        // they read at the start of the round until their next loop reads the
                        // field.
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1_S2_L3__S2_S1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1_S2_L3__S2_S1__S3_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            holder = null;
        }
    }


}
