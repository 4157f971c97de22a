/*
 * Runs four actor methods of L1_S2__S1__S1__S1_L2_Test at the same time on shared instances, and
 * counts the IIII_Result outcomes that each instance's arbiter produces. sanityCheck first drives
 * one instance through all four actors and the arbiter. It then gives config a resource estimator
 * that measures allocation and time over a batch of instances. internalRun allocates strideSize *
 * strideCount instances and starts four workers, each running one actor over every instance stride
 * by stride and meeting at WorkerSync checkpoints. After each round every worker judges, records
 * and resets its own quarter of the instances, and a volatile WorkerSync replaced between rounds
 * carries the stop decision to all four.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * Ties together the sanity checks, the estimator and the four worker thread classes around one
 * result type, IIII_Result.
 */
public final class L1_S2__S1__S1__S1_L2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Replaced between rounds by the worker whose tryStartUpdate succeeds. Workers read it once at
     * the top of each round, and volatile makes the new instance and its stopping flag visible to
     * them.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S1_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from any actor or from the arbiter on a single
     * instance leaves this method before the resource estimator is handed to config.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once, with the shared result, on the instance that all four check threads
     * share.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        IIII_Result r;  

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, IIII_Result r) {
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
         * Drops the references after the thread has been joined and its throwable checked, so the
         * instance and result do not stay reachable from the thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same shape as the actor1 check thread, but actor2 is called without the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        IIII_Result r;  

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, IIII_Result r) {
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
     * Same shape as the actor2 check thread: actor3 is called on the shared instance without the
     * result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        IIII_Result r;  

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 check thread: actor4 receives the shared result, as actor1 does.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        IIII_Result r;  

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {

            s.actor4(r);

        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Builds one instance and one result and starts all four threads before joining any, so the
     * actors can overlap. It then joins them in order 1 to 4, and the first thread found with a
     * stored throwable is rethrown, leaving any later threads unjoined. Only when all four finish
     * without error does arbiter fill r, which is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        
        L1_S2__S1__S1__S1_L2_Test s = new L1_S2__S1__S1__S1_L2_Test();

        IIII_Result r = new IIII_Result();

        VoidThread EvbelixThread_APICheck_actor1 =
            new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread EvbelixThread_APICheck_actor2 =
            new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread EvbelixThread_APICheck_actor3 =
            new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread EvbelixThread_APICheck_actor4 =
            new EvbelixThread_APICheck_actor4(null, s, r);

        EvbelixThread_APICheck_actor1.start();
        EvbelixThread_APICheck_actor2.start();
        EvbelixThread_APICheck_actor3.start();
        EvbelixThread_APICheck_actor4.start();

        EvbelixThread_APICheck_actor1.join();
        if (EvbelixThread_APICheck_actor1.throwable() != null) {
            throw EvbelixThread_APICheck_actor1.throwable();
        }
        EvbelixThread_APICheck_actor1.purge();
        EvbelixThread_APICheck_actor2.join();
        if (EvbelixThread_APICheck_actor2.throwable() != null) {
            throw EvbelixThread_APICheck_actor2.throwable();
        }
        EvbelixThread_APICheck_actor2.purge();
        EvbelixThread_APICheck_actor3.join();
        if (EvbelixThread_APICheck_actor3.throwable() != null) {
            throw EvbelixThread_APICheck_actor3.throwable();
        }
        EvbelixThread_APICheck_actor3.purge();
        EvbelixThread_APICheck_actor4.join();
        if (EvbelixThread_APICheck_actor4.throwable() != null) {
            throw EvbelixThread_APICheck_actor4.throwable();
        }
        EvbelixThread_APICheck_actor4.purge();

        // arbiter runs only after all four joins, so it reads the state left by every actor.
        s.arbiter(r);
        counter.record(r, 1);

    }

    /**
     * Reports the bytes this thread allocated while running actor1 over the first size instances,
     * using AllocProfileSupport readings taken before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            // Difference of two readings. For example, 1000 then 1800 gives 800 bytes charged to
            // this actor.
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            // Visits indices 0 to size-1, so both arrays must hold at least size entries. runWith
            // allocates them at exactly size.
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[i];
                s.actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but actor2 takes no result, so rs is only
     * held and cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement again, calling actor3 without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement again, calling actor4 with the result at each index, as actor1 does.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[i];
                s.actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets config try a given batch size. Each runWith call executes the full four-actor test on
     * size instances and adds bytes and nanoseconds into the caller's sink.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size instances, runs the four actors over all of them on separate threads, then
         * arbitrates and records every instance. sink[0] receives each actor thread's allocation
         * plus the total footprint, and sink[1] the elapsed nanoseconds. Both are added to, not
         * overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] sink) {
            long startTime = System.nanoTime();
            long startSize = AllocProfileSupport.getAllocatedBytes();
        
            L1_S2__S1__S1__S1_L2_Test[] ss = new L1_S2__S1__S1__S1_L2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
        
            // Each slot gets a new instance and result, so no state carries over from an earlier
            // estimate.
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1__S1_L2_Test test = new L1_S2__S1__S1__S1_L2_Test();
                rs[c] = new IIII_Result();
                ss[c] = test;
            }
        
            LongThread EvbelixThread_ResourceCheck_actor1 = 
                new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread EvbelixThread_ResourceCheck_actor2 = 
                new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread EvbelixThread_ResourceCheck_actor3 = 
                new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread EvbelixThread_ResourceCheck_actor4 = 
                new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
        
            // All four are started before any join, so the actors run against the same instances
            // at the same time.
            EvbelixThread_ResourceCheck_actor1.start();
            EvbelixThread_ResourceCheck_actor2.start();
            EvbelixThread_ResourceCheck_actor3.start();
            EvbelixThread_ResourceCheck_actor4.start();
        
            // Each join is wrapped separately. An interrupted join skips that actor's bytes and
            // purge, but the later actors are still joined.
            try {
                EvbelixThread_ResourceCheck_actor1.join();
                sink[0] += EvbelixThread_ResourceCheck_actor1.result();
                EvbelixThread_ResourceCheck_actor1.purge();
            } catch (InterruptedException e) {}
            try {
                EvbelixThread_ResourceCheck_actor2.join();
                sink[0] += EvbelixThread_ResourceCheck_actor2.result();
                EvbelixThread_ResourceCheck_actor2.purge();
            } catch (InterruptedException e) {}
            try {
                EvbelixThread_ResourceCheck_actor3.join();
                sink[0] += EvbelixThread_ResourceCheck_actor3.result();
                EvbelixThread_ResourceCheck_actor3.purge();
            } catch (InterruptedException e) {}
            try {
                EvbelixThread_ResourceCheck_actor4.join();
                sink[0] += EvbelixThread_ResourceCheck_actor4.result();
                EvbelixThread_ResourceCheck_actor4.purge();
            } catch (InterruptedException e) {}
        
            // Arbitration waits until every join has been attempted, then reads each instance
            // once.
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[c];
                s.arbiter(rs[c]);
            }
        
            // Records each outcome once into the counter given at construction.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
        
            // latency covers test exec + arbiter + record
            long endTime = System.nanoTime();
            long latency = endTime - startTime;
        
            // footprint = memory after test - memory before test
            long endSize = AllocProfileSupport.getAllocatedBytes();
            long footprint = endSize - startSize;
        
            // accumulate metrics into the sink
            sink[0] += footprint;
            sink[1] += latency;
        }
        
    }

    /**
     * Passes config.adjustStrideCount an estimator bound to this counter. internalRun takes its
     * stride size and count from config.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {

        config.adjustStrideCount(new TestResourceEstimator(counter));

    }

    /**
     * Allocates the tracked instances, publishes the first WorkerSync, and optionally binds the
     * current thread. It then starts the four workers, sleeps for config.time milliseconds when
     * that is positive, and raises control.stopping. The running threads are returned to the
     * caller.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 50 and strideCount 4 give 200 instances, each reused in every round.
        final int maxTracked = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S1_L2_Test[] ss = new L1_S2__S1__S1__S1_L2_Test[maxTracked];
        IIII_Result[] rs = new IIII_Result[maxTracked];
        for (int c = 0; c < maxTracked; c++) {
            ss[c] = new L1_S2__S1__S1__S1_L2_Test();
            rs[c] = new IIII_Result();
        }

        // The first sync has stopping false and four parties. control.stopping is cleared so that
        // syncs made later copy false until the sleep ends.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind is ignored, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
    
        // List order matches tid 0 to 3 used for slicing and the affinity map indices 0 to 3. The
        // test argument is null for every worker.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // With time zero or less there is no sleep and control.stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // Workers never read control.stopping directly. It reaches them only when a worker copies
        // it into a new WorkerSync at the end of a round.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records, without resetting, the tid-th quarter of the first count instances, from
     * off = count*tid/4 up to lim = count*(tid+1)/4. With count 10 the slices are 0–2, 2–5, 5–7
     * and 7–10, so each index is covered once even when count is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test test, int count, int tid) {
        int off = (count * tid / 4);
        int lim = (count * (tid + 1) / 4);
        for (int c = off; c < lim; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test test, int count, int tid) {
        // This uses the same slicing as evbelix_ni_consume_final, so each worker judges and
        // resets only its own quarter of the instances. A worker never touches an entry that
        // another worker is resetting.
        int off = (count * tid / 4);
        // The exclusive upper bound of one worker's slice is the next worker's lower bound.
        int lim = (count * (tid + 1) / 4);
        for (int c = off; c < lim; c++) {
            IIII_Result r = rs[c];
            L1_S2__S1__S1__S1_L2_Test t = ss[c];
            // arbiter reads the instance before x1 and x2 are cleared below.
            t.arbiter(r);

            // Zeroing x1 and x2 here, and the four result fields after recording, puts every field
            // touched by this reset back to zero before the next round's actors run on the same
            // instance.
            t.x1 = 0;
            t.x2 = 0;
            // Recording comes before the result fields are zeroed, so the counter is given the
            // values that arbiter left.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * An inner, non-static class so it can read config, control and workerSync of the enclosing
     * runner. This is worker 0 of 4 and runs actor1.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test test) {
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
         * Loops in rounds. Each round runs actor1 over every stride and waits at a checkpoint
         * after each stride, then either finishes with a final count or resets its quarter and
         * helps replace the sync. The counter it returns holds only this worker's quarter of the
         * outcomes.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int maxTracked = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> ex_counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to slot 0 of the affinity map, matching this worker's tid.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once into a local, so the whole round, including the stop
                // check, uses one WorkerSync even if a replacement is published meanwhile.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // iterate tests
                for (int iter = 0; iter < maxTracked; iter += strideSize) {

                    // lim = iter + strideSize never passes maxTracked, since maxTracked is a whole
                    // number of strides.
                    evbelix_stride_actor1(iter, iter + strideSize);

                    // The target grows by 4 per stride, matching the four parties of the sync.
                    // With strideCount 3 the checkpoints are 4, 8 and 12.
                    checkpoint += 4;
                    // synchronise with the control
                    sync.awaitCheckpoint(checkpoint);
                }

                // On the stop round the instances are judged but not reset, and the loop ends.
                if (sync.stopping) {
                    evbelix_ni_consume_final(ex_counter, ss, rs, null, maxTracked, 0);
                    return ex_counter;
                } else {
                    evbelix_consume_reinit(ex_counter, ss, rs, null, maxTracked, 0);
                    // Only the caller for which tryStartUpdate returns true publishes the next
                    // sync, copying the current control.stopping into it.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by the worker whether or not it published the new sync.
                    sync.postUpdate();
                }
            }
        }


        /**
         * Runs actor1 on each instance in the range from off up to lim, passing the result object
         * stored at the same index.
         */
        private void evbelix_stride_actor1(int off, final int lim) {
            L1_S2__S1__S1__S1_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = off; c < lim; c++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[c];
                IIII_Result r = rs[c];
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
     * Worker 1 of 4, running actor2 over all instances.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as worker 0, with affinity slot 1 and quarter 1 of the instances.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int maxTracked = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> ex_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // iterate tests
                for (int iter = 0; iter < maxTracked; iter += strideSize) {

                    // Same stride bounds and checkpoint targets as worker 0, so all four reach
                    // each checkpoint after the same stride.
                    evbelix_stride_actor2(iter, iter + strideSize);

                    checkpoint += 4;
                    // synchronise with the control
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(ex_counter, ss, rs, null, maxTracked, 1);
                    return ex_counter;
                } else {
                    // Resets only quarter 1, so it never writes the slices that the other workers
                    // are resetting.
                    evbelix_consume_reinit(ex_counter, ss, rs, null, maxTracked, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }


        /**
         * actor2 takes no result, so only the instance is read from the arrays.
         */
        private void evbelix_stride_actor2(int off, final int lim) {
            L1_S2__S1__S1__S1_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = off; c < lim; c++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[c];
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
     * Worker 2 of 4, running actor3 over all instances.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as worker 0, with affinity slot 2 and quarter 2 of the instances.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int maxTracked = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> ex_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // iterate tests
                for (int iter = 0; iter < maxTracked; iter += strideSize) {

                    evbelix_stride_actor3(iter, iter + strideSize);

                    checkpoint += 4;
                    // synchronise with the control
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop flag is read from the same sync this round waited on, so all four
                // workers see the same decision for this round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(ex_counter, ss, rs, null, maxTracked, 2);
                    return ex_counter;
                } else {
                    evbelix_consume_reinit(ex_counter, ss, rs, null, maxTracked, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }


        /**
         * actor3 takes no result, so only the instance is read from the arrays.
         */
        private void evbelix_stride_actor3(int off, final int lim) {
            L1_S2__S1__S1__S1_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = off; c < lim; c++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[c];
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
     * Worker 3 of 4, running actor4 over all instances.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as worker 0, with affinity slot 3 and the last quarter of the
         * instances, which ends at maxTracked.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int maxTracked = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> ex_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // iterate tests
                for (int iter = 0; iter < maxTracked; iter += strideSize) {

                    evbelix_stride_actor4(iter, iter + strideSize);

                    checkpoint += 4;
                    // synchronise with the control
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(ex_counter, ss, rs, null, maxTracked, 3);
                    return ex_counter;
                } else {
                    evbelix_consume_reinit(ex_counter, ss, rs, null, maxTracked, 3);
                    // The new sync gets four parties again, so the checkpoint targets restart at 4
                    // in the next round.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }


        /**
         * Runs actor4 on each instance in the range from off up to lim, passing the result object
         * stored at the same index, as the actor1 worker does.
         */
        private void evbelix_stride_actor4(int off, final int lim) {
            L1_S2__S1__S1__S1_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = off; c < lim; c++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor4(r);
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
