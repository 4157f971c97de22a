/*
 * Runs four actor methods of L1_L1__S1__S1__S1_S1_Test at the same time over many fresh state and
 * result pairs, and counts the outcomes that arbiter leaves in each LLL_Result. sanityCheck first
 * runs a single pair through all four actors on plain threads and rethrows any failure. It then
 * hands a resource estimator to config.adjustStrideCount, which times and counts allocated bytes
 * for a given count of pairs. internalRun allocates strideSize*strideCount pairs and starts four
 * CounterThreads that sweep the arrays stride by stride, meeting at WorkerSync checkpoints. After
 * config.time ms it raises control.stopping, and each worker returns its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.infra.results.LLL_Result;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Extends Runner, which supplies the config and control objects used unqualified below; only
 * actor1 receives a result object, while actor2 to actor4 only touch the state.
 */
public final class L1_L1__S1__S1__S1_S1_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Each worker reads this field once at the top of every round, and any worker may replace it
     * mid-run; volatile makes a replacement written by one worker visible to the others when they
     * start their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public L1_L1__S1__S1__S1_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) throws java.lang.Throwable {
        // The API check runs first; if it throws, the resource check below never runs and the
        // exception leaves sanityCheck.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Plain thread that calls actor1 once on one shared state; t is stored but never read in
     * internalRun, and purge drops all three references so the objects can be collected after the
     * join.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            // The same r is handed to every API-check thread, but only actor1 takes it, so it is
            // the only actor that can write into the result before arbiter runs.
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
     * Same shape as the actor1 thread, but actor2 takes no arguments, so r is held only to be
     * cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Same shape as the actor2 thread, calling actor3 once on the shared state.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Same shape as the actor2 thread, calling actor4 once on the shared state.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Builds one state and one result, runs the four actors on separate threads, and records one
     * outcome; t is passed as null because these threads never read it.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) throws java.lang.Throwable {
        L1_L1__S1__S1__S1_S1_Test s = new L1_L1__S1__S1__S1_S1_Test();
        org.openjdk.evbelix.infra.results.LLL_Result r = new org.openjdk.evbelix.infra.results.LLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t0 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor4(null, s, r);
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        // Joins in order t0 to t3 and rethrows the first throwable found; if t0 failed, t1 to t3
        // are not joined before the exception propagates.
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();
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
        // arbiter runs only after all four joins, so every write the actors made is visible to it;
        // the outcome is then recorded exactly once with weight 1.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over the first iters entries and returns the bytes counted by
     * AllocProfileSupport across that loop; ss and rs must hold at least iters elements.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int iters;
        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }
        @Override
        public long internalRun() {
            // The byte count is read right before and right after the loop, so setup of the thread
            // itself is excluded; for example, 1000 before and 1400 after returns 400.
            long bp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            long ap = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return ap - bp;
        }
        private void evbelix_check_actor1(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor2, which takes no result, so rs is held
     * only to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int iters;
        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }
        @Override
        public long internalRun() {
            long bp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            long ap = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return ap - bp;
        }
        /**
         * Calls actor2 on every state in index order; the loop bound is iters, not ss.length.
         */
        private void evbelix_check_actor2(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor2 resource thread, calling actor3 for each index below iters.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int iters;
        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }
        @Override
        public long internalRun() {
            long bp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iters);
            long ap = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return ap - bp;
        }
        private void evbelix_check_actor3(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor2 resource thread, calling actor4 for each index below iters.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__S1__S1__S1_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int iters;
        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }
        @Override
        public long internalRun() {
            long bp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iters);
            long ap = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return ap - bp;
        }
        private void evbelix_check_actor4(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Estimator handed to config.adjustStrideCount; each runWith call adds bytes to measurement[0]
     * and nanoseconds to measurement[1] with +=, so the caller sees sums over calls unless it
     * resets the array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int count, long[] measurement) {
            // Time and bytes are sampled before the arrays are built, so allocation of the count
            // pairs falls inside the measured span.
            long time1 = System.nanoTime();
            long bytes1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1__S1__S1_S1_Test[] ts = new L1_L1__S1__S1__S1_S1_Test[count];
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLL_Result[count];
            // One fresh state and result per index; all four threads share both arrays and touch
            // the same index c of each.
            for (int i = 0; i < count; i++) {
                L1_L1__S1__S1__S1_S1_Test s = new L1_L1__S1__S1__S1_S1_Test();
                org.openjdk.evbelix.infra.results.LLL_Result r = new org.openjdk.evbelix.infra.results.LLL_Result();
                ts[i] = s;
                rs[i] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ts, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ts, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ts, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ts, rs, count);
            t0.start();
            t1.start();
            t2.start();
            t3.start();
            // Each worker's own byte delta is added as soon as it is joined; an
            // InterruptedException is swallowed, which skips that thread's result and purge and
            // moves on to the next join.
            try {
                t0.join();
                measurement[0] += t0.result();
                t0.purge();
            } catch (InterruptedException ie) {}
            try {
                t1.join();
                measurement[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {}
            try {
                t2.join();
                measurement[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {}
            try {
                t3.join();
                measurement[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {}
            // arbiter runs only after all joins, and every outcome is recorded into the same
            // counter used by the API check.
            for (int i = 0; i < count; i++) {
                ts[i].arbiter(rs[i]);
            }
            for (int i = 0; i < count; i++) {
                counter.record(rs[i], 1);
            }
            long time2 = System.nanoTime();
            long bytes2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // On top of the per-worker deltas, measurement[0] also gets the byte delta seen from
            // this method's own thread across the whole run, and measurement[1] gets the wall time
            // in nanoseconds.
            measurement[0] += (bytes2 - bytes1);
            measurement[1] += (time2 - time1);
        }
    }
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) throws java.lang.Throwable {
        // Any outcomes produced while the estimator runs land in counter, alongside the single
        // outcome from the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> internalRun() {
        // Pairs are laid out as strideCount strides of strideSize entries each; for example,
        // strideSize 100 and strideCount 4 give 400 pairs. The product is int arithmetic.
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        int totalCount = strideSize * strideCount;
        L1_L1__S1__S1__S1_S1_Test[] states = new L1_L1__S1__S1__S1_S1_Test[totalCount];
        org.openjdk.evbelix.infra.results.LLL_Result[] results = new org.openjdk.evbelix.infra.results.LLL_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            states[c] = new L1_L1__S1__S1__S1_S1_Test();
            results[c] = new org.openjdk.evbelix.infra.results.LLL_Result();
        }
        // The WorkerSync is created with stopping false for 4 parties, matching the four workers
        // below, and must be in place before any worker starts, since each worker reads it at
        // once.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so that replacements built at the end of each round
        // keep running until the sleep below ends.
        control.stopping = false;
        // Binding is best effort; any exception from tryBind is ignored and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception pse) {
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(states, results, null));
        threads.add(new EvbelixThread_actor2(states, results, null));
        threads.add(new EvbelixThread_actor3(states, results, null));
        threads.add(new EvbelixThread_actor4(states, results, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> thread : threads) {
            thread.start();
        }
        // The main thread sleeps for config.time ms; with 0 or a negative value it raises stopping
        // at once, and an interrupt also cuts the sleep short.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
}
        }
        // Workers never read control.stopping directly; it only reaches them through the next
        // WorkerSync built in the worker loop. They therefore finish the round in progress, run
        // one more with the new sync, and then exit. The threads are returned unjoined, so the
        // caller must join them and collect their counters.
        control.stopping = true;
        return threads;
    }
    /**
     * Final counterpart of evbelix_consume_reinit. It covers the same index split but leaves
     * states and results as they are.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter, L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_L1__S1__S1__S1_S1_Test s, int totalCount, int threadIndex) {
        // The indices are split into four ranges by integer division; for example, totalCount 10
        // gives [0,2), [2,5), [5,7) and [7,10) for threadIndex 0 to 3. Together they cover every
        // index once with no overlap.
        int chunkBegin = totalCount * threadIndex / 4;
        int chunkEnd = totalCount * (threadIndex + 1) / 4;
        for (int c = chunkBegin; c < chunkEnd; c++) {
            org.openjdk.evbelix.infra.results.LLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Runs between rounds: each worker arbitrates and records only its own quarter, using the
     * split shown for the final method, and then nulls the fields so the next round starts from
     * the same values as a fresh pair.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter, L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_L1__S1__S1__S1_S1_Test s, int totalCount, int threadIndex) {
        int chunkBegin = totalCount * threadIndex / 4;
        int chunkEnd = totalCount * (threadIndex + 1) / 4;
        for (int c = chunkBegin; c < chunkEnd; c++) {
            org.openjdk.evbelix.infra.results.LLL_Result r = rs[c];
            L1_L1__S1__S1__S1_S1_Test s1 = ss[c];
            // The result is recorded before r1 to r3 are nulled, so the counter sees the values
            // that arbiter left.
            s1.arbiter(r);
s1.x1 = null;            counter.record(r, 1);
r.r1 = null;r.r2 = null;r.r3 = null;        }
    }
    /**
     * Inner rather than static class, so it reads the enclosing config, control and workerSync
     * directly; each worker keeps its own Counter and passes it back from internalRun.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
L1_L1__S1__S1__S1_S1_Test[] ss;
org.openjdk.evbelix.infra.results.LLL_Result[] rs;
L1_L1__S1__S1__S1_S1_Test s;        public EvbelixThread_actor1(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_L1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor1");
this.ss = ss;
this.rs = rs;
this.s = s;        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
return evbelix_iteration_actor1();
}
/**
 * Each round sweeps every stride of all totalCount pairs, waiting at a checkpoint after each
 * stride. When a round ends without stopping, the worker consumes and resets its quarter, helps
 * replace the WorkerSync and starts over.
 */
private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor1() {
int strideSize = config.strideSize;
int strideCount = config.strideCount;
int totalCount = strideSize * strideCount;
int chunkSize = strideSize;
org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
if (config.localAffinity) {
    // Slot 0 of localAffinityMap belongs to actor1; the other workers use slots 1 to 3 in actor
    // order.
    org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
}
while (true) {
// Taken once per round, so every checkpoint and the stopping test in this round use the same
// object even if another worker has already stored a replacement.
WorkerSync s = workerSync;
int check = 0;
for (int c = 0; c < totalCount; c += chunkSize) {
    evbelix_stride_actor1(c, c + chunkSize);
    // The target grows by 4 per stride, matching the 4 parties given to WorkerSync; with
    // strideCount 3 the targets are 4, 8 and 12.
    check += 4;
    s.awaitCheckpoint(check);
}
// Tested only after a full sweep, so the last round's outcomes are consumed by the final method
// below without any reset.
if (s.stopping) {
break;
}
// Worker index 0 handles only the first quarter of the indices, so the four workers consume
// disjoint ranges at the same time.
evbelix_consume_reinit(counter, ss, rs, null, totalCount, 0);
// Only a worker for which tryStartUpdate returns true stores a new WorkerSync, and that object
// takes control.stopping as read at that moment; every worker then calls postUpdate on the old
// sync before its next round.
if (s.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); }
s.postUpdate();
}
// Records the last round's quarter without reset and returns this worker's counter for the caller
// to merge.
L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 0);
return counter;
}private void evbelix_stride_actor1(int start, int end) {
// Walks the pairs in [start,end) in index order, calling actor1 with the matching result slot; end
// is at most totalCount because strides are whole multiples of strideSize.
L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
for (int c = start; c < end; c++) {
L1_L1__S1__S1__S1_S1_Test s1 = ss[c];
org.openjdk.evbelix.infra.results.LLL_Result r1 = rs[c];
int ticket = r1.evbelix_trap;
                    s1.actor1(r1);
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
     * Same round structure as actor1's worker, but it calls actor2 with no result and owns the
     * second quarter of the indices.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
L1_L1__S1__S1__S1_S1_Test[] ss;
org.openjdk.evbelix.infra.results.LLL_Result[] rs;
L1_L1__S1__S1__S1_S1_Test s;        public EvbelixThread_actor2(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_L1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor2");
this.ss = ss;
this.rs = rs;
this.s = s;        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
return evbelix_iteration_actor2();
}
private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor2() {
int strideSize = config.strideSize;
int strideCount = config.strideCount;
int totalCount = strideSize * strideCount;
int chunkSize = strideSize;
org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
if (config.localAffinity) {
    // Slot 1 of the affinity map belongs to this worker.
    org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
}
while (true) {
WorkerSync s = workerSync;
int check = 0;
for (int c = 0; c < totalCount; c += chunkSize) {
    evbelix_stride_actor2(c, c + chunkSize);
    check += 4;
    // Each stride ends at the same checkpoint target as in the other three workers, so no worker
    // starts stride k+1 before all four have finished stride k.
    s.awaitCheckpoint(check);
}
if (s.stopping) {
break;
}
// Consumes and resets only the second quarter, threadIndex 1.
evbelix_consume_reinit(counter, ss, rs, null, totalCount, 1);
if (s.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); }
s.postUpdate();
}
// Final pass over the second quarter, with no reset.
L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 1);
return counter;
}private void evbelix_stride_actor2(int start, int end) {
L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
// Calls actor2 on each state in [start,end); no result slot is involved.
for (int c = start; c < end; c++) {
L1_L1__S1__S1__S1_S1_Test s1 = ss[c];
                    s1.actor2();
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
     * Same round structure, calling actor3 and owning the third quarter, threadIndex 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
L1_L1__S1__S1__S1_S1_Test[] ss;
org.openjdk.evbelix.infra.results.LLL_Result[] rs;
L1_L1__S1__S1__S1_S1_Test s;        public EvbelixThread_actor3(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_L1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor3");
this.ss = ss;
this.rs = rs;
this.s = s;        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
return evbelix_iteration_actor3();
}
private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor3() {
int strideSize = config.strideSize;
int strideCount = config.strideCount;
int totalCount = strideSize * strideCount;
int chunkSize = strideSize;
org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
if (config.localAffinity) {
    // Slot 2 of the affinity map belongs to this worker.
    org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
}
while (true) {
WorkerSync s = workerSync;
int check = 0;
for (int c = 0; c < totalCount; c += chunkSize) {
    evbelix_stride_actor3(c, c + chunkSize);
    check += 4;
    s.awaitCheckpoint(check);
}
if (s.stopping) {
break;
}
// Consumes and resets the third quarter before the sync is replaced.
evbelix_consume_reinit(counter, ss, rs, null, totalCount, 2);
if (s.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); }
s.postUpdate();
}
// Final pass over the third quarter, with no reset.
L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 2);
return counter;
}private void evbelix_stride_actor3(int start, int end) {
L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
// Calls actor3 on each state in [start,end).
for (int c = start; c < end; c++) {
L1_L1__S1__S1__S1_S1_Test s1 = ss[c];
                    s1.actor3();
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
     * Same round structure, calling actor4 and owning the last quarter, threadIndex 3, which
     * always ends at totalCount.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
L1_L1__S1__S1__S1_S1_Test[] ss;
org.openjdk.evbelix.infra.results.LLL_Result[] rs;
L1_L1__S1__S1__S1_S1_Test s;        public EvbelixThread_actor4(L1_L1__S1__S1__S1_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, L1_L1__S1__S1__S1_S1_Test s) {
            super("EvbelixThread_actor4");
this.ss = ss;
this.rs = rs;
this.s = s;        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
return evbelix_iteration_actor4();
}
private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor4() {
int strideSize = config.strideSize;
int strideCount = config.strideCount;
int totalCount = strideSize * strideCount;
int chunkSize = strideSize;
org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
if (config.localAffinity) {
    // Slot 3 of the affinity map belongs to this worker.
    org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
}
while (true) {
WorkerSync s = workerSync;
int check = 0;
for (int c = 0; c < totalCount; c += chunkSize) {
    evbelix_stride_actor4(c, c + chunkSize);
    check += 4;
    s.awaitCheckpoint(check);
}
if (s.stopping) {
break;
}
// Consumes and resets the last quarter before the sync is replaced.
evbelix_consume_reinit(counter, ss, rs, null, totalCount, 3);
if (s.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); }
s.postUpdate();
}
// Final pass over the last quarter, with no reset.
L1_L1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 3);
return counter;
}private void evbelix_stride_actor4(int start, int end) {
L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
// Calls actor4 on each state in [start,end).
for (int c = start; c < end; c++) {
L1_L1__S1__S1__S1_S1_Test s1 = ss[c];
                    s1.actor4();
}
}
        @Override
        public void purge() {
            // Drops the array references once the worker is done so the state and result objects
            // can be collected.
            ss = null;
            rs = null;
            s = null;
        }
    }
}
