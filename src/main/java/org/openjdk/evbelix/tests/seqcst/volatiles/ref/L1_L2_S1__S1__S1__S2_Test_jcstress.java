/*
 * Runs a four-actor concurrency test over L1_L2_S1__S1__S1__S2_Test objects and tallies each
 * outcome held in an LLLL_Result. Before the timed run, sanityCheck runs every actor once on a
 * single instance and then measures allocation and time for the stride-count tuning. internalRun
 * allocates one test object and one result per slot and starts four worker threads. Each worker
 * applies its own actor to every slot, stride by stride, meeting the other workers at a WorkerSync
 * checkpoint after each stride. After each full pass, every worker judges and counts its own
 * quarter of the slots, and the run stops once the stop flag reaches a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.infra.results.LLLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

/**
 * Runner bound to LLLL_Result, so every Counter and every result slot in this class holds
 * four-field outcomes.
 */
public final class L1_L2_S1__S1__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LLLL_Result> {

    /**
     * Shared round barrier for the four workers. Each worker reads it once at the start of a
     * round, and between rounds exactly one worker swaps in a new instance, so the field is
     * volatile to make the swap visible to the others.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_L2_S1__S1__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Two checks run in order. The API check runs each actor once and fails by rethrowing an
     * actor's exception; the resource check then runs the same actors over many instances so the
     * configuration can resize strides. Both record their outcomes into the supplied counter.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check that calls actor1 on a shared instance. actor1 is the only
     * actor that receives the result object; the other three actors act on the test instance
     * alone.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, LLLL_Result r) {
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
         * Drops the references once the thread has been joined, so the test instance and result
         * can be collected even while the thread object is still reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, LLLL_Result r) {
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
     * Runs all four actors on one fresh instance and one result, each in its own thread. The
     * threads race, so the recorded outcome is whatever interleaving happened, and it is counted
     * once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLLL_Result> counter) throws Throwable {
        L1_L2_S1__S1__S1__S2_Test s = new L1_L2_S1__S1__S1__S2_Test();
        LLLL_Result r = new LLLL_Result();
        // The first constructor argument is passed as null. Only s and r are used by internalRun.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap instead of
        // running one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in fixed order and rethrows the first stored throwable found in that order. If t1
        // fails, t2 to t4 are left unjoined and unpurged.
        t1.join();
        if (t1.throwable() != null)         throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null)         throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null)         throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null)         throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effect before the
        // result is recorded.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check thread that runs actor1 over the first size slots and returns the bytes
     * allocated while doing so, as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Result is the byte count after the loop minus the count before it; for example, 1000
         * before and 1480 after yields 480.
         */
        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * The bound j is the size passed in, so exactly the slots 0 to j-1 are used, and both
         * arrays must be at least that long.
         */
        private void evbelix_check_actor1(L1_L2_S1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int j) {
            for (int i = 0; i < j; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 variant, except that actor2 takes no result, so rs is held only to be
     * cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L2_S1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int j) {
            for (int i = 0; i < j; i++) {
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
        L1_L2_S1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L2_S1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int j) {
            for (int i = 0; i < j; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_S1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2_S1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int j) {
            for (int i = 0; i < j; i++) {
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
     * Supplies the configuration with a cost probe: for a given slot count, it runs the whole test
     * once and adds bytes and nanoseconds to a two-element accumulator.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<LLLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * resources[0] collects allocated bytes and resources[1] collects elapsed nanoseconds.
         * Both are added to rather than set, so the caller can sum several calls into one array.
         */
        @Override
        public void runWith(int value, long[] resources) {
            long startTime = System.nanoTime();
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Builds value fresh test objects and results up front, the same layout that
            // internalRun uses, so the measured run matches the real one in size.
            L1_L2_S1__S1__S1__S2_Test[] ss = new L1_L2_S1__S1__S1__S2_Test[value];
            LLLL_Result[] rs = new LLLL_Result[value];
            for (int c = 0; c < value; c++) {
                L1_L2_S1__S1__S1__S2_Test s = new L1_L2_S1__S1__S1__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads share the same arrays and each walks every slot, so each slot sees
            // all four actors.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, value);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, value);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, value);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, value);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed. That thread's byte count is then not added and it
            // is not purged, and the method moves on to the next thread.
            try {
                t1.join();
                resources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                resources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                resources[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                resources[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Every slot is judged only after all joins, and recording follows as a separate pass.
            for (int c = 0; c < value; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < value; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Adds the whole-method allocation on top of the per-thread counts summed above, so
            // resources[0] includes both the arrays built here and the bytes reported by each
            // actor thread.
            resources[0] += endMem - startMem;
            resources[1] += endTime - startTime;
        }
    }

    /**
     * Only builds the estimator and hands it over; how many times runWith is called and how
     * strides change is decided by adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LLLL_Result> counter) throws Throwable {
        org.openjdk.evbelix.infra.runners.ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public java.util.ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Number of slots per round; for example, strideSize 256 and strideCount 40 give 10240
        // test-and-result pairs, reused in every round.
        int len = config.strideSize * config.strideCount;
        L1_L2_S1__S1__S1__S2_Test[] ss = new L1_L2_S1__S1__S1__S2_Test[len];
        LLLL_Result[] rs = new LLLL_Result[len];
        for (int c = 0; c < len; c++) {
            L1_L2_S1__S1__S1__S2_Test s = new L1_L2_S1__S1__S1__S2_Test();
            LLLL_Result r = new LLLL_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first barrier is built with its stopping flag false and a party count of 4, one for
        // each worker started below.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Stays null and is passed as each worker's test field; the workers only use the ss and rs
        // arrays.
        L1_L2_S1__S1__S1__S2_Test s = null;

        // Cleared before the workers start. Workers never read it directly; its value is copied
        // into each replacement WorkerSync between rounds.
        control.stopping = false;
        // Binds the current thread if local affinity is on. Any exception from tryBind is
        // discarded and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Returned to the caller with all four threads already started; their counters become
        // available from each CounterThread once its internalRun returns.
        java.util.ArrayList<CounterThread<LLLL_Result>> list = new java.util.ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, s));
        list.add(new EvbelixThread_actor2(ss, rs, s));
        list.add(new EvbelixThread_actor3(ss, rs, s));
        list.add(new EvbelixThread_actor4(ss, rs, s));
        for (CounterThread t : list)            t.start();

        // With time 0 or less there is no sleep, so stopping is set at once and the workers finish
        // after the round in which the next WorkerSync picks the flag up.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Takes effect only through the next WorkerSync that a worker builds, so workers complete
        // at least the current round and often one more.
        control.stopping = true;

        return list;
    }

    /**
     * Final pass for one worker: judges and records its share of slots without clearing them.
     * Chunk bounds use integer division, so for len 10 the four chunks are 0 to 2, 2 to 5, 5 to 7
     * and 7 to 10, which cover every slot once with no overlap.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLLL_Result> counter,
                                                 L1_L2_S1__S1__S1__S2_Test[] ss,
                                                 LLLL_Result[] rs,
                                                 L1_L2_S1__S1__S1__S2_Test s, int len, int chunkNum) {
        int totalThreadNum = 4;
        // The product len * chunkNum is taken before dividing so the leftover slots spread across
        // chunks instead of all landing in the last one.
        int chunkStart = (len * chunkNum) / totalThreadNum;
        int chunkEnd = (len * (chunkNum + 1)) / totalThreadNum;
        for (int c = chunkStart; c < chunkEnd; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same chunk split as the final pass, but after recording it resets the test and result fields
     * so the slots can be reused in the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLLL_Result> counter,
                                               L1_L2_S1__S1__S1__S2_Test[] ss,
                                               LLLL_Result[] rs,
                                               L1_L2_S1__S1__S1__S2_Test s, int len, int chunkNum) {
        int totalThreadNum = 4;
        int chunkStart = (len * chunkNum) / totalThreadNum;
        int chunkEnd = (len * (chunkNum + 1)) / totalThreadNum;
        for (int c = chunkStart; c < chunkEnd; c++) {
            LLLL_Result r = rs[c];
            L1_L2_S1__S1__S1__S2_Test test = ss[c];
            test.arbiter(r);
            // Resets x1 and x2 to null after arbiter has read them, so the next round's actors
            // start from the same state as a fresh instance.
            test.x1 = null;
            test.x2 = null;
            // Recording comes before r1 to r4 are nulled, so the counter is handed the outcome of
            // this round, not the cleared state.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Timed worker for actor1, the only actor that writes through the result object. It runs on
     * slot data shared with the other three workers and returns its own counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2_S1__S1__S1__S2_Test[] ss,
                                     LLLL_Result[] rs,
                                     L1_L2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One round is a full pass over all slots with a checkpoint after each stride, followed by
         * either the final consume and return or the reinit consume and a barrier swap. The
         * counter is local to this thread, so it needs no locking.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Worker index 0 binds to map entry 0; the other workers use entries 1, 2 and 3 in the
            // same way.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // The sync is read once per round, so a replacement installed during this round is
            // only seen at the next loop start.
            while (true) {
                WorkerSync sync = workerSync;
                int j = 0;
                // The checkpoint argument grows by 4 per stride, giving 4, 8 and 12 for three
                // strides, and every worker passes the same sequence to the same WorkerSync. This
                // keeps all four threads working on the same stride.
                for (int i = 0; i < len; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    j += 4;
                    sync.awaitCheckpoint(j);
                }

                // stopping here is the flag captured when this sync was built, so all four workers
                // see the same value and leave in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    return counter;
                }

                // Consumes chunk 0 only; the other three workers consume chunks 1 to 3 at the same
                // time, so each slot is judged and reset exactly once per round.
                evbelix_consume_reinit(counter, ss, rs, null, len, 0);

                // Only the worker that wins tryStartUpdate builds the next barrier, which copies
                // control.stopping at that moment. postUpdate is called by every worker whether it
                // won or not.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to slots i to l-1, passing each slot's own result. The arrays are copied
         * into locals before the loop.
         */
        private void evbelix_stride_actor1(int i, int l) {
            final L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int j = i; j < l; j++) {
                L1_L2_S1__S1__S1__S2_Test s = ss[j];
                LLLL_Result r = rs[j];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Worker for actor2 at affinity index 1 and consume chunk 1. The round, checkpoint and
     * barrier-swap logic is the same as for actor1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2_S1__S1__S1__S2_Test[] ss,
                                     LLLL_Result[] rs,
                                     L1_L2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int j = 0;
                for (int i = 0; i < len; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    j += 4;
                    sync.awaitCheckpoint(j);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the test object of each slot is touched here.
         */
        private void evbelix_stride_actor2(int i, int l) {
            final L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int j = i; j < l; j++) {
                L1_L2_S1__S1__S1__S2_Test s = ss[j];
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
     * Worker for actor3 at affinity index 2, consuming chunk 2 each round. Otherwise the same as
     * the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2_S1__S1__S1__S2_Test[] ss,
                                     LLLL_Result[] rs,
                                     L1_L2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int len = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int j = 0;
                for (int i = 0; i < len; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    j += 4;
                    sync.awaitCheckpoint(j);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int i, int l) {
            final L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int j = i; j < l; j++) {
                L1_L2_S1__S1__S1__S2_Test s = ss[j];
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
     * Worker for actor4 at affinity index 3, consuming the last chunk, which ends exactly at len.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2_S1__S1__S1__S2_Test[] ss,
                                     LLLL_Result[] rs,
                                     L1_L2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int len = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int j = 0;
                for (int i = 0; i < len; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    j += 4;
                    sync.awaitCheckpoint(j);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int i, int l) {
            final L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int j = i; j < l; j++) {
                L1_L2_S1__S1__S1__S2_Test s = ss[j];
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
