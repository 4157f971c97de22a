/*
 * Drives a three-actor test by giving every actor its own thread that walks a shared array of
 * fresh states and results in strides, meeting the others at a WorkerSync checkpoint after each
 * stride. After a full pass each thread runs the arbiter on its own third and records the outcome
 * into a per-thread Counter. Until stopping is seen, it then zeroes that third for the next round.
 * sanityCheck first runs each actor once on a single state and then sizes the run through a
 * resource estimator. internalRun starts the workers, sleeps for the configured time and sets
 * control.stopping.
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
 * Runs three actors against arrays of fresh test states in rounds, recording each state's arbiter
 * result into a per-actor counter.
 */
public final class L1_L1_S1__S1__S1_Test_evbelix extends Runner<III_Result> {

    /**
     * Volatile because the actor that wins tryStartUpdate replaces it each round and the other two
     * actors must read the new instance at the top of their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * config and control, used throughout, are not declared here and come from Runner, which this
     * constructor hands the config to.
     */
    public L1_L1_S1__S1__S1_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from an actor leaves sanityCheck before the
     * estimator runs; both steps record into the same counter.
     */
    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);

        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Each API-check thread makes one actor call on the shared state; the t field is never read,
     * and the caller passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L1_S1__S1__S1_Test t;
        L1_L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_S1__S1__S1_Test t, L1_L1_S1__S1__S1_Test s, III_Result r) {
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
         * Drops the references once the thread has been joined, so the thread object no longer
         * keeps the state and result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same shape as the actor1 check thread, but it calls actor2, which takes no result, so r is
     * held only to be cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1_S1__S1__S1_Test t;
        L1_L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_S1__S1__S1_Test t, L1_L1_S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Calls actor3 on the same shared state; like actor2, it ignores r.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L1_S1__S1__S1_Test t;
        L1_L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_S1__S1__S1_Test t, L1_L1_S1__S1__S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Runs each actor once on a single shared state so that an exception from an actor method is
     * thrown here before any timed run starts.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> result) throws Throwable {
        L1_L1_S1__S1__S1_Test t = new L1_L1_S1__S1__S1_Test();

        III_Result r = new III_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);


        // All three start before any join, so the actor calls can overlap.
        a1.start();
        a2.start();
        a3.start();
        // Joins in actor order and rethrows the first failure found, so a failure in actor1 leaves
        // actor2 and actor3 unjoined.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();
        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();


        // The arbiter runs only after all three joins, so it sees every actor's writes.
        t.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over every state in the array in one unbroken loop, with no strides or
     * checkpoints, while the other two check threads loop over the same array at the same time.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        /**
         * ss and rs are parallel arrays; size gives how many leading entries the loop visits.
         */
        L1_L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The return value is the bytes allocated across the loop. The estimator adds it to
            // the allocation slot, not the time slot.
            long e1 = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long e2 = AllocProfileSupport.getAllocatedBytes();
            return (e2 - e1);
        }

        private void evbelix_check_actor1(L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }

        }

        /**
         * Clears the arrays but keeps size; the estimator calls this only after a join that was
         * not interrupted.
         */
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 check thread except that it calls actor2, which takes no result, so rs is
     * carried but never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Measured the same way as the actor1 check thread, around the loop only.
         */
        @Override
        public long internalRun() {
            long e1 = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long e2 = AllocProfileSupport.getAllocatedBytes();
            return (e2 - e1);
        }

        private void evbelix_check_actor2(L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }

        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Loops actor3 over the whole array, mirroring the actor2 check thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long e1 = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            long e2 = AllocProfileSupport.getAllocatedBytes();
            return (e2 - e1);
        }

        private void evbelix_check_actor3(L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }

        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Lets the config time a trial run of a given size. Each runWith builds fresh states, runs all
     * three actors over them, applies every arbiter and records the outcomes, so trial runs add to
     * the sanity result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * The counter every runWith records into; it is the same one sanityCheck received.
         */
        final Counter<III_Result> result;

        public TestResourceEstimator(Counter<III_Result> result) {
            this.result = result;
        }

        /**
         * duration[0] gathers allocated bytes, both from the three actor loops and from this
         * thread, and duration[1] gathers elapsed nanoseconds.
         */
        public void runWith(int size, long duration[]) {
            // Both clocks start before the arrays are built, so setup cost is counted in the time
            // and in the bytes.
            long t1 = System.nanoTime();
            long e1 = AllocProfileSupport.getAllocatedBytes();

            // All states and results are allocated before any actor thread starts, so the actor
            // loops allocate only what the actor methods do.
            L1_L1_S1__S1__S1_Test[] ss = new L1_L1_S1__S1__S1_Test[size];
            III_Result[] rs = new III_Result[size];
            // Index c pairs ss[c] with rs[c]; the actors and the arbiter always use the same index
            // for both.
            for (int c = 0; c < size; c++) {
                L1_L1_S1__S1__S1_Test t = new L1_L1_S1__S1__S1_Test();
                III_Result r = new III_Result();

                ss[c] = t;
                rs[c] = r;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            a1.start();
            a2.start();
            a3.start();
            // Each join is tried separately, so an interrupted join of one actor does not stop the
            // joins and purges of the others.
            try {
                a1.join();
                duration[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a2.join();
                duration[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a3.join();
                duration[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Arbiters run only after every actor has been joined. A join that is interrupted
            // skips that actor's purge and its byte count.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                result.record(rs[c], 1);
            }

            // Measured after recording, so the arbiter pass and the Counter updates are inside
            // both totals.
            long t2 = System.nanoTime();
            long e2 = AllocProfileSupport.getAllocatedBytes();
            duration[0] += (e2 - e1); // allocation
            duration[1] += (t2 - t1); // time
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> result) throws Throwable {
        // The config sizes its stride count by running the estimator.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Each actor walks all size states. For example, strideSize 64 with strideCount 10 gives
        // 640 states.
        final int size = config.strideSize * config.strideCount;
        // Built once and reused every round: evbelix_consume_reinit zeroes each state's x1 and the
        // result's fields instead of allocating new objects.
        final L1_L1_S1__S1__S1_Test[] ss = new L1_L1_S1__S1__S1_Test[size];
        final III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L1_S1__S1__S1_Test();
            rs[c] = new III_Result();
        }

        // Three parties, one per actor. The first round never starts out stopping.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset before the workers start, because each later WorkerSync copies control.stopping
        // when it is created.
        control.stopping = false;

        // tryBind is called on the thread running internalRun, while each worker later binds
        // itself to its own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(3);

        // Every worker gets the same ss and rs arrays, so each state receives all three actors'
        // calls within a round.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // When time is 0 or less, stopping is set at once. Workers still finish the first round
        // and one more round whose sync was created with stopping true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers see this only through the next WorkerSync an actor creates, so at least one
        // further full round runs.
        control.stopping = true;

        // The threads are still running when returned, and the caller is left to collect their
        // counters.
        return threads;
    }

    /**
     * Runs only in a thread's stopping round. It records its slice once more through the arbiter
     * but leaves states and results as they are, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> result, L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1_Test s, int size, int actor_id) {
        // Splits the states into three slices by integer division. With size 10, actor 0 takes
        // 0..2, actor 1 takes 3..5 and actor 2 takes 6..9, so no state is skipped or taken twice.
        int chunk = 3;
        int base = actor_id * size / chunk;
        int limit = (actor_id + 1) * size / chunk;
        for (int c = base; c < limit; c++) {
            III_Result r = rs[c];

            ss[c].arbiter(r);
            result.record(r, 1);
        }
    }

    /**
     * Same slicing as the final pass, but it also zeroes state and result so the next round starts
     * from 0.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> result, L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1_Test s, int size, int actor_id) {
        // With size 2, actor 0 gets base 0 and limit 0, an empty slice, while actors 1 and 2 take
        // one state each.
        int chunk = 3;
        int base = actor_id * size / chunk;
        int limit = (actor_id + 1) * size / chunk;
        for (int c = base; c < limit; c++) {
            III_Result r = rs[c];
            L1_L1_S1__S1__S1_Test t = ss[c];

            t.arbiter(r);

            // Zeroed after the arbiter has read the fields and before the next round's actors
            // write them.
            t.x1 = 0;

            result.record(r, 1);

            // Cleared only after record, so this round's recorded outcome holds this round's
            // values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner class, so it reads the runner's config, control and current workerSync. The s field is
     * only passed through to the consume methods, which do not use it.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        /**
         * ss and rs are the runner's arrays, shared with the other two worker threads.
         */
        L1_L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1_Test s;

        public EvbelixThread_actor1(L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until a round's sync reports stopping, then returns the Counter
         * holding every outcome this thread recorded from its third.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Recomputed from config rather than taken from the arrays; it must match the size
            // internalRun used to build them.
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            // Each worker records into its own Counter, never into another thread's.
            Counter<III_Result> result = new Counter<>();

            // This bind is not wrapped like the runner's tryBind, so an exception here propagates
            // out of internalRun before the first round.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so this round's strides and checkpoints all use one sync
                // even after the winning actor publishes the next one.
                WorkerSync sync = workerSync;
                int checks = 0;
                // checks grows by 3, the party count, per stride. After the third stride it is 9,
                // and awaitCheckpoint receives that value.
                for (int i = 0; i < size; i += strideSize) {
                    // The stride bounds stay inside the arrays because size is strideSize times
                    // strideCount, a whole number of strides.
                    evbelix_stride_actor1(i, (i + strideSize));
                    checks += 3;
                    sync.awaitCheckpoint(checks);
                }

                // Reads stopping from this round's sync and not from control, so all three actors
                // make the same choice for the same round.
                if (sync.stopping) {
                    // Actor id 0 selects the first third, the same slice this worker resets in
                    // earlier rounds.
                    evbelix_ni_consume_final(result, ss, rs, s, size, 0);
                    break;
                }

                // Each actor records and resets only its own third, after its last checkpoint in
                // the round.
                evbelix_consume_reinit(result, ss, rs, s, size, 0);

                // Only the actor that wins publishes the next round's sync. The others go straight
                // to postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every actor, winner or not, calls postUpdate on the old sync before looping back
                // to read workerSync again.
                sync.postUpdate();
            }

            return result;
        }

        /**
         * Runs actor1 on states base up to limit - 1.
         */
        private void evbelix_stride_actor1(int base, int limit) {
            // Copies the array fields into final locals so the loop reads them once instead of
            // going through this on each step.
            final L1_L1_S1__S1__S1_Test[] ts = ss;
            final III_Result[] localRs = rs;
            // Index c selects both the state and its result, keeping each result paired with the
            // state actor1 ran on.
            for (int c = base; c < limit; c++) {
                L1_L1_S1__S1__S1_Test t = ts[c];
                final III_Result r = localRs[c];
                final int trap = r.evbelix_trap;

                t.actor1(r);
            }
        }

        /**
         * Clears only this thread object's references; the arrays themselves stay reachable
         * through the other workers.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Same round loop as the actor1 worker, but it calls actor2, binds to localAffinityMap[1] and
     * consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        L1_L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1_Test s;

        public EvbelixThread_actor2(L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<III_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checks = 0;
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor2(i, (i + strideSize));
                    checks += 3;
                    sync.awaitCheckpoint(checks);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, s, size, 1);
                    break;
                }

                // Slice 1 is the middle third; it is reset here and recorded by consume_final in
                // the last round.
                evbelix_consume_reinit(result, ss, rs, s, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return result;
        }

        /**
         * actor2 takes no result, so only the states array is walked.
         */
        private void evbelix_stride_actor2(int base, int limit) {
            final L1_L1_S1__S1__S1_Test[] ts = ss;
            final III_Result[] localRs = rs;
            for (int c = base; c < limit; c++) {
                L1_L1_S1__S1__S1_Test t = ts[c];

                t.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    /**
     * Third worker: calls actor3, binds to localAffinityMap[2] and consumes slice 2, the one that
     * also takes any remainder of size divided by 3.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        L1_L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        L1_L1_S1__S1__S1_Test s;

        public EvbelixThread_actor3(L1_L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_L1_S1__S1__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<III_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checks = 0;
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor3(i, (i + strideSize));
                    checks += 3;
                    sync.awaitCheckpoint(checks);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, s, size, 2);
                    break;
                }

                // Zeroes the states from 2*size/3 up to size, the ones no other worker resets.
                evbelix_consume_reinit(result, ss, rs, s, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return result;
        }

        /**
         * Like the actor2 stride, it walks only the states from base up to limit - 1.
         */
        private void evbelix_stride_actor3(int base, int limit) {
            final L1_L1_S1__S1__S1_Test[] ts = ss;
            final III_Result[] localRs = rs;
            for (int c = base; c < limit; c++) {
                L1_L1_S1__S1__S1_Test t = ts[c];

                t.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
}
