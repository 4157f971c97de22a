/*
 * Runs a two-thread stress of ShortTest, in which one thread calls actor1 and the other calls
 * actor2(r) on the same instances, and it tallies the S_Result values they leave. sanityCheck
 * first runs both actors once on a single instance. It then lets config.adjustStrideCount size the
 * run through TestResourceEstimator, which measures time and allocation for batches of sz
 * instances. internalRun fills totalStrides instance/result pairs, starts the two CounterThreads,
 * sleeps for config.time milliseconds and then raises control.stopping. Each worker walks every
 * stride and meets the other at WorkerSync checkpoints; that stop flag reaches the workers only
 * through a fresh WorkerSync built at the end of a round.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.little.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class ShortTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.S_Result> {

    /**
     * Both workers read this at the top of each round, and whichever wins tryStartUpdate replaces
     * it; volatile makes the new instance visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> cnt) throws Throwable {
        // The API check runs before the resource check, so a failure of a single actor call is
        // thrown before any stride sizing starts.
        evbelix_sanityCheck_API(cnt);        evbelix_sanityCheck_Resource(cnt);
    }

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        /**
         * Only s and r are used by internalRun; t is passed as null by evbelix_sanityCheck_API.
         */
        ShortTest t, s; org.openjdk.evbelix.infra.results.S_Result r;
        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, org.openjdk.evbelix.infra.results.S_Result r){
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        public void internalRun() {
            s.actor1();
        }
        @Override
        public void purge() {
            // Clearing the references lets the instance and result be collected even if the thread
            // object is still reachable.
            t = null; s = null; r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        ShortTest t, s; org.openjdk.evbelix.infra.results.S_Result r;
        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, org.openjdk.evbelix.infra.results.S_Result r){
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        public void internalRun() {
            // actor2 is the only actor that writes into the shared result r.
            s.actor2(r);
        }
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> cnt) throws Throwable {
        ShortTest target = new ShortTest();
        org.openjdk.evbelix.infra.results.S_Result r = new org.openjdk.evbelix.infra.results.S_Result();
        org.openjdk.evbelix.infra.runners.VoidThread a, b;
        // Both threads share one target and one result, so the recorded value reflects one
        // concurrent pair of calls.
        a = new EvbelixThread_APICheck_actor1(null, target, r);
        b = new EvbelixThread_APICheck_actor2(null, target, r);
        // a is joined and checked before b is joined, so a throwable from a is rethrown even if b
        // also failed.
        a.start(); b.start(); a.join(); if (a.throwable() != null) throw a.throwable(); a.purge();
        b.join(); if (b.throwable() != null) throw b.throwable(); b.purge();
        // Exactly one outcome is recorded, with count 1, after both threads have finished.
        cnt.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        /**
         * Returns the allocation delta measured around the loop only, so thread start-up cost is
         * not part of the result.
         */
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }
        private void evbelix_check_actor1(ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            // Walks all size instances in order; the rs array is carried but not read by actor1.
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        ShortTest[] ss;
        org.openjdk.evbelix.infra.results.S_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }
        private void evbelix_check_actor2(ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Pairs instance c with result c, the same index pairing used by the main run.
                ss[c].actor2(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> cnt;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> cnt){
            this.cnt = cnt;
        }

        @Override
        public void runWith(int sz, long[] est) {
            long startNanos = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Allocation of the sz pairs happens after startBytes is read, so it is counted in the
            // final est[0] delta.
            ShortTest[] ss = new ShortTest[sz];
            org.openjdk.evbelix.infra.results.S_Result[] rs = new org.openjdk.evbelix.infra.results.S_Result[sz];

            for (int c = 0; c < sz; c++) {
                ShortTest s = new ShortTest();
                org.openjdk.evbelix.infra.results.S_Result r = new org.openjdk.evbelix.infra.results.S_Result();
                ss[c] = s;                rs[c] = r;            }

            org.openjdk.evbelix.infra.runners.LongThread a, b;

            a = new EvbelixThread_ResourceCheck_actor1(ss, rs, sz);
            b = new EvbelixThread_ResourceCheck_actor2(ss, rs, sz);
            a.start(); b.start();
            // Each thread's own allocation delta is added here, on top of the whole-run delta
            // added at the end.
            try { a.join(); est[0] += a.result(); a.purge(); } catch (InterruptedException e) { }
            try { b.join(); est[0] += b.result(); b.purge(); } catch (InterruptedException e) { }

            // Results are recorded only after both joins, so every slot holds its final value.
            for (int c = 0; c < sz; c++) {
                cnt.record(rs[c], 1);            }

            long endNanos = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // For example, if startBytes is 1000 and endBytes is 5000, est[0] grows by 4000 in
            // addition to the per-thread figures.
            est[0] += (endBytes - startBytes);
            est[1] += (endNanos - startNanos);
        }
    }


    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> cnt) throws Throwable {
        // adjustStrideCount drives runWith with its chosen sizes; each call also records outcomes
        // into cnt.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }


    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.S_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 instance/result pairs shared by
        // both workers.
        int totalStrides = config.strideSize * config.strideCount;

        ShortTest[] ss = new ShortTest[totalStrides];
        org.openjdk.evbelix.infra.results.S_Result[] rs = new org.openjdk.evbelix.infra.results.S_Result[totalStrides];

        for (int c = 0; c < totalStrides; c++) {
            ShortTest s = new ShortTest();
            org.openjdk.evbelix.infra.results.S_Result r = new org.openjdk.evbelix.infra.results.S_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The sync is created before the threads start, so their first read of workerSync sees a
        // valid instance with stopping false.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failure to bind is ignored, and the run continues unbound.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.S_Result>> threads = new ArrayList<>(2);

        // The third constructor argument is null; the workers never read their t field.
        threads.add(new EvbelixThread_actor1(ss, rs, null));        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.S_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, so stopping is raised at once and the workers
        // stop after their first full round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // This flag is not read by the workers directly; it takes effect when the next WorkerSync
        // is built from it.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> cnt, ShortTest[] s, org.openjdk.evbelix.infra.results.S_Result[] r, ShortTest x, int totalStrides, int threadId) {
        // Integer division splits the pairs in two: for totalStrides 5, thread 0 takes [0,2) and
        // thread 1 takes [2,5), so odd totals still cover every index.
        int MIN = threadId * totalStrides / 2;
        int MAX = (threadId + 1) * totalStrides / 2;
        for (int c = MIN; c < MAX; c++) {
            org.openjdk.evbelix.infra.results.S_Result rr = r[c];
            ShortTest ss = s[c];
            cnt.record(rr, 1);
            }
        }

    /**
     * Unlike the final consume, this replaces each instance in the thread's half with a new
     * ShortTest and zeroes r1, so the next round starts from fresh state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> cnt, ShortTest[] s, org.openjdk.evbelix.infra.results.S_Result[] r, ShortTest x, int totalStrides, int threadId) {
        int MIN = threadId * totalStrides / 2;
        int MAX = (threadId + 1) * totalStrides / 2;
        for (int c = MIN; c < MAX; c++) {
            org.openjdk.evbelix.infra.results.S_Result rr = r[c];
            ShortTest ss = s[c];
            ss = new ShortTest();
            s[c] = ss;
            cnt.record(rr, 1);
            // The reset follows record, so the counted value is the one left by the round just
            // finished.
            rr.r1 = 0;
            }
        }

    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.S_Result> {
        ShortTest[] ss;        org.openjdk.evbelix.infra.results.S_Result[] rs;        ShortTest t;
        public EvbelixThread_actor1(ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, ShortTest s){
            super("EvbelixThread_actor1");
            this.ss = ss;            this.rs = rs;            this.t = s;
        }
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> evbelix_iteration_actor1() {
            // Recomputed from config with the same formula as internalRun, so the stride walk
            // matches the array length.
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1, and slot 1 to actor2.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round, so a replacement published mid-round is used
                // only from the next round.
                WorkerSync sync = workerSync;
                int actionA = 0;                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint target rises by 2 per stride, for example 2, 4 and 6 over
                    // three strides, and both workers pass the same sequence.
                    actionA += 2;                    sync.awaitCheckpoint(actionA);
                }

                // A stopping sync ends the loop after a full round; the final consume records
                // without reinitialising, since no further round will run.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalStrides, 0);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalStrides, 0);

                // Only the thread for which tryStartUpdate returns true builds the next sync,
                // copying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // postUpdate runs on both threads whether or not they built the new sync.
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor1(int c, int al) {
            // Array fields are copied to locals before the loop; this stride touches indices c up
            // to al-1.
            ShortTest[] ss = this.ss;            org.openjdk.evbelix.infra.results.S_Result[] rs = this.rs;            for (int i = c; i < al; i++) {
                ss[i].actor1();            }
        }
        @Override
        public void purge() {
            ss = null; rs = null; t = null;
        }
    }
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.S_Result> {
        ShortTest[] ss;        org.openjdk.evbelix.infra.results.S_Result[] rs;        ShortTest t;
        public EvbelixThread_actor2(ShortTest[] ss, org.openjdk.evbelix.infra.results.S_Result[] rs, ShortTest s){
            super("EvbelixThread_actor2");
            this.ss = ss;            this.rs = rs;            this.t = s;
        }
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.S_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Binds to the second affinity slot, the counterpart of actor1's slot 0.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int actionA = 0;                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    actionA += 2;                    sync.awaitCheckpoint(actionA);
                }

                if (sync.stopping) {
                    // Thread id 1 selects the upper half of the arrays, so the two workers record
                    // disjoint ranges.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalStrides, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalStrides, 1);

                if (sync.tryStartUpdate()) {
                    // Same handoff as in actor1: the sync that wins creates the replacement
                    // carrying the current stop flag.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int c, int al) {
            ShortTest[] ss = this.ss;            org.openjdk.evbelix.infra.results.S_Result[] rs = this.rs;            for (int i = c; i < al; i++) {
                ShortTest s = ss[i];
                org.openjdk.evbelix.infra.results.S_Result r = rs[i];
                int _r = r.evbelix_trap;
                // Each call writes its outcome into the result paired by index with the instance.
                s.actor2(r);            }
        }
        @Override
        public void purge() {
            ss = null; rs = null; t = null;
        }
    }


}
