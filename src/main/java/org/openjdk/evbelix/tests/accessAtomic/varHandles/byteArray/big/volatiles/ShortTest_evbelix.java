/*
 * Runs a two-thread stress test over arrays of ShortTest objects and tallies the S_Result values
 * they produce in Counter objects. sanityCheck first runs actor1 and actor2 once on a single
 * instance, then lets config.adjustStrideCount size the run through TestResourceEstimator, which
 * times a trial pass and measures what it allocates. internalRun fills the arrays, starts
 * EvbelixThread_actor1 and EvbelixThread_actor2, sleeps for config.time milliseconds and then sets
 * control.stopping. Each worker walks the shared arrays stride by stride, meeting the other at
 * checkpoints on the shared workerSync. After each full pass it records and resets its half of the
 * results, until a pass runs under a sync whose stopping flag is set.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner bound to S_Result, so every Counter here tallies S_Result values.
 */
public final class ShortTest_evbelix extends Runner<org.openjdk.evbelix.infra.results.S_Result> {

    /**
     * Read by both workers at the start of each pass and replaced by whichever one wins
     * tryStartUpdate; volatile so the replacement is seen by the other worker on its next pass.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig forkedTestConfig) {
        super(forkedTestConfig);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check that calls actor1 on the single shared instance s; t and r
     * are held only so purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest t;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s;
        org.openjdk.evbelix.infra.results.S_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest t, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s, org.openjdk.evbelix.infra.results.S_Result r) {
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
     * One-shot partner of the actor1 check thread; it passes r into actor2, so this is the actor
     * that writes the result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest t;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s;
        org.openjdk.evbelix.infra.results.S_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest t, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s, org.openjdk.evbelix.infra.results.S_Result r) {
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
     * Runs each actor exactly once, concurrently, on one fresh ShortTest and one fresh S_Result,
     * then records that single result with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest t = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest();
        org.openjdk.evbelix.infra.results.S_Result r = new org.openjdk.evbelix.infra.results.S_Result();
        // The first constructor argument is unused by internalRun, so null is passed and only s
        // and r matter.
        VoidThread t1 = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest_evbelix.EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest_evbelix.EvbelixThread_APICheck_actor2(null, t, r);
        t1.start();
        t2.start();
        // Joins in order and rethrows a thread's failure right after its join, so an exception
        // from the actor1 thread propagates before the actor2 thread is joined or purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        counter.record(r, 1);
    }

    /**
     * Resource-check worker for actor1: runs it over every element and returns the allocation
     * difference it measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The difference between the readings after and before the loop is the allocation
            // charged to this actor's pass.
            long m = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m;
        }
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Resource-check worker for actor2, pairing index c of ss with index c of rs so each instance
     * writes its own result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long m = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m;
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call performs one full trial pass
     * of the given size and adds its cost into deltas.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter) {
            this.counter = counter;
        }

        /**
         * deltas[0] accumulates bytes and deltas[1] accumulates nanoseconds; both are added to,
         * never reset, so repeated calls sum.
         */
        public void runWith(int size, long[] deltas) {
            long nTime = System.nanoTime();
            long m = AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[size];
            org.openjdk.evbelix.infra.results.S_Result[] rs = new org.openjdk.evbelix.infra.results.S_Result[size];
            // Fresh instances and results per trial, so each trial starts from newly constructed
            // state.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest t = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest();
                rs[c] = new org.openjdk.evbelix.infra.results.S_Result();
                ss[c] = t;
            }
            LongThread t1 = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest_evbelix.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest_evbelix.EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // An interrupted join skips adding that thread's result and skips its purge, leaving
            // deltas[0] without that share.
            try {
                t1.join();
                deltas[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Do nothing.
            }
            try {
                t2.join();
                deltas[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Do nothing.
            }
            // Trial results go into the same counter as the real run, so outcomes seen while
            // sizing are tallied too.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long mTime = System.nanoTime();
            long mFinal = AllocProfileSupport.getAllocatedBytes();
            // Adds the calling thread's own before/after difference on top of the two workers'
            // figures; for example worker figures 100 and 120 plus a caller difference of 400 add
            // 620 to deltas[0].
            deltas[0] += mFinal - m;
            deltas[1] += mTime - nTime;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter) throws Throwable {
        // Stride sizing is left to the config, which drives the estimator and adjusts strideCount
        // from what it reports.
        config.adjustStrideCount(new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest_evbelix.TestResourceEstimator(counter));
    }

    /**
     * Builds one pass worth of instances, starts both workers, waits config.time milliseconds and
     * returns the threads still running; it does not join them.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.S_Result>> internalRun() {
        int precision = config.strideSize;
        // With strideSize 4 and strideCount 3, size is 12, so each worker covers three strides of
        // 4 per pass.
        int size = precision * config.strideCount;

        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[size];
        org.openjdk.evbelix.infra.results.S_Result[] rs = new org.openjdk.evbelix.infra.results.S_Result[size];
        for (int c = 0; c < size; c++) {
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest t = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest();
            org.openjdk.evbelix.infra.results.S_Result r = new org.openjdk.evbelix.infra.results.S_Result();
            ss[c] = t;
            rs[c] = r;
        }

        // Fresh sync for the first pass, built with stopping false and 2, the number of workers
        // started below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start so the first replacement sync does not inherit a stop
        // from an earlier run.
        control.stopping = false;
        // Binds the calling thread when local affinity is on; any failure to bind is swallowed and
        // the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
                // Do nothing
            }
        }
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.S_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<org.openjdk.evbelix.infra.results.S_Result> t : threads) {
            t.start();
        }
        // With config.time of zero or less there is no wait, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        // Workers read this only when they build the next pass's sync, so they stop after the pass
        // that runs under a sync created once this is true.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the final pass's results for one worker's half of the arrays without resetting
     * anything, ending the run.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s, int size, int threadIndex) {
        // Splits the arrays in two by index; for size 7, worker 0 gets 0 to 3 and worker 1 gets 3
        // to 7, so odd sizes still cover every element once.
        int from = (threadIndex * size) / 2;
        int limit = (threadIndex + 1) * size / 2;
        for (int c = from; c < limit; c++) {
            org.openjdk.evbelix.infra.results.S_Result r = rs[c];
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest t = ss[c];
            counter.record(r, 1);
        }
    }

    /**
     * Records this worker's half of the results and prepares that half for another pass.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s, int size, int threadIndex) {
        int from = (threadIndex * size) / 2;
        int limit = (threadIndex + 1) * size / 2;
        for (int c = from; c < limit; c++) {
            org.openjdk.evbelix.infra.results.S_Result r = rs[c];
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest t = ss[c];
            // Each slot gets a new ShortTest so the next pass starts from fresh state rather than
            // what the last pass left.
            ss[c] = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest();
            counter.record(r, 1);
            // The result is set back to 0 after being recorded, so S_Result objects are reused
            // across passes.
            r.r1 = 0;
        }
    }

    /**
     * Inner class so it can reach the runner's config, control and workerSync; it runs actor1 over
     * every stride of every pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.S_Result> {

        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> evbelix_iteration_actor1() {
            // Recomputed from config on this thread; it must match the size internalRun used to
            // fill ss and rs.
            int size = config.strideSize * config.strideCount;
            int precision = config.strideSize;
            int pos = 0;
            int check = 0;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Pins this worker to the first entry of the affinity map; actor2 uses the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per pass so the whole pass uses one sync even if the other worker
                // replaces workerSync meanwhile.
                WorkerSync sync = workerSync;
                pos = 0;
                check = 0;
                // Because size is a whole number of strides, pos plus precision never passes size;
                // with size 12 and precision 4, strides run 0 to 4, 4 to 8 and 8 to 12.
                while (pos < size) {
                    evbelix_stride_actor1(pos, pos + precision);
                    // Checkpoints advance by 2 per stride, giving 2, 4, 6 for three strides; the
                    // other worker passes the same sequence, so both meet at each one.
                    check += 2;
                    sync.awaitCheckpoint(check);
                    pos += precision;
                }
                // A sync built after control.stopping was set ends the run here, with both workers
                // recording their final halves and returning their counters.
                if (sync.stopping) {
                    org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    return counter;
                }
                // Runs only after the last checkpoint of the pass, so the other worker is done
                // with these strides before this half is recorded and replaced.
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest_evbelix.evbelix_consume_reinit(counter, ss, rs, s, size, 0);
                // Only the worker that wins tryStartUpdate publishes the next sync, which carries
                // the current control.stopping into the next pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers whether or not they won the update.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each instance in the half-open range from to limit; actor1 takes no
         * result object.
         */
        private void evbelix_stride_actor1(int from, int limit) {
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.S_Result[] rs = this.rs;
            for (int c = from; c < limit; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Counterpart of EvbelixThread_actor1 that runs actor2, binds to the second affinity entry and
     * owns the second half of the arrays when consuming.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.S_Result> {

        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same pass, checkpoint, stop and reinit sequence as actor1, so both workers
         * reach each checkpoint value and each sync update together.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int precision = config.strideSize;
            int pos = 0;
            int check = 0;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                pos = 0;
                check = 0;
                while (pos < size) {
                    evbelix_stride_actor2(pos, pos + precision);
                    check += 2;
                    sync.awaitCheckpoint(check);
                    pos += precision;
                }
                if (sync.stopping) {
                    // Index 1 selects the upper half of the arrays, the part worker 0 does not
                    // touch.
                    org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    return counter;
                }
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest_evbelix.evbelix_consume_reinit(counter, ss, rs, s, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 over the half-open range, pairing each instance with the result at the same
         * index.
         */
        private void evbelix_stride_actor2(int from, int limit) {
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.S_Result[] rs = this.rs;
            for (int c = from; c < limit; c++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.volatiles.ShortTest s = ss[c];
                org.openjdk.evbelix.infra.results.S_Result r = rs[c];
                int expect = r.evbelix_trap;
                // actor2 writes into r, which is later recorded by whichever worker owns index c
                // in the consume step.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }


}
