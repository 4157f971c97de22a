/*
 * Runs a four-actor concurrency test over S1_S1__S1_S2__S2__S2_Test objects (fields x1, x2), with
 * each outcome held in an LL_Result (r1, r2). sanityCheck first runs each actor once on its own
 * thread and arbitrates the outcome, then gives config a resource estimator that times trial runs.
 * internalRun builds size = strideSize * strideCount objects and results shared by four worker
 * threads, starts the workers, sleeps config.time milliseconds and raises control.stopping. Each
 * worker applies its actor stride by stride, meeting the others at WorkerSync checkpoints, then
 * arbitrates and records its quarter, resetting objects between rounds until a round's sync
 * reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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
 * Runner typed on LL_Result, so every Counter here tallies LL_Result outcomes; config and control
 * are inherited from Runner, not declared here.
 */
public final class S1_S1__S1_S2__S2__S2_Test_jcstress extends Runner<LL_Result> {

    public S1_S1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first; if any actor throws, the throwable propagates out and the resource
     * check never starts.
     */
    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread that calls actor1 once on the single shared object; t and r are only held
     * so purge can drop them, and the only caller passes t as null.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, LL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, LL_Result r) {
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

    /**
     * Same as the actor1 API-check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, LL_Result r) {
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
     * Same as the actor1 API-check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, LL_Result r) {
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
     * All four threads act on one object and one result, so one arbiter call and one recorded
     * sample finish the check. Joins run in order t1 to t4, and the first throwable found is
     * rethrown at once, so the threads after it are then neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        S1_S1__S1_S2__S2__S2_Test s = new S1_S1__S1_S2__S2__S2_Test();
        LL_Result r = new LL_Result();
        final VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        final VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        final VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        final VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join(); if (t1.throwable() != null) { throw t1.throwable(); } t1.purge();
        t2.join(); if (t2.throwable() != null) { throw t2.throwable(); } t2.purge();
        t3.join(); if (t3.throwable() != null) { throw t3.throwable(); } t3.purge();
        t4.join(); if (t4.throwable() != null) { throw t4.throwable(); } t4.purge();
        // arbiter runs only after all four joins, so by Java's join rule it sees every actor's
        // writes.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check thread that applies actor1 to each of the first size objects and returns the
     * bytes reported allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S1__S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The before and after readings wrap only the loop, so building the thread and the
            // arrays is not part of this figure.
            long us = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long heapAllocated = AllocProfileSupport.getAllocatedBytes() - us;
            return heapAllocated;
        }

        private void evbelix_check_actor1(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            S1_S1__S1_S2__S2__S2_Test s;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S1__S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long us = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long heapAllocated = AllocProfileSupport.getAllocatedBytes() - us;
            return heapAllocated;
        }

        private void evbelix_check_actor2(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            S1_S1__S1_S2__S2__S2_Test s;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S1__S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long us = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long heapAllocated = AllocProfileSupport.getAllocatedBytes() - us;
            return heapAllocated;
        }

        private void evbelix_check_actor3(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            S1_S1__S1_S2__S2__S2_Test s;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_S1__S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long us = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long heapAllocated = AllocProfileSupport.getAllocatedBytes() - us;
            return heapAllocated;
        }

        private void evbelix_check_actor4(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            S1_S1__S1_S2__S2__S2_Test s;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * One trial of a given size for config.adjustStrideCount: results[0] gains allocated bytes and
     * results[1] elapsed nanoseconds, both added to what the array already holds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Baselines are read before the arrays are built, so setup, the actor runs,
            // arbitration and recording all count toward the totals.
            long nanos = System.nanoTime();
            long us = AllocProfileSupport.getAllocatedBytes();
            // A fresh object and result per index, so each of the four threads touches every index
            // once.
            S1_S1__S1_S2__S2__S2_Test[] ss = new S1_S1__S1_S2__S2__S2_Test[size];
            LL_Result[] rs = new LL_Result[size];
            for (int c = 0; c < size; c++) {
                S1_S1__S1_S2__S2__S2_Test s = new S1_S1__S1_S2__S2__S2_Test();
                LL_Result r = new LL_Result();
                rs[c] = r;
                ss[c] = s;
            }
            final LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            final LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            final LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            final LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's allocation figure and its purge but does not
            // stop the trial.
            try { t1.join(); results[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { }
            try { t2.join(); results[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { }
            try { t3.join(); results[0] += t3.result(); t3.purge(); } catch (InterruptedException e) { }
            try { t4.join(); results[0] += t4.result(); t4.purge(); } catch (InterruptedException e) { }
            // Arbitration happens only after the join attempts, one arbiter call per object with
            // its matching result.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // All size outcomes go into the same counter as the API check, so estimation trials
            // add samples too.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long nanosAfter = System.nanoTime();
            long usAfter = AllocProfileSupport.getAllocatedBytes();
            // results[0] thus receives the four per-thread figures plus this overall delta.
            results[0] += (usAfter - us);
            results[1] += (nanosAfter - nanos);
        }
    }

    /**
     * The estimator records into the counter passed here, the same one the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * The current round's sync; volatile because the worker that wins tryStartUpdate replaces it
     * while the others reread it at the top of their loops.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Example: strideSize 50 and strideCount 4 give 200 objects, which each worker walks in
        // four strides of 50.
        int size = config.strideSize * config.strideCount;

        S1_S1__S1_S2__S2__S2_Test[] ss = new S1_S1__S1_S2__S2__S2_Test[size];
        LL_Result[] rs = new LL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_S1__S1_S2__S2__S2_Test();
            rs[c] = new LL_Result();
        }

        // The first sync gets false as its stopping argument; later ones, built by workers, take
        // control.stopping instead.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, so syncs they build carry false until the timer below
        // sets it.
        control.stopping = false;

        // Any binding failure is swallowed and the run proceeds unbound.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { }
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(4);
        // All four workers share the same two arrays; sample is passed null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LL_Result> t : threads) {
            t.start();
        }

        // With config.time zero or less, stopping is raised at once; the workers still finish the
        // first round, because its sync was built with false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Only syncs built after this point carry the stop, so workers halt at the end of a later
        // round, never in the middle of one.
        control.stopping = true;

        // The threads are returned still running; each ends once it sees a round's sync reporting
        // stopping.
        return threads;
    }

    /**
     * Arbitrates and records one actor's quarter with no reset, for the last round. Example with
     * size 10: actor 0 gets 0..1, actor 1 gets 2..4, actor 2 gets 5..6, actor 3 gets 7..9; each
     * limit equals the next chunk and actor 3's limit is size, so the ranges cover every index
     * once.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S2__S2__S2_Test sample, int size, int actorIndex) {
        {
            int chunk = actorIndex * size / 4;
            int limit = (actorIndex + 1) * size / 4;
            S1_S1__S1_S2__S2__S2_Test s;
            LL_Result r;
            for (int i = chunk; i < limit; i++) {
                r = rs[i];
                s = ss[i];
                s.arbiter(r);
                counter.record(r, 1);
            }
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but also nulls x1, x2, r1 and r2 so the next
     * round starts every object and result from null.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S2__S2__S2_Test sample, int size, int actorIndex) {
        {
            int chunk = actorIndex * size / 4;
            int limit = (actorIndex + 1) * size / 4;
            S1_S1__S1_S2__S2__S2_Test s;
            LL_Result r;
            for (int i = chunk; i < limit; i++) {
                r = rs[i];
                s = ss[i];
                s.arbiter(r);
                // The object's fields are cleared only after arbiter has run on it.
                s.x1 = null;
                s.x2 = null;
                // record is called before r1 and r2 are cleared, so it sees the values arbiter
                // left in r.
                counter.record(r, 1);
                r.r1 = null;
                r.r2 = null;
            }
        }
    }

    /**
     * Timed-run worker for actor1; as an inner class it reads config, control and workerSync of
     * the enclosing runner, and returns the counter for its quarter of the outcomes.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1_S1__S1_S2__S2__S2_Test sample;

        public EvbelixThread_actor1(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S2__S2__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LL_Result> evbelix_iteration_actor1() {
            // Same size as internalRun's arrays; since size is strideCount times stride, the last
            // stride ends exactly at size.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Slot 0 of localAffinityMap; the other workers use slots 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WORKER_LOOP: while (true) {
                // run all strides, meeting the other actors at each checkpoint
                WorkerSync sync = workerSync;
                // v grows by 4, the actor count, per stride: with strideCount 3 the checkpoints
                // awaited are 4, 8 and 12, the same values the other workers pass.
                int v = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // stopping: arbitrate and record this actor's share of the results
                if (sync.stopping) {
                    // actorIndex 0 selects the first quarter; no reset, since the loop ends here.
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, 0);
                    break WORKER_LOOP;
                }

                // record this actor's share and reset the state for the next round
                evbelix_consume_reinit(counter, ss, rs, sample, size, 0);

                // one actor installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    // The new sync captures control.stopping at this moment, so a stop raised now
                    // is acted on at the end of the next round.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Every worker calls postUpdate, whether or not it won the update, before
                // rereading workerSync at the top of the loop.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor1 to objects start through end minus 1, reading the array field into a
         * local first.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            S1_S1__S1_S2__S2__S2_Test s;
            for (int c = start; c < end; c++) {
                s = ss[c];
                s.actor1();
            }
        }

        /**
         * Drops this worker's references to the shared arrays and sample.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same as EvbelixThread_actor1, but runs actor2, binds to localAffinityMap[1] and owns quarter
     * index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1_S1__S1_S2__S2__S2_Test sample;

        public EvbelixThread_actor2(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S2__S2__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WORKER_LOOP: while (true) {
                // run all strides, meeting the other actors at each checkpoint
                WorkerSync sync = workerSync;
                int v = 0;
                // Walks every index, not just its own quarter; the quarter split applies only to
                // arbitration and reset.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // stopping: arbitrate and record this actor's share of the results
                if (sync.stopping) {
                    // Index 1: for size 10 that is indices 2 to 4.
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, 1);
                    break WORKER_LOOP;
                }

                // record this actor's share and reset the state for the next round
                evbelix_consume_reinit(counter, ss, rs, sample, size, 1);

                // one actor installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    // Same replacement rule as in actor1; only the tryStartUpdate winner installs
                    // the sync.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            S1_S1__S1_S2__S2__S2_Test s;
            for (int c = start; c < end; c++) {
                s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same as EvbelixThread_actor1, but runs actor3, binds to localAffinityMap[2] and owns quarter
     * index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1_S1__S1_S2__S2__S2_Test sample;

        public EvbelixThread_actor3(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S2__S2__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WORKER_LOOP: while (true) {
                // run all strides, meeting the other actors at each checkpoint
                WorkerSync sync = workerSync;
                int v = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // stopping: arbitrate and record this actor's share of the results
                if (sync.stopping) {
                    // Index 2: for size 10 that is indices 5 and 6.
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, 2);
                    break WORKER_LOOP;
                }

                // record this actor's share and reset the state for the next round
                evbelix_consume_reinit(counter, ss, rs, sample, size, 2);

                // one actor installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            S1_S1__S1_S2__S2__S2_Test s;
            for (int c = start; c < end; c++) {
                s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same as EvbelixThread_actor1, but runs actor4, binds to localAffinityMap[3] and owns quarter
     * index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1_S1__S1_S2__S2__S2_Test sample;

        public EvbelixThread_actor4(S1_S1__S1_S2__S2__S2_Test[] ss, LL_Result[] rs, S1_S1__S1_S2__S2__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            WORKER_LOOP: while (true) {
                // run all strides, meeting the other actors at each checkpoint
                WorkerSync sync = workerSync;
                int v = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // stopping: arbitrate and record this actor's share of the results
                if (sync.stopping) {
                    // Index 3 ends at size itself, so the last quarter also takes any remainder of
                    // the division.
                    evbelix_ni_consume_final(counter, ss, rs, sample, size, 3);
                    break WORKER_LOOP;
                }

                // record this actor's share and reset the state for the next round
                evbelix_consume_reinit(counter, ss, rs, sample, size, 3);

                // one actor installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor4 to objects start through end minus 1.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            S1_S1__S1_S2__S2__S2_Test s;
            for (int c = start; c < end; c++) {
                s = ss[c];
                s.actor4();
            }
        }

        /**
         * Drops this worker's references to the shared arrays and sample.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }
}
