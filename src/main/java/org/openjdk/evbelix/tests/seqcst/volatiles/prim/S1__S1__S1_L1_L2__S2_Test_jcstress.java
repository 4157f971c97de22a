/*
 * Drives a four-actor concurrency test over a preallocated array of S1__S1__S1_L1_L2__S2_Test
 * instances paired with IIII_Result slots, and counts how often each result occurs. sanityCheck
 * first runs each actor once on a single instance. It then lets the config size the strides
 * through an estimator that times a trial run and adds up allocated bytes. internalRun builds
 * strideSize * strideCount instance/result pairs, starts one CounterThread per actor, sleeps for
 * config.time and then raises control.stopping. Each worker runs its actor over every stride and
 * meets the others at checkpoints on the shared workerSync. It then arbitrates, records and resets
 * its own quarter of the array before the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;

/**
 * The runner fixes the actor count at four, and that count is repeated in the WorkerSync
 * constructor calls, the checkpoint step and the quarter split in the consume methods, so all of
 * them must change together.
 */
public final class S1__S1__S1_L1_L2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {

    /**
     * Each worker reads this at the start of every pass, and only the worker whose tryStartUpdate
     * succeeds replaces it between passes; being volatile, the replacement is seen by the other
     * three on their next read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1__S1__S1_L1_L2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a throwable from any actor propagates out of this method before
     * the resource check is reached.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance; t and r are only held here and are dropped by
     * purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L1_L2__S2_Test t;
        S1__S1__S1_L1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1_L2__S2_Test t, S1__S1__S1_L1_L2__S2_Test s, IIII_Result r) {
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
         * Clearing the references after join lets the tested instance and result be collected even
         * while this thread object is still reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L1_L2__S2_Test t;
        S1__S1__S1_L1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1_L2__S2_Test t, S1__S1__S1_L1_L2__S2_Test s, IIII_Result r) {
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
     * The only API-check actor that takes the result object, passing r into actor3 so that it can
     * write its observations.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L1_L2__S2_Test t;
        S1__S1__S1_L1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1_L2__S2_Test t, S1__S1__S1_L1_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L1_L2__S2_Test t;
        S1__S1__S1_L1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1_L2__S2_Test t, S1__S1__S1_L1_L2__S2_Test s, IIII_Result r) {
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
     * Runs all four actors exactly once against one fresh instance and one result, then arbitrates
     * and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        S1__S1__S1_L1_L2__S2_Test s = new S1__S1__S1_L1_L2__S2_Test();
        IIII_Result r = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four are started before any join, so the actors can overlap on the same instance
        // instead of running one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in actor order, and the first stored throwable found in that order is
        // rethrown at once, so the threads after it are neither joined nor purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins, and Thread.join makes every actor write visible
        // to this thread.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first s instances and returns the difference in getAllocatedBytes taken
     * around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, s);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Only ss is used here; rs is carried so all four check threads share one constructor
         * shape, and actor3 is the only actor that uses it.
         */
        private void evbelix_check_actor1(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 check thread, but it calls actor2 on each of the s instances.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, s);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, s);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Each instance gets its own result slot rs[i], matching the index pairing built in
         * runWith.
         */
        private void evbelix_check_actor3(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same pattern, calling actor4 on each of the s instances and reporting the allocation delta
     * measured around its loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, s);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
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
     * Lets the config try a given stride size on a trial run; the outcomes of that run are
     * recorded into the same counter as the real results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * bytes[0] and bytes[1] are accumulators and are added to, never overwritten, so the
         * caller must zero them or read the deltas itself. With s = 0 the arrays are empty, every
         * loop is skipped and only the elapsed time and allocation are added.
         */
        @Override
        public void runWith(int s, long[] bytes) {
            // The start time and allocation are taken before the arrays are created, so the totals
            // at the end include building the instances as well as running and recording them.
            long lastNs = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L1_L2__S2_Test[] ss = new S1__S1__S1_L1_L2__S2_Test[s];
            IIII_Result[] rs = new IIII_Result[s];
            for (int i = 0; i < s; i++) {
                S1__S1__S1_L1_L2__S2_Test t = new S1__S1__S1_L1_L2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = t;
                rs[i] = r;
            }
            // Each thread gets the same arrays and size, so all four actors run over the same s
            // instances in the same index order.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, s);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, the catch leaves that thread's figure out of bytes[0] and
            // skips its purge, and the next thread is then handled as usual.
            try {
                t1.join();
                bytes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                bytes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                bytes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                bytes[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // Arbitration waits until all four joins are done, so each result slot holds the
            // writes of every actor for that index.
            for (int i = 0; i < s; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Each of the s outcomes adds 1 to the counter, so a trial run with s = 1000 records
            // 1000 results.
            for (int i = 0; i < s; i++) {
                counter.record(rs[i], 1);
            }
            long currentNs = System.nanoTime();
            long currentAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // This adds the allocation difference over the whole call on top of the four
            // per-thread figures already added, and bytes[1] receives the elapsed nanoseconds. For
            // example, a run starting at 5_000 ns and ending at 905_000 ns adds 900_000.
            bytes[0] += currentAlloc - startAlloc;
            bytes[1] += currentNs - lastNs;
        }
    }

    /**
     * The config calls the estimator with trial sizes of its own choosing and fixes strideSize and
     * strideCount, which internalRun then reads.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started threads without joining them, so their counters are still being
     * filled when this method returns.
     */
    @Override
    public java.util.ArrayList<CounterThread<IIII_Result>> internalRun() {
        // With strideSize 100 and strideCount 5, totalSize is 500, and each worker makes 5 strides
        // of 100 per pass.
        int totalSize = config.strideSize * config.strideCount;
        S1__S1__S1_L1_L2__S2_Test[] ss = new S1__S1__S1_L1_L2__S2_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];
        // All pairs are created before any worker starts, so no worker allocates a test instance
        // during a pass; later passes reuse them after consume_reinit resets them.
        for (int c = 0; c < totalSize; c++) {
            S1__S1__S1_L1_L2__S2_Test s = new S1__S1__S1_L1_L2__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first sync is built with false and 4, so every worker finishes at least one full
        // pass before any stop can be seen.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind this thread is swallowed and the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        // The third constructor argument is null for all four workers; they index ss and rs
        // directly.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // With config.time at 0 or below there is no sleep and stopping is raised right after the
        // starts. Even then the first pass runs on the sync built with false, and the replacement
        // sync is built after stopping was raised, so the workers return at the end of the second
        // pass.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // A replacement sync built from now on takes true as its first argument, which is how the
        // workers later see the stop through sync.stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the slice owned by tid without resetting it, since no pass follows.
     * The integer division splits the array with no gaps or overlap: for totalSize = 10, tid 0
     * gets 0..1, tid 1 gets 2..4, tid 2 gets 5..6 and tid 3 gets 7..9.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter, S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L1_L2__S2_Test s, int totalSize, int tid) {
        int from = tid * totalSize / 4;
        int to = (tid + 1) * totalSize / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but each pair is also cleared, so the next pass
     * starts from zeroed fields in both the instance and the result.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter, S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L1_L2__S2_Test s, int totalSize, int tid) {
        int from = tid * totalSize / 4;
        int to = (tid + 1) * totalSize / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            S1__S1__S1_L1_L2__S2_Test tt = ss[c];
            
            // arbiter must read the instance and result before any field below is zeroed.
            tt.arbiter(r);
            
            // x1 and x2 are set back to 0, so the next pass starts from the same state as a
            // freshly constructed instance.
            tt.x1 = 0;
            tt.x2 = 0;
            
            // The result is recorded before r1 to r4 are cleared; recording after the clear would
            // count every outcome as all zeros.
            counter.record(r, 1);
            
            r.r1 = 0;
            
            r.r2 = 0;
            
            r.r3 = 0;
            
            r.r4 = 0;
            
        }
    }

    /**
     * An inner class, so it reads the enclosing runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L1_L2__S2_Test s;

        public EvbelixThread_actor1(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L1_L2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Every pass covers all strides, then either returns the counter (when the sync says
         * stopping) or consumes slice 0 and waits for the sync to be swapped.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSizeLocal = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass, so a replacement installed by another worker
                // during this pass is not picked up until the next pass begins.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int co = 0;
                // co grows by 4 per stride: 4, 8, 12 and so on. The other three workers pass the
                // same values, so the checkpoints match stride by stride.
                for (int c = 0; c < totalSize; c += strideSizeLocal) {
                    evbelix_stride_actor1(c, c+strideSizeLocal);
                    co += 4;
                    sync.awaitCheckpoint(co);
                }
                // Checked only after the last stride, so a stop request never cuts a pass short
                // and every recorded result comes from a complete pass.
                if (sync.stopping) {
                    S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }
                // Slice 0 is this thread's quarter; the other workers consume slices 1 to 3 at the
                // same point, so all four slices together cover the whole array once.
                S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next sync, copying the
                // current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, including the one that swapped the sync, before the loop
                // reads workerSync again.
                sync.postUpdate();
            }
        }

        /**
         * Covers indices sS up to sE - 1. The end is c + strideSize, so a stride never runs past
         * totalSize, because totalSize is a whole multiple of strideSize.
         */
        private void evbelix_stride_actor1(int sS, int sE) {
            S1__S1__S1_L1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int c = sS; c < sE; c++) {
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
     * Same loop structure as actor1, running actor2, binding to affinity slot 1 and consuming
     * slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L1_L2__S2_Test s;

        public EvbelixThread_actor2(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L1_L2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSizeLocal = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Index 1 of localAffinityMap belongs to this second worker.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int co = 0;
                for (int c = 0; c < totalSize; c += strideSizeLocal) {
                    evbelix_stride_actor2(c, c+strideSizeLocal);
                    co += 4;
                    sync.awaitCheckpoint(co);
                }
                if (sync.stopping) {
                    S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }
                // Slice 1 runs from totalSize/4 up to, but not including, 2*totalSize/4.
                S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int sS, int sE) {
            S1__S1__S1_L1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int c = sS; c < sE; c++) {
                ss[c].actor2();
                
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
     * Same loop structure, running actor3 with each instance's own result slot, binding to
     * affinity slot 2 and consuming slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L1_L2__S2_Test s;

        public EvbelixThread_actor3(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L1_L2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSizeLocal = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int co = 0;
                for (int c = 0; c < totalSize; c += strideSizeLocal) {
                    evbelix_stride_actor3(c, c+strideSizeLocal);
                    co += 4;
                    sync.awaitCheckpoint(co);
                }
                if (sync.stopping) {
                    S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }
                S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Reads instance and result by the same index c, keeping each actor3 call paired with the
         * result that arbiter and the counter later use for that instance.
         */
        private void evbelix_stride_actor3(int sS, int sE) {
            S1__S1__S1_L1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = sS; c < sE; c++) {
                S1__S1__S1_L1_L2__S2_Test tt = ss[c];
                IIII_Result r = rs[c];
                int rT = r.evbelix_trap;
                tt.actor3(r);
                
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
     * Same loop structure, running actor4, binding to affinity slot 3 and consuming slice 3, the
     * last quarter up to totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L1_L2__S2_Test s;

        public EvbelixThread_actor4(S1__S1__S1_L1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L1_L2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSizeLocal = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Index 3 of localAffinityMap belongs to this fourth worker.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int co = 0;
                for (int c = 0; c < totalSize; c += strideSizeLocal) {
                    evbelix_stride_actor4(c, c+strideSizeLocal);
                    co += 4;
                    sync.awaitCheckpoint(co);
                }
                if (sync.stopping) {
                    S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }
                // Slice 3 ends exactly at totalSize, so it picks up any remainder left by the
                // integer division.
                S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int sS, int sE) {
            S1__S1__S1_L1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int c = sS; c < sE; c++) {
                ss[c].actor4();
                
            }
            
        }

        /**
         * Drops the shared arrays from this thread object once it is done, so they can be
         * collected even if the thread object is kept.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
