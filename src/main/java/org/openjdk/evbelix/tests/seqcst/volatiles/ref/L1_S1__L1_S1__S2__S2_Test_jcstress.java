/*
 * Runs a four-actor concurrency test over L1_S1__L1_S1__S2__S2_Test state objects, each paired
 * with an LLLL_Result, and tallies the arbitrated results in Counter instances. sanityCheck first
 * runs each actor once on a single shared pair. It then hands a TestResourceEstimator to
 * config.adjustStrideCount, so any stride count change is in place before internalRun reads it.
 * internalRun allocates strideSize * strideCount pairs and starts four workers that sweep the
 * arrays stride by stride, meeting at checkpoints on the shared volatile workerSync. It raises
 * control.stopping after config.time milliseconds. In each round, each worker arbitrates and
 * records its own quarter of the indices, and one worker installs a fresh WorkerSync carrying the
 * current stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class L1_S1__L1_S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by the four workers: each reads it once per round into a local, and the worker that
     * wins tryStartUpdate replaces it. Volatile makes that replacement visible to the other
     * workers' next read. internalRun assigns it before starting any worker, so the first read
     * never sees a stale object from this run.
     */
    volatile WorkerSync workerSync;

    public L1_S1__L1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Sanity-check wrapper that calls actor1 once with the shared result; the t field is stored
     * and cleared like s and r.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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

    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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

    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 takes no result argument, so r is held here only so that purge can clear it.
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Builds one state and one result, shares them among the four actor threads, and records
     * exactly one outcome with count 1 after arbitration.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the same object as
        // they do in the main run.
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // Joins run in actor order, and the first stored throwable found is rethrown at once;
        // later actors are then neither joined nor purged here. For example, if both actor2 and
        // actor4 fail, actor2's throwable is the one reported.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
        // The arbiter runs only after all four joins, and Thread.join gives it a happens-before
        // edge to every actor's writes.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker that runs actor1 over the first size pairs and returns the bytes
     * allocated while doing so. The figure is the difference of two AllocProfileSupport readings
     * taken on this thread.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so thread start-up before internalRun
            // is not counted in the returned figure.
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        /**
         * Indices run from 0 to size - 1, so both arrays must hold at least size elements; runWith
         * builds them with exactly size.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs, int size) {
            for (int i = 0; i < size; i++) {
                class_ss[i].actor1(class_rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker, but it calls actor2 with each result.
     */
    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs, int size) {
            for (int i = 0; i < size; i++) {
                class_ss[i].actor2(class_rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same shape as the other resource workers, but it calls actor3, which takes no result, so rs
     * is held only to be cleared.
     */
    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs, int size) {
            for (int i = 0; i < size; i++) {
                class_ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor3 resource worker, but it calls actor4.
     */
    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss,
                org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs, int size) {
            for (int i = 0; i < size; i++) {
                class_ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial run of size pairs for config.adjustStrideCount: out[0] gathers allocated
     * bytes and out[1] gathers elapsed nanoseconds. Values are added rather than assigned, so a
     * caller can sum several calls into one array.
     */
    private static class TestResourceEstimator implements ResourceEstimator  {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] out) {
            long startMem = 0;
            long endMem = 0;
            long startTime = System.nanoTime();

                // Taken before the arrays are built, so out[0] also counts the two arrays and the
                // size pairs allocated on this thread.
                startMem = AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // All four workers receive the same arrays, so each index is acted on by every actor,
            // as in the main run.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // Each worker's own allocation figure is added to out[0] after its join. An
            // InterruptedException skips both the add and the purge for that worker.
            try { a1.join(); out[0] += a1.result(); a1.purge(); } catch (InterruptedException e) { /* ignore */ }
            try { a2.join(); out[0] += a2.result(); a2.purge(); } catch (InterruptedException e) { /* ignore */ }
            try { a3.join(); out[0] += a3.result(); a3.purge(); } catch (InterruptedException e) { /* ignore */ }
            try { a4.join(); out[0] += a4.result(); a4.purge(); } catch (InterruptedException e) { /* ignore */ }
            // Arbitration starts only after every join has been attempted. The size results are
            // then recorded with count 1 into the counter given to sanityCheck, so trial outcomes
            // also enter that tally.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            // endTime is read after recording, so out[1] spans allocation, the four threads,
            // arbitration and recording.
            long endTime = System.nanoTime();

                endMem = AllocProfileSupport.getAllocatedBytes();

            // For example, if the workers report 1000 bytes and this thread measures 5000, out[0]
            // grows by 6000.
            out[0] += (endMem - startMem);
            out[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // adjustStrideCount receives the estimator and may call runWith with sizes of its
        // choosing; the resulting config.strideCount is what internalRun later reads.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // This uses the stride count after evbelix_sanityCheck_Resource may have adjusted it. The
        // arrays hold every object for a whole round.
        int total = config.strideSize * config.strideCount;

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;

        // One pair per index is allocated up front. The same objects are reused in every round,
        // with evbelix_consume_reinit clearing their fields between rounds.
        ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[total];
        rs = new org.openjdk.evbelix.infra.results.LLLL_Result[total];
        for (int i = 0; i < total; i++) {
            ss[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.LLLL_Result();
        }

        // Created before any worker starts, with the stop flag false and a party count of 4 to
        // match the four workers. Each later replacement copies control.stopping at the moment it
        // is built.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset here so that whatever control.stopping held before this call is not copied into
        // the first replacement WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore, continue as is
            }
        }

        // Each worker class hard-codes its own index, 0 to 3, for its consume slice and its
        // localAffinityMap entry.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // With config.time of zero or less there is no sleep, and the stop flag is raised right
        // after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do not care, moving on
            }
        }
        // Only the shared flag is raised here. Workers learn of it through the next WorkerSync one
        // of them builds, and this method returns while they may still be running.
        control.stopping = true;
        return threads;
    }

    /**
     * Consumer for the final round: it arbitrates and records worker number's quarter of the pairs
     * without clearing any fields, since no later round reuses them.
     */
    static public void evbelix_ni_consume_final(
            Counter<LLLL_Result> counter,
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss,
            org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs,
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t, int total, int number) {
        // Integer slicing gives contiguous, non-overlapping ranges that together cover 0 to total
        // - 1. For total = 10, worker 0 gets 0..1, worker 1 gets 2..4, worker 2 gets 5..6 and
        // worker 3 gets 7..9. The products require total * 4 to fit in an int.
        int start = total * number / 4;
        int end = total * (number + 1) / 4;
        // Called only after this worker has passed the round's last awaitCheckpoint.
        for (int i = start; i < end; i++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = class_rs[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s = class_ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    static public void evbelix_consume_reinit(
            Counter<LLLL_Result> counter,
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss,
            org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs,
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t, int total, int number) {
        // The slice here is the same as in evbelix_ni_consume_final, so every index is consumed
        // by exactly one worker per round.
        int start = total * number / 4;
        int end = total * (number + 1) / 4;
        for (int i = start; i < end; i++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = class_rs[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s = class_ss[i];
            s.arbiter(r);
            // State fields are cleared after the arbiter has read them, so the next round's actors
            // start from null references.
            s.x1 = null;
            s.x2 = null;
            // The result is recorded before r1 to r4 are cleared, so the counter sees this round's
            // values. Swapping these steps would hand record a result whose fields are already
            // null.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Main worker for actor1. It is an inner class so it can read config, control and the shared
     * workerSync of the enclosing runner. It returns its own Counter, which holds only the results
     * from its quarter of the indices.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t;

        public EvbelixThread_actor1(
                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss,
                                     org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
          return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until the WorkerSync read for a round has stopping set. Each
         * round sweeps every index once with actor1 and then consumes slice 0.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int total = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            // Binds this thread to entry 0 of localAffinityMap; the other three workers use
            // entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The volatile field is read once per round, so every checkpoint, the stop test
                // and postUpdate of a round use the same WorkerSync even after a worker installs
                // the next one.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // total is a whole multiple of stride, so c + stride never passes total. With
                // strideSize 3 and strideCount 2, a round covers [0,3) and then [3,6), awaiting
                // checkpoints 4 and 8.
                for (int c = 0; c < total; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The target rises by 4, the party count given to WorkerSync, once per stride;
                    // all four workers step through the same sequence of targets.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Checked only after a full sweep, so even the last round runs every stride before
                // its final consume.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, total, 0);
                    break;
                }

                // Resets only this worker's quarter; the other three workers reset theirs, so
                // together they reset the whole arrays before the next sweep.
                evbelix_consume_reinit(counter, ss, rs, t, total, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping at that moment. Once that copy is true, the
                // round run under the new sync is the last one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls this, whether or not it won the update, before the next
                // iteration rereads workerSync.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on indices start to end - 1, reading through local copies of the array
         * fields.
         */
        private void evbelix_stride_actor1(
                 int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss = ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s = class_ss[c];
                org.openjdk.evbelix.infra.results.LLLL_Result r = class_rs[c];
                int marker = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same structure as the actor1 worker, but it calls actor2, binds to localAffinityMap[1] and
     * consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t;

        public EvbelixThread_actor2(
                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss,
                                     org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
          return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int total = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < total; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, total, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, t, total, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(
                 int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss = ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test s = class_ss[c];
                org.openjdk.evbelix.infra.results.LLLL_Result r = class_rs[c];
                int marker = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Worker for actor3: it consumes slice 2 and binds to affinity entry 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t;

        public EvbelixThread_actor3(
                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss,
                                     org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
          return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int total = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < total; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, total, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, t, total, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor3(
                 int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss = ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs = rs;

            for (int c = start; c < end; c++) {
                // Only actor3 is called per index; the rs array is not read during this stride.
                class_ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Worker for actor4: it consumes slice 3, the last quarter up to total, and binds to affinity
     * entry 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t;

        public EvbelixThread_actor4(
                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] ss,
                                     org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
          return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int total = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < total; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, total, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, t, total, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor4(
                 int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L1_S1__S2__S2_Test[] class_ss = ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] class_rs = rs;

            for (int c = start; c < end; c++) {
                // actor4 takes no result argument, so, as in the actor3 worker, results enter only
                // at arbitration.
                class_ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

}
