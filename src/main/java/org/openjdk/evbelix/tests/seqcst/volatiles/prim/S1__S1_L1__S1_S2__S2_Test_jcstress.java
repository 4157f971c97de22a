/*
 * Drives one concurrency stress test in which four worker threads each call a different actor
 * method on a shared array of S1__S1_L1__S1_S2__S2_Test instances, then arbiter fills each
 * III_Result and the outcomes are tallied in a Counter. sanityCheck runs first: it does one plain
 * four-thread pass, then gives config.adjustStrideCount an estimator that times the same work and
 * counts its allocated bytes. internalRun then starts the four long-running workers, sleeps for
 * config.time milliseconds and raises control.stopping. The workers move through the arrays in
 * strides and meet at WorkerSync checkpoints after each stride. Between rounds they swap in a
 * fresh WorkerSync held in the shared volatile field, and control.stopping reaches them only
 * through that swap.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;

/**
 * Reads the config and control fields it inherits from Runner. Every path ends by passing each
 * III_Result through arbiter and then into a Counter.
 */
public final class S1__S1_L1__S1_S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {
    /**
     * The checkpoint object for the round in progress. Each worker reads it at the start of a
     * round, and one worker replaces it between rounds. It is volatile so the replacement written
     * by one thread is seen by the other three.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public S1__S1_L1__S1_S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs before resource sizing, so an actor that throws fails here before any
     * stride measurement or long run begins.
     */
    @Override public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the single shared instance s. purge nulls all three references so the
     * finished thread no longer holds the test objects.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S1_S2__S2_Test t;
        S1__S1_L1__S1_S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor1();
        }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but it passes the shared result r to actor2, the only
     * actor here that takes the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S1_S2__S2_Test t;
        S1__S1_L1__S1_S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor2(r);
        }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs actor3 once on the shared instance. Apart from the actor it calls, it matches the other
     * check threads.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S1_S2__S2_Test t;
        S1__S1_L1__S1_S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor3();
        }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs actor4 once on the shared instance. It is the last of the four API check threads
     * started below.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L1__S1_S2__S2_Test t;
        S1__S1_L1__S1_S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor4();
        }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Does one end-to-end pass on a single fresh state/result pair: all four actors run at the
     * same time on their own threads, arbiter runs after them, and one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        S1__S1_L1__S1_S2__S2_Test s = new S1__S1_L1__S1_S2__S2_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // Threads are joined in the order a1 to a4. The first throwable found is rethrown, so
        // sanityCheck fails with that actor's error, and any threads after it are not joined or
        // purged.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();
        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();
        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }
        a4.purge();
        // arbiter is called only after all four joins, so it sees every actor's writes to s and r.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over the first size instances and returns the bytes counted by
     * AllocProfileSupport between the start and end of the loop. The rs array is held but not read
     * by this actor.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() {
            // The result is the difference between two readings taken on this thread, so only
            // allocation during the actor loop counts. For example, readings of 1000 and 1480
            // return 480.
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }
        private void evbelix_check_actor1(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures allocation like the actor1 resource thread, but passes rs[c] to actor2 for each
     * index c, so both arrays must have at least size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }
        private void evbelix_check_actor2(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures actor3's allocation across size instances, reading the counter before and after the
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }
        private void evbelix_check_actor3(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures actor4's allocation across size instances. Its return value is added into result[0]
     * by runWith.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }
        private void evbelix_check_actor4(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Sizes one trial run. runWith builds size fresh state/result pairs, runs the four actors over
     * them on separate threads, applies arbiter, records the outcomes into the shared counter, and
     * adds the cost into result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }
        /**
         * result must have at least two slots. Slot 0 collects allocated bytes and slot 1 collects
         * elapsed nanoseconds, and both are added to rather than overwritten, so repeated calls
         * keep accumulating.
         */
        @Override
        public void runWith(int size, long[] result) {
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Every index gets its own state and result, so the actors never share an instance
            // across indices. With size 0 the arrays are empty and each loop below does nothing.
            S1__S1_L1__S1_S2__S2_Test[] ss = new S1__S1_L1__S1_S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L1__S1_S2__S2_Test s = new S1__S1_L1__S1_S2__S2_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join has its own try block. If one join is interrupted, that actor's bytes are
            // not added and it is not purged, but the later joins still run.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // arbiter runs only after all four threads have been joined. The outcomes are recorded
            // in a separate pass afterwards.
            for (int c = 0; c < size; c++) {
                S1__S1_L1__S1_S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.III_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.infra.results.III_Result r = rs[c];
                counter.record(r, 1);
            }
            long finishTime = System.nanoTime();
            long finishAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // result[0] receives the four per-actor deltas and also this whole-call delta read on
            // the calling thread. For example, thread deltas summing to 300 plus an outer delta of
            // 900 add 1200.
            result[0] += (finishAlloc - startAlloc);
            result[1] += finishTime - startTime;
        }
    }
    /**
     * Hands the estimator to config.adjustStrideCount. Any outcomes that runWith produces are
     * recorded into the same counter that sanityCheck received.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        config.adjustStrideCount(
            new TestResourceEstimator(counter)
        );
    }
    /**
     * Sets up the shared arrays and the first WorkerSync, starts the four workers, keeps them
     * running for config.time milliseconds, and returns the threads along with the Counters they
     * will produce.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        int actors = 4;
        // For example, strideSize 50 and strideCount 4 give 200 state/result pairs, which every
        // round of every worker covers.
        int totalCount = config.strideSize * config.strideCount;
        S1__S1_L1__S1_S2__S2_Test[] ss = new S1__S1_L1__S1_S2__S2_Test[totalCount];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            ss[c] = new S1__S1_L1__S1_S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.III_Result();
        }
        // The first sync starts with stopping false and is set up for four workers. stopping can
        // become true only in a sync created after control.stopping is raised.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are caught and ignored, so a missing affinity capability does not stop
        // the run.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> gens = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>>(actors);
        gens.add(new EvbelixThread_actor1(ss, rs, null));
        gens.add(new EvbelixThread_actor2(ss, rs, null));
        gens.add(new EvbelixThread_actor3(ss, rs, null));
        gens.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> thread : gens) {
            thread.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised as soon as the threads
        // have started. An interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this flag directly. It is copied into the next WorkerSync that a
        // worker creates, so the round using that sync is the last one.
        control.stopping = true;
        return gens;
    }
    /**
     * Handles this worker's share of the final round: arbiter and record each pair in its slice,
     * with no reset afterwards. All four slices together cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt,
            S1__S1_L1__S1_S2__S2_Test[] ss,
            org.openjdk.evbelix.infra.results.III_Result[] rs,
            S1__S1_L1__S1_S2__S2_Test sInit,
            int totalCount, int index) {
        final int actors = 4;
        // Slices are [index*n/4, (index+1)*n/4). For n = 10 they are [0,2), [2,5), [5,7) and
        // [7,10), because each end equals the next start. The products are int, so n must stay at
        // or below Integer.MAX_VALUE / 4.
        int start = (index * totalCount / actors);
        int end = ((index + 1) * totalCount / actors);
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[c];
            S1__S1_L1__S1_S2__S2_Test s = ss[c];
            s.arbiter(r);
            cnt.record(r, 1);
        }
    }
    /**
     * Same slicing as the final consume. After recording, it also returns each state and result in
     * the slice to zero so the next round starts from a fresh state.
     */
    public static void evbelix_consume_reinit(
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt,
            S1__S1_L1__S1_S2__S2_Test[] ss,
            org.openjdk.evbelix.infra.results.III_Result[] rs,
            S1__S1_L1__S1_S2__S2_Test sInit,
            int totalCount, int index) {
        final int actors = 4;
        int start = (index * totalCount / actors);
        int end = ((index + 1) * totalCount / actors);
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[c];
            S1__S1_L1__S1_S2__S2_Test s = ss[c];
            s.arbiter(r);
            // State fields are cleared only after arbiter has read them, and the result fields are
            // cleared only after record has taken the outcome. Changing this order would record
            // zeros.
            s.x1 = 0;
            s.x2 = 0;
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    /**
     * A non-static inner class, because the worker loop reads the outer config, control and
     * workerSync fields. Each of the four workers differs from the others only in its actor, its
     * affinity slot and its slice index.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1_L1__S1_S2__S2_Test sInit;
        public EvbelixThread_actor1(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_L1__S1_S2__S2_Test sInit) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sInit = sInit;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Repeats rounds until a round ends under a sync whose stopping flag is set. It returns
         * the Counter of outcomes from this worker's slice across all rounds.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            // Worker 0 takes slot 0 of localAffinityMap, and the other workers take slots 1 to 3,
            // so the map needs at least four entries.
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[0]);
            final S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            while (true) {
                // Read once per round, so every checkpoint in the round uses the same sync, even
                // if the shared field is replaced during the round.
                WorkerSync workerSync = S1__S1_L1__S1_S2__S2_Test_jcstress.this.workerSync;
                int lastIter = 0;
                // This runs strideCount strides. With strideSize 3 and totalCount 6, it covers
                // [0,3) and then [3,6), waiting at checkpoints 4 and 8, since the target grows by
                // the four-actor count each stride.
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    lastIter += 4;
                    workerSync.awaitCheckpoint(lastIter);
                }
                // all the strides are done
                if (workerSync.stopping) {
                    // Only this worker's slice is consumed, and the loop exits without reset or
                    // update, so this round's sync is the last one this worker uses.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 0);
                    break;
                }
                // Consumes and resets only slice 0. Other workers handle the rest of the indices
                // in their own reinit calls.
                evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 0);
                // A true result lets this worker install the next round's sync, which takes a
                // snapshot of control.stopping. Workers that get false go straight to postUpdate.
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L1__S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the round's sync that was read at the top of the loop, not on the
                // newly installed one.
                workerSync.postUpdate();
            }
            return cnt;
        }
        /**
         * Calls actor1 on each index in [start, end). end equals start plus strideSize, which is
         * within totalCount because totalCount is a whole number of strides.
         */
        private void evbelix_stride_actor1(int start, int end) {
            final S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sInit = null;
        }
    }
    /**
     * Worker for actor2. Its loop matches the actor1 worker but uses affinity slot 1 and consume
     * slice 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1_L1__S1_S2__S2_Test sInit;
        public EvbelixThread_actor2(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_L1__S1_S2__S2_Test sInit) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sInit = sInit;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Records and resets slice 1, covering for totalCount 10 the indices [2,5), and binds to
         * localAffinityMap[1] when local affinity is on.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[1]);
            final S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            while (true) {
                WorkerSync workerSync = S1__S1_L1__S1_S2__S2_Test_jcstress.this.workerSync;
                int lastIter = 0;
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    lastIter += 4;
                    workerSync.awaitCheckpoint(lastIter);
                }
                // all the strides are done
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 1);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L1__S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return cnt;
        }
        /**
         * The one stride loop that hands the result object to its actor. It passes rs[c] to actor2
         * alongside ss[c].
         */
        private void evbelix_stride_actor2(int start, int end) {
            final S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1_L1__S1_S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sInit = null;
        }
    }
    /**
     * Worker for actor3. It uses affinity slot 2 and consume slice 2, and otherwise follows the
     * same round and checkpoint steps.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1_L1__S1_S2__S2_Test sInit;
        public EvbelixThread_actor3(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_L1__S1_S2__S2_Test sInit) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sInit = sInit;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        /**
         * Consumes slice 2, which for totalCount 10 is [5,7), and stops after the first round
         * whose sync carries stopping.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[2]);
            final S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            while (true) {
                WorkerSync workerSync = S1__S1_L1__S1_S2__S2_Test_jcstress.this.workerSync;
                int lastIter = 0;
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    lastIter += 4;
                    workerSync.awaitCheckpoint(lastIter);
                }
                // all the strides are done
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 2);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 2);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L1__S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return cnt;
        }
        /**
         * Calls actor3 on each index in its stride. Results are produced later by arbiter during
         * the consume step.
         */
        private void evbelix_stride_actor3(int start, int end) {
            final S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sInit = null;
        }
    }
    /**
     * Worker for actor4. It uses affinity slot 3 and consume slice 3, which is the last one and
     * ends at totalCount.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1_L1__S1_S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1_L1__S1_S2__S2_Test sInit;
        public EvbelixThread_actor4(S1__S1_L1__S1_S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_L1__S1_S2__S2_Test sInit) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sInit = sInit;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        /**
         * Slice 3 runs up to totalCount itself, so any remainder from the integer division falls
         * here. For totalCount 10 the slice is [7,10).
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[3]);
            final S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            while (true) {
                WorkerSync workerSync = S1__S1_L1__S1_S2__S2_Test_jcstress.this.workerSync;
                int lastIter = 0;
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    lastIter += 4;
                    workerSync.awaitCheckpoint(lastIter);
                }
                // all the strides are done
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 3);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 3);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L1__S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return cnt;
        }
        /**
         * Calls actor4 on each index in [start, end). All four workers wait at the same checkpoint
         * after this stride before any of them moves on.
         */
        private void evbelix_stride_actor4(int start, int end) {
            final S1__S1_L1__S1_S2__S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor4();
            }
        }
        /**
         * Drops the array references once the thread's Counter has been collected, so the finished
         * thread no longer keeps the test data alive.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sInit = null;
        }
    }
}
