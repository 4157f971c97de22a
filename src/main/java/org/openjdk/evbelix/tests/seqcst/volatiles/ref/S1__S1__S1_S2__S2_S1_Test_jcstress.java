/*
 * Runs a four-thread concurrency test over instances of S1__S1__S1_S2__S2_S1_Test and tallies each
 * instance's LL_Result outcome in a Counter. sanityCheck first runs the four actors once on one
 * shared instance. It then hands the config a resource estimator that times batches of instances
 * and measures their allocation. internalRun allocates strideSize times strideCount instances with
 * matching results, starts four worker threads, sleeps for config.time milliseconds and then sets
 * control.stopping. Each worker calls its actor across the arrays stride by stride, meeting the
 * others at WorkerSync checkpoints, then arbitrates, records and resets its own quarter, repeating
 * rounds with a shared, periodically replaced workerSync until a round's sync reports stopping.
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
 * The four worker classes at the end are inner classes, so they read this runner's config, control
 * and workerSync directly; the check thread classes are static and receive everything through
 * their constructors.
 */
public final class S1__S1__S1_S2__S2_S1_Test_jcstress extends Runner<LL_Result> {

    /**
     * Read by each worker at the start of every round and replaced between rounds by one of them;
     * volatile makes that replacement visible to the other three workers.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        // The API run goes first; if any actor throws there, the exception leaves this method and
        // the resource estimation never starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared instance s; the actor2 to actor4 check threads below
     * repeat this pattern, differing only in which actor method they call.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Called by the sanity check only after this thread has been joined, dropping the
         * references it still holds.
         */
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor2 counterpart of the single-run check thread above.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor3 counterpart of the single-run check thread.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor4 counterpart of the single-run check thread.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S2__S2_S1_Test t;
        S1__S1__S1_S2__S2_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2__S2_S1_Test t, S1__S1__S1_S2__S2_S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        // One instance and one result are shared by all four actors, so this run exercises the
        // actors racing on a single object once.
        S1__S1__S1_S2__S2_S1_Test s = new S1__S1__S1_S2__S2_S1_Test();
        LL_Result r = new LL_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap. Joins then go in
        // order a1 to a4, and the first throwable found is rethrown at once; for example, if a2
        // and a4 both failed, a2's throwable is the one reported and the method returns before a3
        // and a4 are joined.
        a1.start(); a2.start(); a3.start(); a4.start(); a1.join(); if (a1.throwable() != null) throw a1.throwable(); a1.purge(); a2.join(); if (a2.throwable() != null) throw a2.throwable(); a2.purge(); a3.join(); if (a3.throwable() != null) throw a3.throwable(); a3.purge(); a4.join(); if (a4.throwable() != null) throw a4.throwable(); a4.purge();
        // arbiter runs only after all four joins, and each join gives it a happens-before edge to
        // that actor's writes, so it judges the final state.
        s.arbiter(r);
        // The single outcome is added with weight 1 to the caller's counter, the same counter the
        // estimator records into afterwards.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the growth of
     * AllocProfileSupport.getAllocatedBytes across that loop; the actor2 to actor4 classes repeat
     * this with their own actor.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Example: a reading of 1000 bytes before the loop and 1400 after makes this thread
            // return 400.
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            // Indices 0 to size minus 1 must all hold instances; runWith fills exactly that many
            // before starting the thread.
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Clears the array references once runWith has taken this thread's result.
         */
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor2 counterpart of the resource thread above.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor3 counterpart of the resource thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor4 counterpart of the resource thread.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount, which may call runWith with batch sizes of its choosing;
     * every outcome those runs produce is recorded into the same counter the sanity check uses.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds rather than assigns, so r needs at least two slots and totals accumulate across
         * calls: r[0] gathers allocated bytes and r[1] elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] r) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // Allocation here falls inside the window opened by startBytes, so building the
            // instances and results counts toward r[0].
            S1__S1__S1_S2__S2_S1_Test[] ss = new S1__S1__S1_S2__S2_S1_Test[size];
            LL_Result[] rs = new LL_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_S2__S2_S1_Test s = new S1__S1__S1_S2__S2_S1_Test();
                LL_Result r0 = new LL_Result();
                rs[i] = r0;
                ss[i] = s;
            }
            // Every thread gets the same arrays and size, so all four actors run over every
            // instance and race per index.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // Each join that completes adds that thread's allocation figure to r[0] and purges it;
            // an InterruptedException skips that thread's contribution and moves on to the next
            // join.
            a1.start(); a2.start(); a3.start(); a4.start(); try { a1.join(); r[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {} try { a2.join(); r[0] += a2.result(); a2.purge(); } catch (InterruptedException e) {} try { a3.join(); r[0] += a3.result(); a3.purge(); } catch (InterruptedException e) {} try { a4.join(); r[0] += a4.result(); a4.purge(); } catch (InterruptedException e) {}
            // Arbitration waits until the joins have returned, so each instance is judged after
            // all four actors have touched it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Every batch instance contributes one count, so a batch of size 500 adds 500 outcomes
            // to counter.
            for (int i = 0; i < size; i++) {
                LL_Result r0 = rs[i];
                counter.record(r0, 1);
            }

            // Both readings come after recording, so the window covers setup, the threads,
            // arbitration and recording; a start of 5000 ns and an end of 12000 ns add 7000 to
            // r[1].
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // This whole-window byte difference is added on top of the per-thread figures already
            // summed above.
            r[0] += (endBytes - startBytes);
            r[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        // Stride count adjustment is left to the config, which drives the estimator for the
        // measurements it needs.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Total instance count; for example strideSize 100 and strideCount 40 give 4000 instances
        // and 4000 results, paired by index.
        int res                     = config.strideSize * config.strideCount;
        S1__S1__S1_S2__S2_S1_Test[] ss  = new S1__S1__S1_S2__S2_S1_Test[res];
        LL_Result[] rs                  = new LL_Result[res];
        for (int i = 0; i < res; i++) {
            ss[i] = new S1__S1__S1_S2__S2_S1_Test();
            rs[i] = new LL_Result();
        }
        // Four parties, one per worker; the first argument is false here, while each later
        // replacement takes control.stopping in that position.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, since every replacement WorkerSync is built from this
        // flag.
        control.stopping = false;
        // Binding is tried for the calling thread only; any exception is ignored and the test runs
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // give up
            }
        }

        // All four workers share the ss and rs arrays; each later arbitrates only its own quarter
        // of them.
        ArrayList<CounterThread<LL_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        // With config.time at zero or below there is no sleep and stopping is set right after the
        // starts; an interrupted sleep also sets it early. The list is returned while the workers
        // may still be running their remaining rounds.
        for (CounterThread<LL_Result> t : list) t.start(); if (config.time > 0) try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) {} control.stopping = true;
        return list;
    }

    /**
     * Splits res into four contiguous slices by integer division, so slices never overlap and
     * together cover every index. With res 10: index 0 gets 0 to 2, index 1 gets 2 to 5, index 2
     * gets 5 to 7, index 3 gets 7 to 10. Used on the last round only, so instances are arbitrated
     * and recorded but not reset.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S1_Test s_orig, int res, int index) {
        int strideStart = index * res / 4;
        int strideEnd   = (index + 1) * res / 4;
        for (int i = strideStart; i < strideEnd; i++) {
            LL_Result r0 = rs[i];
            ss[i].arbiter(r0);
            counter.record(r0, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but each instance and its result are reset so they
     * can be reused in the next round. The arbiter must run before x1 and x2 are cleared, and
     * record must come before r1 and r2 are cleared. Otherwise the counted outcome would not be
     * the one this round produced.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S1_Test s_orig, int res, int index) {
        int strideStart = index * res / 4;
        int strideEnd   = (index + 1) * res / 4;
        // Each worker touches only its own slice, so the four calls can run at once without two
        // workers writing the same instance or result.
        for (int i = strideStart; i < strideEnd; i++) {
            LL_Result r0 = rs[i];
            S1__S1__S1_S2__S2_S1_Test s0 = ss[i];
            s0.arbiter(r0);
            s0.x1 = null;
            s0.x2 = null;
            counter.record(r0, 1);
            r0.r1 = null;
            r0.r2 = null;
        }
    }

        /**
         * actor2 to actor4 below follow this same loop, differing only in their actor method,
         * affinity map entry and slice index.
         */
        public class EvbelixThread_actor1 extends CounterThread<LL_Result>  {
            S1__S1__S1_S2__S2_S1_Test[] ss;
            LL_Result[] rs;
            S1__S1__S1_S2__S2_S1_Test test;

            public EvbelixThread_actor1(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S1_Test test) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            @Override
            public Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            private Counter<LL_Result> evbelix_iteration_actor1() {
                // Despite its name this is an instance count, e.g. 100 times 40 gives 4000, and
                // the stride loop steps through it 100 at a time.
                final int totalStrides = config.strideSize * config.strideCount;
                final int strideSize   = config.strideSize;
                final Counter<LL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    // Worker 0 pins to the first entry of localAffinityMap; the other workers use
                    // entries 1 to 3.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }
                while (true) {
                    // Read once per round, so every checkpoint and the stopping test of this round
                    // use the same sync even if another worker publishes a new one meanwhile.
                    WorkerSync workerSync = S1__S1__S1_S2__S2_S1_Test_jcstress.this.workerSync;
                    int check = 0;
                    // check rises by 4, the number of workers, after each stride; with 40 strides
                    // this worker passes checkpoints 4, 8 and so on up to 160 on one sync.
                    for (int r = 0; r < totalStrides; r += strideSize) {
                        evbelix_stride_actor1(r, r + strideSize);
                        check += 4;
                        workerSync.awaitCheckpoint(check);
                    }
                    // The stop decision comes from this round's sync, not from control.stopping
                    // directly, so a flag raised mid-round only takes effect through a later
                    // replacement sync.
                    if (workerSync.stopping) {
                        // Final round: slice 0 is arbitrated and recorded without reset, then the
                        // worker leaves the loop.
                        S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 0);
                        break;
                    } else {
                        // Ongoing round: slice 0 is recorded and reset so the same objects serve
                        // the next round.
                        S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 0);
                    }
                    // Only the worker for which tryStartUpdate returns true builds the next sync,
                    // carrying the current control.stopping; the new reference is written before
                    // that worker's postUpdate on the old sync.
                    if (workerSync.tryStartUpdate()) {
                        S1__S1__S1_S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the sync it used this round, the one that
                    // published a replacement included.
                    workerSync.postUpdate();
                }
                return counter;
            }


            /**
             * Calls actor1 on indices lo up to hi minus 1; hi never passes totalStrides because
             * the stride loop steps by strideSize strideCount times.
             */
            private void evbelix_stride_actor1(int lo, int hi) {
                final S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
                final LL_Result[] rs = this.rs;

                for (int i = lo; i < hi; i++) {
                    ss[i].actor1();
                }
            }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                test = null;
            }
        }

        public class EvbelixThread_actor2 extends CounterThread<LL_Result>  {
            S1__S1__S1_S2__S2_S1_Test[] ss;
            LL_Result[] rs;
            S1__S1__S1_S2__S2_S1_Test test;

            public EvbelixThread_actor2(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S1_Test test) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            @Override
            public Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            private Counter<LL_Result> evbelix_iteration_actor2() {
                final int totalStrides = config.strideSize * config.strideCount;
                final int strideSize   = config.strideSize;
                final Counter<LL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    // Worker 1 pins to the second entry of localAffinityMap.
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }
                while (true) {
                    WorkerSync workerSync = S1__S1__S1_S2__S2_S1_Test_jcstress.this.workerSync;
                    int check = 0;
                    for (int r = 0; r < totalStrides; r += strideSize) {
                        evbelix_stride_actor2(r, r + strideSize);
                        check += 4;
                        workerSync.awaitCheckpoint(check);
                    }
                    if (workerSync.stopping) {
                        // Final round for worker 1: slice 1 is recorded without reset.
                        S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 1);
                        break;
                    } else {
                        // Ongoing round: slice 1 is recorded and reset for reuse.
                        S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 1);
                    }
                    if (workerSync.tryStartUpdate()) {
                        // Any of the four workers may be the one that publishes the replacement
                        // sync.
                        S1__S1__S1_S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
                return counter;
            }


            private void evbelix_stride_actor2(int lo, int hi) {
                final S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
                final LL_Result[] rs = this.rs;

                for (int i = lo; i < hi; i++) {
                    ss[i].actor2();
                }
            }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                test = null;
            }
        }

        public class EvbelixThread_actor3 extends CounterThread<LL_Result>  {
            S1__S1__S1_S2__S2_S1_Test[] ss;
            LL_Result[] rs;
            S1__S1__S1_S2__S2_S1_Test test;

            public EvbelixThread_actor3(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S1_Test test) {
                super("EvbelixThread_actor3");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            @Override
            public Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor3();
            }

            private Counter<LL_Result> evbelix_iteration_actor3() {
                final int totalStrides = config.strideSize * config.strideCount;
                final int strideSize   = config.strideSize;
                final Counter<LL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    // Worker 2 pins to the third entry of localAffinityMap.
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }
                while (true) {
                    WorkerSync workerSync = S1__S1__S1_S2__S2_S1_Test_jcstress.this.workerSync;
                    int check = 0;
                    for (int r = 0; r < totalStrides; r += strideSize) {
                        evbelix_stride_actor3(r, r + strideSize);
                        check += 4;
                        workerSync.awaitCheckpoint(check);
                    }
                    if (workerSync.stopping) {
                        // Final round for worker 2: slice 2 is recorded without reset.
                        S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 2);
                        break;
                    } else {
                        // Ongoing round: slice 2 is recorded and reset for reuse.
                        S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 2);
                    }
                    if (workerSync.tryStartUpdate()) {
                        S1__S1__S1_S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
                return counter;
            }


            private void evbelix_stride_actor3(int lo, int hi) {
                final S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
                final LL_Result[] rs = this.rs;

                for (int i = lo; i < hi; i++) {
                    ss[i].actor3();
                }
            }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                test = null;
            }
        }

        public class EvbelixThread_actor4 extends CounterThread<LL_Result>  {
            S1__S1__S1_S2__S2_S1_Test[] ss;
            LL_Result[] rs;
            S1__S1__S1_S2__S2_S1_Test test;

            public EvbelixThread_actor4(S1__S1__S1_S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1__S1_S2__S2_S1_Test test) {
                super("EvbelixThread_actor4");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            @Override
            public Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor4();
            }

            private Counter<LL_Result> evbelix_iteration_actor4() {
                final int totalStrides = config.strideSize * config.strideCount;
                final int strideSize   = config.strideSize;
                final Counter<LL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    // Worker 3 pins to the fourth entry of localAffinityMap.
                    AffinitySupport.bind(config.localAffinityMap[3]);
                }
                while (true) {
                    WorkerSync workerSync = S1__S1__S1_S2__S2_S1_Test_jcstress.this.workerSync;
                    int check = 0;
                    for (int r = 0; r < totalStrides; r += strideSize) {
                        evbelix_stride_actor4(r, r + strideSize);
                        check += 4;
                        workerSync.awaitCheckpoint(check);
                    }
                    if (workerSync.stopping) {
                        // Slice 3 ends at totalStrides itself, since (3 + 1) * res / 4 equals res,
                        // so the last indices are always covered.
                        S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 3);
                        break;
                    } else {
                        // Ongoing round: slice 3 is recorded and reset for reuse.
                        S1__S1__S1_S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 3);
                    }
                    if (workerSync.tryStartUpdate()) {
                        S1__S1__S1_S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
                return counter;
            }


            private void evbelix_stride_actor4(int lo, int hi) {
                final S1__S1__S1_S2__S2_S1_Test[] ss = this.ss;
                final LL_Result[] rs = this.rs;

                // Same stride bounds as the other workers, so all four actors cover indices lo to
                // hi minus 1 between the same checkpoints.
                for (int i = lo; i < hi; i++) {
                    ss[i].actor4();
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
