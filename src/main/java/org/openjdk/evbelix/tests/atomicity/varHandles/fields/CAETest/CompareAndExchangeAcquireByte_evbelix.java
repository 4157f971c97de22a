/*
 * Runs the CompareAndExchangeAcquireByte state under two concurrent actor threads and counts the
 * outcomes into BBB_Result counters. sanityCheck first runs one state with one thread per actor,
 * then hands a TestResourceEstimator to config.adjustStrideCount, which samples allocation and
 * time over test batches. internalRun allocates strideSize × strideCount state/result pairs,
 * starts both workers, sleeps for config.time and then sets control.stopping. Each worker sweeps
 * the arrays stride by stride and meets the other at WorkerSync checkpoints. After each pass each
 * worker arbitrates, records and resets its own half of the pairs, and one of them installs a
 * fresh WorkerSync for the next pass.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.BBB_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

public final class CompareAndExchangeAcquireByte_evbelix extends Runner<BBB_Result> {
    /**
     * Shared by both workers and replaced once per pass by whichever worker wins tryStartUpdate;
     * volatile so the other worker sees the replacement when it rereads the field at the start of
     * its next pass.
     */
    volatile WorkerSync workerSync;

    public CompareAndExchangeAcquireByte_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first; a throwable from either of its actor threads propagates out of it,
     * so the resource check is then never reached.
     */
    @Override
    public void sanityCheck(Counter<BBB_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs s.actor1 once on the shared result for the API check; t is only stored and cleared by
     * purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeAcquireByte t;
        CompareAndExchangeAcquireByte s;
        BBB_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndExchangeAcquireByte t, CompareAndExchangeAcquireByte s, BBB_Result r) {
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
        CompareAndExchangeAcquireByte t;
        CompareAndExchangeAcquireByte s;
        BBB_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndExchangeAcquireByte t, CompareAndExchangeAcquireByte s, BBB_Result r) {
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
     * Runs both actors once on one shared state and result, rethrows a failure from either thread,
     * then arbitrates and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<BBB_Result> results) throws Throwable {
        CompareAndExchangeAcquireByte s = new CompareAndExchangeAcquireByte();
        BBB_Result r = new BBB_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        // t1's failure is checked before t2 is joined, so when both threads fail the throwable
        // from t1 is the one thrown.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        s.arbiter1(r);
        results.record(r, 1L);
    }

    /**
     * Applies actor1 to every pair of the batch and returns the difference between the
     * allocated-byte readings taken before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeAcquireByte[] ss;
        BBB_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeAcquireByte[] ss, BBB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(CompareAndExchangeAcquireByte[] ss, BBB_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Clears the array references so the batch arrays are no longer held by this thread
         * object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor2 on each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeAcquireByte[] ss;
        BBB_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeAcquireByte[] ss, BBB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(CompareAndExchangeAcquireByte[] ss, BBB_Result[] rs, int size) {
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
     * Probe for config.adjustStrideCount: each runWith call runs one batch of totalActors pairs,
     * accumulates allocated bytes into allocSamples[0] and elapsed nanoseconds into
     * allocSamples[1], and records the batch's outcomes like a real run.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<BBB_Result> results;

        public TestResourceEstimator(Counter<BBB_Result> results) {
            this.results = results;
        }

        @Override
        public void runWith(int totalActors, long[] allocSamples) {
            long startTS = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            CompareAndExchangeAcquireByte[] ss = new CompareAndExchangeAcquireByte[totalActors];
            BBB_Result[] rs = new BBB_Result[totalActors];
            for (int c = 0; c < totalActors; c++) {
                CompareAndExchangeAcquireByte s = new CompareAndExchangeAcquireByte();
                BBB_Result r = new BBB_Result();
                rs[c] = r;
                ss[c] = s;
            }

            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, totalActors);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, totalActors);

            t1.start();
            t2.start();
            try {
                t1.join();
                // allocSamples[0] receives each thread's own delta here and, at the end of the
                // call, the delta over the whole call as well.
                allocSamples[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                allocSamples[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only after both joins, so the actor calls of both threads are
            // done before any result is read.
            for (int c = 0; c < totalActors; c++) {
                ss[c].arbiter1(rs[c]);
            }

            for (int c = 0; c < totalActors; c++) {
                results.record(rs[c], 1L);
            }

            long endTS = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            allocSamples[0] += endAlloc - startAlloc;
            allocSamples[1] += endTS - startTS;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<BBB_Result> results) throws Throwable {
        // The stride count is left to config.adjustStrideCount, which drives the estimator.
        config.adjustStrideCount(new TestResourceEstimator(results));
    }

    @Override
    public ArrayList<CounterThread<BBB_Result>> internalRun() {
        // One state/result pair per slot: strideSize 4 and strideCount 3 give 12 pairs, swept by
        // each worker as three strides of four.
        int totalThreads = config.strideSize * config.strideCount;
        CompareAndExchangeAcquireByte[] ss = new CompareAndExchangeAcquireByte[totalThreads];
        BBB_Result[] rs = new BBB_Result[totalThreads];
        for (int c = 0; c < totalThreads; c++) {
            CompareAndExchangeAcquireByte s = new CompareAndExchangeAcquireByte();
            BBB_Result r = new BBB_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Built before the workers start, so their first read of workerSync finds it; its stopping
        // flag is false, so the first pass always ends with reinitialisation rather than exit.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is ignored and the thread simply stays unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<BBB_Result>> workers = new ArrayList<>(2);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<BBB_Result> ct : workers) {
            ct.start();
        }

        // With config.time zero or below, stopping is set at once; the workers still stop only at
        // the end of the first pass whose WorkerSync was built after the flag turned true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Returns without joining; the workers learn of the stop only through the next WorkerSync
        // built from control.stopping.
        control.stopping = true;
        return workers;
    }

    /**
     * Called with the whole pair count as strideSize, so each tid covers half: for 7 pairs tid 0
     * gets 0*7/2=0 up to 7/2=3 and tid 1 gets 3 up to 14/2=7, together covering every index once.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.BBB_Result> results, CompareAndExchangeAcquireByte[] tt, org.openjdk.evbelix.infra.results.BBB_Result[] ss, CompareAndExchangeAcquireByte s, int strideSize, int tid) {
        int start = tid * strideSize / 2;
        int end = (tid + 1) * strideSize / 2;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.BBB_Result r = ss[c];
            tt[c].arbiter1(r);
            results.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.BBB_Result> results, CompareAndExchangeAcquireByte[] tt, org.openjdk.evbelix.infra.results.BBB_Result[] ss, CompareAndExchangeAcquireByte s, int strideSize, int tid) {
        // Uses the same split as evbelix_ni_consume_final: each actor consumes and resets only
        // its own half of the elements.
        int start = tid * strideSize / 2;
        // The integer division rounds down, so an odd total puts the extra pair in tid 1's half.
        int end = (tid + 1) * strideSize / 2;
		for (int i1 = start; i1 < end; i1++) {
			org.openjdk.evbelix.infra.results.BBB_Result r = ss[i1];
			CompareAndExchangeAcquireByte t = tt[i1];
			t.arbiter1(r);
			// The state field is reset after arbiter1 has run and the result slots after record
			// has been given r, so the next pass starts every pair from zero.
			t.field = (byte)0;
			results.record(r, 1L);
			r.r1 = (byte)0;
			r.r2 = (byte)0;
			r.r3 = (byte)0;
		}
    }

    /**
     * Worker for actor1; it owns the lower half of the pairs at consume time and affinity map
     * entry 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.BBB_Result> {
        CompareAndExchangeAcquireByte[] ss;
        org.openjdk.evbelix.infra.results.BBB_Result[] rs;
        CompareAndExchangeAcquireByte test;

        public EvbelixThread_actor1(CompareAndExchangeAcquireByte[] ss_in, org.openjdk.evbelix.infra.results.BBB_Result[] rs_in, CompareAndExchangeAcquireByte s_in) {
            super("EvbelixThread_actor1");
            this.ss = ss_in;
            this.rs = rs_in;
            this.test = s_in;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.BBB_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<org.openjdk.evbelix.infra.results.BBB_Result> evbelix_iteration_actor1() {
            final CompareAndExchangeAcquireByte s_evbelix_test = null;
            int totalThreads = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.BBB_Result> results_evbelix = new Counter<org.openjdk.evbelix.infra.results.BBB_Result>();
            int checkpoint;
            int c;
            if (config.localAffinity) {
                // Pins this worker to the first entry of localAffinityMap; the actor2 worker uses
                // the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass so all strides and end-of-pass steps use the same WorkerSync
                // even after the other worker has replaced the field.
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (c = 0; c < totalThreads; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint grows by 2 per stride, matching the 2 workers given to
                    // WorkerSync: with strideCount 3 this worker waits at 2, 4 and 6.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping was fixed when this sync was built, so the pass during which
                // control.stopping turns true still reinitialises; only the following pass exits,
                // leaving its results to evbelix_ni_consume_final.
                if (sync.stopping) break;
                // tid 0 takes the lower half and actor2 passes 1 for the upper half, so the two
                // workers never arbitrate or reset the same pair concurrently.
                evbelix_consume_reinit(results_evbelix, ss, rs, s_evbelix_test, totalThreads, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying the current control.stopping into it; postUpdate runs on
                // both paths.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The last pass is consumed without reset, since no pass follows it.
            evbelix_ni_consume_final(results_evbelix, ss, rs, s_evbelix_test, totalThreads, 0);
            return results_evbelix;
        }

        /**
         * Runs actor1 on pairs start to end-1, one stride of this pass.
         */
        private void evbelix_stride_actor1(int start, int end) {
            CompareAndExchangeAcquireByte[] ss_evbelix_t = ss;
            org.openjdk.evbelix.infra.results.BBB_Result[] ss_evbelix_r = rs;
            CompareAndExchangeAcquireByte s_evbelix_test = null;
            org.openjdk.evbelix.infra.results.BBB_Result r;
            int c;
            for (c = start; c < end; c++) {
                s_evbelix_test = ss_evbelix_t[c];
                r = ss_evbelix_r[c];
                if (r.evbelix_trap != 0) ;
                s_evbelix_test.actor1(r);
            }
        }

        /**
         * Drops the array references once the worker's counter has been produced.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor2; it mirrors the actor1 worker but uses affinity map entry 1 and the upper
     * half of the pairs at consume time.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.BBB_Result> {
        CompareAndExchangeAcquireByte[] ss;
        org.openjdk.evbelix.infra.results.BBB_Result[] rs;
        CompareAndExchangeAcquireByte test;

        public EvbelixThread_actor2(CompareAndExchangeAcquireByte[] ss_in, org.openjdk.evbelix.infra.results.BBB_Result[] rs_in, CompareAndExchangeAcquireByte s_in) {
            super("EvbelixThread_actor2");
            this.ss = ss_in;
            this.rs = rs_in;
            this.test = s_in;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.BBB_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<org.openjdk.evbelix.infra.results.BBB_Result> evbelix_iteration_actor2() {
            final CompareAndExchangeAcquireByte s_evbelix_test = null;
            int totalThreads = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.BBB_Result> results_evbelix = new Counter<org.openjdk.evbelix.infra.results.BBB_Result>();
            int checkpoint;
            int c;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Same per-pass snapshot of the shared WorkerSync as the actor1 worker, so both
                // wait on the same checkpoints.
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (c = 0; c < totalThreads; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) break;
                // tid 1 selects the upper half, disjoint from the half handled by the actor1
                // worker.
                evbelix_consume_reinit(results_evbelix, ss, rs, s_evbelix_test, totalThreads, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final consumption of the upper half after the stopping pass, again without reset.
            evbelix_ni_consume_final(results_evbelix, ss, rs, s_evbelix_test, totalThreads, 1);
            return results_evbelix;
        }

        /**
         * Runs actor2 on pairs start to end-1, the same stride bounds the actor1 worker uses for
         * this step.
         */
        private void evbelix_stride_actor2(int start, int end) {
            CompareAndExchangeAcquireByte[] ss_evbelix_t = ss;
            org.openjdk.evbelix.infra.results.BBB_Result[] ss_evbelix_r = rs;
            CompareAndExchangeAcquireByte s_evbelix_test = null;
            org.openjdk.evbelix.infra.results.BBB_Result r;
            int c;
            for (c = start; c < end; c++) {
                s_evbelix_test = ss_evbelix_t[c];
                r = ss_evbelix_r[c];
                if (r.evbelix_trap != 0) ;
                s_evbelix_test.actor2(r);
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
