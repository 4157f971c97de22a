/*
 * Drives a four-thread concurrency test on arrays of L1_L2__S1__S2__S2_S1_Test instances, each
 * paired with an IIII_Result that only actor1 and arbiter receive. sanityCheck first runs each
 * actor once on one instance, then times a batch and measures its allocation so config can adjust
 * the stride count. internalRun fills the arrays, starts four worker threads that each apply one
 * actor to every instance stride by stride, sleeps for the configured time and then raises
 * control.stopping. Between rounds each worker checks its quarter of the instances with arbiter,
 * records the results in its own Counter and resets them, and one worker installs a fresh
 * WorkerSync that carries the stop flag. The round run under a sync built with stopping set is the
 * last one.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_L2__S1__S2__S2_S1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by the four worker threads and replaced between rounds by whichever worker wins
     * tryStartUpdate; volatile makes the replacement visible to the other workers when they reload
     * the field at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check before the resource check, so any exception thrown by an
     * actor or by arbiter surfaces before the batch measurement starts.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance, passing the result object; actors 2 to 4 below take
     * no result. Field t is always null at the call site in this class, so only s and r matter.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S2__S2_S1_Test t;
        L1_L2__S1__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S2__S2_S1_Test t, L1_L2__S1__S2__S2_S1_Test s, IIII_Result r) {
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
        L1_L2__S1__S2__S2_S1_Test t;
        L1_L2__S1__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S2__S2_S1_Test t, L1_L2__S1__S2__S2_S1_Test s, IIII_Result r) {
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
        L1_L2__S1__S2__S2_S1_Test t;
        L1_L2__S1__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S2__S2_S1_Test t, L1_L2__S1__S2__S2_S1_Test s, IIII_Result r) {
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
        L1_L2__S1__S2__S2_S1_Test t;
        L1_L2__S1__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S2__S2_S1_Test t, L1_L2__S1__S2__S2_S1_Test s, IIII_Result r) {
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
     * Starts all four actor threads on one instance and one result before joining any, so the
     * actors may overlap. The joins go in actor order, so when several threads fail, the throwable
     * of the lowest-numbered actor is the one rethrown.
     */
    @SuppressWarnings({"BusyWait"})
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S1__S2__S2_S1_Test test = new L1_L2__S1__S2__S2_S1_Test();
        IIII_Result result = new IIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, test, result);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // A thread is purged only when it finished without a throwable; the throw leaves the later
        // threads unjoined.
        actor1.join(); if (actor1.throwable() != null) throw actor1.throwable(); else actor1.purge();
        actor2.join(); if (actor2.throwable() != null) throw actor2.throwable(); else actor2.purge();
        actor3.join(); if (actor3.throwable() != null) throw actor3.throwable(); else actor3.purge();
        actor4.join(); if (actor4.throwable() != null) throw actor4.throwable(); else actor4.purge();
        // arbiter runs only after all four joins, so it sees every actor's writes; the filled
        // result is then counted exactly once.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size instances in one pass with no synchronisation against the
     * other three resource threads, and returns the allocation counter difference taken around
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Reading the counter immediately before and after the loop keeps thread start-up and
            // teardown out of the figure; for example readings of 1000 and 1480 give 480.
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor1(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Drops the array references once the caller has read result(), so the thread object no
         * longer holds the batch; size is left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement as the actor1 resource thread, but it calls actor2, which takes no result,
     * so rs is held only to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor2(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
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
        L1_L2__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor3(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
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
        L1_L2__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor4(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Lets config.adjustStrideCount run trial batches of a chosen size; every batch result is
     * recorded into the counter that sanityCheck received, so trial outcomes are counted alongside
     * the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to resources[0] and resources[1] rather than overwriting them, so the caller can
         * sum several calls; resources must have at least two elements. With iters of 0 no actor
         * work is done, but the thread start-up time and the outer allocation difference are still
         * added.
         */
        @Override
        @SuppressWarnings({"BusyWait"})
        public void runWith(int iters, long[] resources) {
            long t_start_200 = System.nanoTime();
            long a_start_201 = AllocProfileSupport.getAllocatedBytes();

            // Every instance and result is allocated before any thread starts, so none of these
            // allocations fall inside the per-thread measurements.
            L1_L2__S1__S2__S2_S1_Test[] ss = new L1_L2__S1__S2__S2_S1_Test[iters];
            IIII_Result[] rs = new IIII_Result[iters];

            for (int i = 0; i < iters; i++) {
                    L1_L2__S1__S2__S2_S1_Test s = new L1_L2__S1__S2__S2_S1_Test();
                    IIII_Result r = new IIII_Result();
                    rs[i] = r;
                    ss[i] = s;
                }

            // All four threads share the same arrays and each one walks every index, so each
            // instance receives all four actor calls.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // Each join is followed by result() and purge; if a join is interrupted, that thread's
            // allocation figure is not added and the thread is not purged.
            try {
                actor1.join(); resources[0] += actor1.result(); actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join(); resources[0] += actor2.result(); actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join(); resources[0] += actor3.result(); actor3.purge();
            } catch (InterruptedException e) {}
            try {
                actor4.join(); resources[0] += actor4.result(); actor4.purge();
            } catch (InterruptedException e) {}

            // arbiter runs for every index only after all four joins, then every result is
            // recorded in a separate pass.
            for (int i = 0; i < iters; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < iters; i++) {
                counter.record(rs[i], 1);
            }

            long t_end_200 = System.nanoTime();
            long a_end_201 = AllocProfileSupport.getAllocatedBytes();

            // resources[0] receives both the per-thread loop allocations added above and this
            // outer difference measured across the whole method; resources[1] receives the elapsed
            // wall time in nanoseconds, including thread start-up and joins.
            resources[0] += (a_end_201 - a_start_201);
            resources[1] += (t_end_200 - t_start_200);
        }
    }

    /**
     * Hands a TestResourceEstimator to config.adjustStrideCount, which decides how many batches to
     * run and what sizes to use.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator resourceEstimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(resourceEstimator);
    }

    /**
     * Returns the started threads without joining them, so collecting each thread's Counter is
     * left to the caller. The run length comes from config.time, not from a fixed number of
     * rounds.
     */
    @Override
    @SuppressWarnings({"BusyWait", "unchecked"})
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The arrays hold exactly strideCount strides of strideSize each, for example 3 times 4
        // gives 12, which lets the workers step through them with no partial stride at the end.
        int size = config.strideSize * config.strideCount;

        L1_L2__S1__S2__S2_S1_Test[] ss = new L1_L2__S1__S2__S2_S1_Test[size];
        IIII_Result[] rs = new IIII_Result[size];

        for (int i = 0; i < size; i++) {
                ss[i] = new L1_L2__S1__S2__S2_S1_Test();
                rs[i] = new IIII_Result();
            }

        // The first WorkerSync is always built with stopping false, so every worker finishes at
        // least one full round and a reinit pass, even when config.time is 0.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind here is ignored and the run continues unbound; the workers later bind
        // themselves to their own entries of localAffinityMap.
        if (config.localAffinity) {
            try {AffinitySupport.tryBind();} catch (Exception e) {}
        }

        // The worker threads are inner classes because they read config, control and the
        // workerSync field of this runner; the null passed as test is carried into the consume
        // methods, which do not read it.
        final ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }

        // With a time of zero or less there is no sleep, and stopping is set straight after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {}
        }

        // Workers never read this flag directly; it reaches them only through the next WorkerSync
        // built in tryStartUpdate, so the run ends one round after the flag is seen.
        control.stopping = true;

        return threads;
    }

    /**
     * Checks and records the results in chunk chunkId of four without resetting anything, because
     * the caller returns right afterwards. Integer division makes the chunks meet exactly: with
     * size 10 the bounds are 0 to 2, 2 to 5, 5 to 7 and 7 to 10, so each index is handled by one
     * chunk only.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test test, int size, int chunkId) {
        int start = chunkId * size / 4;
        int stop = (chunkId + 1) * size / 4;
        for (int i = start; i < stop; i++) {
            IIII_Result r  = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same chunk split as evbelix_ni_consume_final, but each instance and result is returned to
     * zero afterwards so the next round starts from the same state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test test, int size, int chunkId) {
        int start = chunkId * size / 4;
        int stop = (chunkId + 1) * size / 4;
        for (int i = start; i < stop; i++) {
            IIII_Result r  = rs[i];
            L1_L2__S1__S2__S2_S1_Test s  = ss[i];
            s.arbiter(r);
            // The instance fields are cleared only after arbiter has read them, and the result
            // fields only after counter.record has seen them; reversing either pair would check or
            // record zeros.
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
     * Worker for actor1, bound to localAffinityMap[0] and owning chunk 0 of the consume step. It
     * is the only worker that reads the result array during its strides, because actor1 writes
     * into the result.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        
        L1_L2__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;

        L1_L2__S1__S2__S2_S1_Test test;
        
        public EvbelixThread_actor1(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test test) {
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
         * Each pass of the outer loop is one round: all strides, then a consume of chunk 0, then
         * the WorkerSync handover. The Counter is local to this thread and is returned only when a
         * round ends under a stopping sync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<IIII_Result> counter = new Counter<>();
            
            // Binding happens once per thread, before the first round, so the thread stays on that
            // entry for the whole run.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // The field is read once per round into a local, so a replacement installed by
                // another worker mid-round does not change the sync used for this round's
                // checkpoints, stopping check and postUpdate.
                WorkerSync workerSync = L1_L2__S1__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                
                // The loop runs strideCount times; with strideSize 3 and size 12, iterStart takes
                // 0, 3, 6 and 9 and the checkpoint values passed are 4, 8, 12 and 16.
                for (int iterStart = 0; iterStart < size; iterStart += stride) {
                    int iterEnd = iterStart + stride;

                    evbelix_stride_actor1(iterStart, iterEnd);
                    // The value grows by 4 per stride, the same worker count the WorkerSync is
                    // built with, and all four workers pass the same sequence of values.
                    checkpoint += 4;

                    workerSync.awaitCheckpoint(checkpoint);
                }
                
                // Consuming happens only after the last awaitCheckpoint of the round, and each
                // worker covers a quarter of all indices, not just the ones it wrote to.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    return counter;
                }
            
                // The reset puts every instance and result back to zero before the next round
                // reuses the same arrays.
                evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                
                // Only a worker whose tryStartUpdate returns true builds the next sync, copying
                // the current control.stopping into it; the others keep using the old local
                // reference for postUpdate.
                if (workerSync.tryStartUpdate()) {
                   L1_L2__S1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, L1_L2__S1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the sync of the round just finished, never on
                // the replacement, even the worker that installed the new one.
                workerSync.postUpdate();
            }
        }

        /**
         * The fields are copied to locals so the loop reads each array reference once; iterEnd is
         * exclusive and never exceeds size because size is a whole number of strides.
         */
        private void evbelix_stride_actor1(int iterStart, int iterEnd) {
            L1_L2__S1__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = iterStart; i < iterEnd; i++) {
                L1_L2__S1__S2__S2_S1_Test s = ss[i];
                IIII_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;

                s.actor1(r);
            }
        }

        /**
         * Clears all three references so a finished thread no longer keeps the arrays reachable
         * through itself.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker for actor2, bound to localAffinityMap[1] and owning chunk 1 of the consume step; its
     * round structure matches the actor1 worker, but its strides never touch the result array.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync workerSync = L1_L2__S1__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                
                for (int iterStart = 0; iterStart < size; iterStart += stride) {
                    int iterEnd = iterStart + stride;

                    evbelix_stride_actor2(iterStart, iterEnd);
                    checkpoint += 4;

                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, size, 1);

                if (workerSync.tryStartUpdate()) {
                   L1_L2__S1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, L1_L2__S1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so rs is loaded here but not read inside the loop.
         */
        private void evbelix_stride_actor2(int iterStart, int iterEnd) {
            L1_L2__S1__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = iterStart; i < iterEnd; i++) {
                L1_L2__S1__S2__S2_S1_Test s = ss[i];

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
     * Worker for actor3, bound to localAffinityMap[2] and owning chunk 2; apart from the actor it
     * calls, it follows the same round, checkpoint and handover sequence as the actor2 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                WorkerSync workerSync = L1_L2__S1__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                
                for (int iterStart = 0; iterStart < size; iterStart += stride) {
                    int iterEnd = iterStart + stride;

                    evbelix_stride_actor3(iterStart, iterEnd);
                    checkpoint += 4;

                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, size, 2);

                if (workerSync.tryStartUpdate()) {
                   L1_L2__S1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, L1_L2__S1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int iterStart, int iterEnd) {
            L1_L2__S1__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = iterStart; i < iterEnd; i++) {
                L1_L2__S1__S2__S2_S1_Test s = ss[i];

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
     * Worker for actor4, bound to localAffinityMap[3] and owning chunk 3, whose upper bound is
     * always size, so this chunk includes the last index.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S1__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                WorkerSync workerSync = L1_L2__S1__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                
                for (int iterStart = 0; iterStart < size; iterStart += stride) {
                    int iterEnd = iterStart + stride;

                    evbelix_stride_actor4(iterStart, iterEnd);
                    checkpoint += 4;

                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, size, 3);

                if (workerSync.tryStartUpdate()) {
                   L1_L2__S1__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, L1_L2__S1__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Walks the same index range as the other three workers in the same stride, calling actor4
         * on each instance; the result array is not read here.
         */
        private void evbelix_stride_actor4(int iterStart, int iterEnd) {
            L1_L2__S1__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = iterStart; i < iterEnd; i++) {
                L1_L2__S1__S2__S2_S1_Test s = ss[i];

                s.actor4();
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
