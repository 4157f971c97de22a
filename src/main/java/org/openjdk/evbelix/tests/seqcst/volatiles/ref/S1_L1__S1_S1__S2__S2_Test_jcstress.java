/*
 * Runs a four-actor concurrency test over a pool of S1_L1__S1_S1__S2__S2_Test states and tallies
 * the LLL_Result outcomes. sanityCheck first runs each actor once on a single state and rethrows
 * any failure. It then hands a TestResourceEstimator to the config so the stride count can be
 * tuned from measured time and allocation. internalRun allocates strideCount*strideSize states,
 * starts four workers that walk the pool stride by stride while sharing the volatile workerSync,
 * sleeps for config.time milliseconds and then raises control.stopping. After each round every
 * worker arbitrates and records its own quarter of the states, and clears them for reuse unless
 * that round was the last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Runner for the four-actor test whose per-state outcome is the LLL_Result filled by arbiter once
 * all four actors have run on that state.
 */
public final class S1_L1__S1_S1__S2__S2_Test_jcstress extends Runner<LLL_Result> {
    public S1_L1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API run comes before the resource probe, so an actor that throws fails the
     * test before any sizing work is done.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; actor1 is the only actor that takes the result as an
     * argument, the other three take none.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S1_S1__S2__S2_Test t;
        S1_L1__S1_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_S1__S2__S2_Test t, S1_L1__S1_S1__S2__S2_Test s, LLL_Result r) {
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
         * Drops the references so the finished thread object no longer keeps the state and result
         * reachable.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S1_S1__S2__S2_Test t;
        S1_L1__S1_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_S1__S2__S2_Test t, S1_L1__S1_S1__S2__S2_Test s, LLL_Result r) {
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
        S1_L1__S1_S1__S2__S2_Test t;
        S1_L1__S1_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_S1__S2__S2_Test t, S1_L1__S1_S1__S2__S2_Test s, LLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S1_S1__S2__S2_Test t;
        S1_L1__S1_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_S1__S2__S2_Test t, S1_L1__S1_S1__S2__S2_Test s, LLL_Result r) {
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
     * Starts all four actors on one shared state and joins them in order, rethrowing a stored
     * throwable as soon as one is found. arbiter and record therefore run only when every actor
     * finished without error, and the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        /* static actor threads */
        S1_L1__S1_S1__S2__S2_Test s = new S1_L1__S1_S1__S2__S2_Test();
        LLL_Result r = new LLL_Result();

        // The first constructor argument is null for every API-check thread; internalRun only uses
        // s and r.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Each join comes before its throwable check so the check sees the thread's final outcome;
        // a failure in t1 is thrown before t2 to t4 are joined or purged.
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

        // arbiter runs only after all four joins, so it sees s after every actor has finished with
        // it.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures actor1 over a whole array of states: it returns the change in
     * AllocProfileSupport.getAllocatedBytes across the loop, which runWith adds into res[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a = AllocProfileSupport.getAllocatedBytes();
            return (a - b);
        }

        /**
         * ss and rs must each hold at least size entries; rs is needed here because actor1 writes
         * into its result.
         */
        private void evbelix_check_actor1(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * size is left as is; only the array references are dropped.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 probe but for actor2, which takes no result, so rs is only
     * carried to be released in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a = AllocProfileSupport.getAllocatedBytes();
            return (a - b);
        }

        private void evbelix_check_actor2(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
        S1_L1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long a = AllocProfileSupport.getAllocatedBytes();
            return (a - b);
        }

        private void evbelix_check_actor3(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long a = AllocProfileSupport.getAllocatedBytes();
            return (a - b);
        }

        private void evbelix_check_actor4(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
     * Sizing probe: runWith builds size fresh states, runs all four actors over them on separate
     * threads, then arbitrates and records every outcome. It adds elapsed nanoseconds to res[1]
     * and allocated bytes to res[0]. res is only added to, never reset, so repeated calls
     * accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Time and allocation are sampled before the arrays are built, so the setup of size
            // states and results counts toward the totals.
            long t1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();

            S1_L1__S1_S1__S2__S2_Test[] ssl = new S1_L1__S1_S1__S2__S2_Test[size];
            LLL_Result[] rsl = new LLL_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L1__S1_S1__S2__S2_Test s = new S1_L1__S1_S1__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                rsl[c] = r;
                ssl[c] = s;
            }

            // All four probes share the same arrays, so every index is touched by each actor, as
            // in the real run, but with no stride checkpoints between them.
            LongThread t1a = new EvbelixThread_ResourceCheck_actor1(ssl, rsl, size);
            LongThread t1b = new EvbelixThread_ResourceCheck_actor2(ssl, rsl, size);
            LongThread t1c = new EvbelixThread_ResourceCheck_actor3(ssl, rsl, size);
            LongThread t1d = new EvbelixThread_ResourceCheck_actor4(ssl, rsl, size);
            t1a.start();
            t1b.start();
            t1c.start();
            t1d.start();
            // Each probe's own allocation delta is added to res[0] after its join; if the join is
            // interrupted, that thread's result is not added and it is not purged.
            try { t1a.join(); res[0] += t1a.result(); t1a.purge(); } catch (InterruptedException e) { /* do nothing */ }
            try { t1b.join(); res[0] += t1b.result(); t1b.purge(); } catch (InterruptedException e) { /* do nothing */ }
            try { t1c.join(); res[0] += t1c.result(); t1c.purge(); } catch (InterruptedException e) { /* do nothing */ }
            try { t1d.join(); res[0] += t1d.result(); t1d.purge(); } catch (InterruptedException e) { /* do nothing */ }

            // Arbitration starts only after all four joins have returned, so every state has been
            // through all actors.
            for (int c = 0; c < size; c++) {
                ssl[c].arbiter(rsl[c]);
            }
            // Every outcome goes into the counter passed to the estimator, the same one the API
            // check records into.
            for (int c = 0; c < size; c++) {
                counter.record(rsl[c], 1);
            }

            long t2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            // res[0] thus gets both the per-probe deltas added above and this delta for the whole
            // call. res[1] gets wall-clock nanoseconds from before allocation to after recording;
            // for example, a call taking 2,000,000 ns adds 2,000,000 to res[1].
            res[0] += (b2 - b1);
            res[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(final Counter<LLL_Result> counter) throws Throwable {
        // The estimator is bound to the same counter as the API check, so outcomes from the sizing
        // runs are recorded there too.
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Current round's synchronizer. It is volatile because one worker replaces it at the end of a
     * round and the others must read the new instance at the start of the next. Workers copy it
     * into a local so that a replacement made mid-round does not change the object they wait on.
     */
    volatile WorkerSync workerSync;

    /**
     * Sets up the shared states, starts the workers and raises control.stopping before returning
     * them. The workers end after the first round whose WorkerSync was built with that flag set.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        /* allocate states */
        final int length = config.strideCount * config.strideSize;
        // One state and one result per slot; for example strideCount 3 and strideSize 10 give 30
        // slots, which each worker walks in strides starting at 0, 10 and 20.
        final S1_L1__S1_S1__S2__S2_Test[] ss = new S1_L1__S1_S1__S2__S2_Test[length];
        final LLL_Result[] rs = new LLL_Result[length];
        for (int c = 0; c < length; c++) {
            S1_L1__S1_S1__S2__S2_Test s = new S1_L1__S1_S1__S2__S2_Test();
            LLL_Result r = new LLL_Result();
            rs[c] = r;
            ss[c] = s;
        }

        /* init synchronization */
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start; each replacement WorkerSync copies this flag, and that
        // copy is how the stop request reaches the workers.
        control.stopping = false;

        /* initialize affinity */
        if (config.localAffinity) {
            // A failed bind is tolerated; the run goes on unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // No luck -- no binding.
            }
        }

        /* construct runner threads */
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        // The third argument is null for every worker; they work only on the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }

        // The workload lasts config.time milliseconds; with a value of 0 or less the stop flag is
        // raised right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // The initial workerSync was built with stopping false, so every worker completes at least
        // two rounds. The first clears state, and the last is the one whose sync carries the stop.
        control.stopping = true;
        return threads;
    }

    /**
     * Final tally for worker c: arbitrates and records its quarter of the slots without clearing
     * them, since no round follows. The bounds are before = c*length/4 and after = (c+1)*length/4.
     * With length 30 the quarters are 0..6, 7..14, 15..21 and 22..29, so the four calls cover each
     * slot exactly once even when length is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1_L1__S1_S1__S2__S2_Test s, int length, int c) {
        // The products are computed in int, so (c+1)*length has to fit in an int for these bounds
        // to hold.
        int before = (c + 0) * length / 4;
        int after  = (c + 1) * length / 4;
        for (int i = before; i < after; i++) {
            LLL_Result r = rs[i];
            ss[i].arbiter(r);

            counter.record(r, 1);
        }
    }

    /**
     * Between-round tally for worker c: for each slot in its quarter it arbitrates, records the
     * outcome, and then sets x1, x2 and r1 to r3 to null. Every state therefore starts the next
     * round from the same null values.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1_L1__S1_S1__S2__S2_Test s, int length, int c) {
        // This uses the same quarter split as evbelix_ni_consume_final, so worker c only ever
        // arbitrates, records and clears its own slice of states.
        int before = (c + 0) * length / 4;
        int after  = (c + 1) * length / 4;
        for (int i = before; i < after; i++) {
            LLL_Result r = rs[i];
            S1_L1__S1_S1__S2__S2_Test t = ss[i];
            // Called while x1 and x2 still hold what the actors left in this round.
            t.arbiter(r);

            /* clean up states for reuse */
            t.x1 = null;
            t.x2 = null;

            counter.record(r, 1);

            // The result fields are reset only after record has been handed r, so the recorded
            // outcome carries this round's values.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;

        }
    }

    /**
     * Worker 1 of 4: runs actor1 over every slot stride by stride, waiting on the shared
     * WorkerSync after each stride, then tallies quarter 0 of the slots.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1_L1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1_L1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor1(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1_L1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until a round's WorkerSync carries stopping; the Counter it
         * returns holds only this worker's quarter of the outcomes.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            final int length = config.strideCount * config.strideSize;
            final int stride = config.strideSize;
            int e = 0;
            Counter<LLL_Result> counter = new Counter<>();

            /* bind */
            if (config.localAffinity) {
                 // Binds to entry 0 of localAffinityMap; workers 2 to 4 use entries 1 to 3.
                 AffinitySupport.bind(config.localAffinityMap[0]);
            }

            /* the workload piece */
            while (true) {
                // Taken once per round; all waits and the stop check below use this instance even
                // if another worker installs a new one meanwhile.
                WorkerSync s = workerSync;

                e = 0;
                for (int i = 0; i < length; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // The checkpoint value grows by 4, the number of workers, per stride. With
                    // three strides it is 4, then 8, then 12, and it restarts from 0 with each
                    // round's fresh WorkerSync.
                    e += 4;
                    s.awaitCheckpoint(e);
                }

                // All four workers read the same WorkerSync instance, so they agree on whether
                // this is the final round and leave the loop in the same round.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, length, 0);
                    break;
                }
                // Only quarter 0 is cleared here; the other three workers clear theirs, so between
                // them every slot is reset before the next round.
                evbelix_consume_reinit(counter, ss, rs, null, length, 0);

                // Reinit state
                if (s.tryStartUpdate()) {
                    // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying
                    // control.stopping at that moment; once that copy is true, the next round ends
                    // the loop.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old instance, whether or not it won the
                // update.
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on slots from start up to s2, exclusive, passing each slot's own result.
         */
        private void evbelix_stride_actor1(int start, int s2) {
            final S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int i = start; i < s2; i++) {
                S1_L1__S1_S1__S2__S2_Test s = ss[i];
                LLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker 2: same round structure as worker 1 but runs actor2, binds to localAffinityMap[1] and
     * tallies quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1_L1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1_L1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor2(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1_L1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same loop as worker 1, with c = 1 in both consume calls.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int length = config.strideCount * config.strideSize;
            final int stride = config.strideSize;
            int e = 0;
            Counter<LLL_Result> counter = new Counter<>();

            /* bind */
            if (config.localAffinity) {
                 AffinitySupport.bind(config.localAffinityMap[1]);
            }

            /* the workload piece */
            while (true) {
                WorkerSync s = workerSync;

                e = 0;
                for (int i = 0; i < length; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    e += 4;
                    s.awaitCheckpoint(e);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, length, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, length, 1);

                // Reinit state
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 takes no result; rs is only copied into a local.
         */
        private void evbelix_stride_actor2(int start, int s2) {
            final S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int i = start; i < s2; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker 3: same round structure as worker 1 but runs actor3, binds to localAffinityMap[2] and
     * tallies quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1_L1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1_L1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor3(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1_L1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same loop as worker 1, with c = 2 in both consume calls.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int length = config.strideCount * config.strideSize;
            final int stride = config.strideSize;
            int e = 0;
            Counter<LLL_Result> counter = new Counter<>();

            /* bind */
            if (config.localAffinity) {
                 AffinitySupport.bind(config.localAffinityMap[2]);
            }

            /* the workload piece */
            while (true) {
                WorkerSync s = workerSync;

                e = 0;
                for (int i = 0; i < length; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    e += 4;
                    s.awaitCheckpoint(e);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, length, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, length, 2);

                // Reinit state
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int s2) {
            final S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int i = start; i < s2; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker 4: runs actor4, binds to localAffinityMap[3] and tallies quarter 3. That quarter's
     * upper bound is length itself, so it also takes the slots left over by rounding the quarter
     * bounds.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1_L1__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1_L1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor4(S1_L1__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1_L1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same loop as worker 1, with c = 3 in both consume calls.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            final int length = config.strideCount * config.strideSize;
            final int stride = config.strideSize;
            int e = 0;
            Counter<LLL_Result> counter = new Counter<>();

            /* bind */
            if (config.localAffinity) {
                 AffinitySupport.bind(config.localAffinityMap[3]);
            }

            /* the workload piece */
            while (true) {
                WorkerSync s = workerSync;

                e = 0;
                for (int i = 0; i < length; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    e += 4;
                    s.awaitCheckpoint(e);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, length, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, length, 3);

                // Reinit state
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor4 on slots from start up to s2, exclusive; like actors 2 and 3 it does not
         * touch the results.
         */
        private void evbelix_stride_actor4(int start, int s2) {
            final S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int i = start; i < s2; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

}
