/*
 * Runs four actor methods of S1__S1__S1_S2_S1__S2_Test concurrently on many instances, then has
 * each instance's arbiter fill an II_Result that is tallied in a Counter. sanityCheck first runs
 * all four actors once on a single instance and then hands a TestResourceEstimator to the config,
 * so sized batches can be timed and their allocation measured. internalRun builds strideSize *
 * strideCount instances and results, starts one CounterThread per actor, and sets control.stopping
 * after config.time milliseconds. The workers share the arrays and the volatile workerSync: each
 * round they step through strides together, each consumes its own quarter of the results, and one
 * of them installs the next WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class S1__S1__S1_S2_S1__S2_Test_jcstress extends Runner<II_Result> {
    /**
     * Barrier for the current round, shared by all four workers. Whichever worker wins
     * tryStartUpdate replaces it, and every worker reads it once at the start of each round, so
     * the field is volatile to make the new object visible across threads.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S2_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a throwing actor stops sanityCheck before
     * any estimator reaches the config.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s. Every call shown passes null for t, and r is held
     * only so that purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S2_S1__S2_Test t;
        S1__S1__S1_S2_S1__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_S1__S2_Test t, S1__S1__S1_S2_S1__S2_Test s, II_Result r) {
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
         * Drops the held references once the caller has joined this thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 check thread, but it calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S2_S1__S2_Test t;
        S1__S1__S1_S2_S1__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_S1__S2_Test t, S1__S1__S1_S2_S1__S2_Test s, II_Result r) {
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
     * Same as the actor1 check thread, but it calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S2_S1__S2_Test t;
        S1__S1__S1_S2_S1__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_S1__S2_Test t, S1__S1__S1_S2_S1__S2_Test s, II_Result r) {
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
     * Same as the actor1 check thread, but it calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S2_S1__S2_Test t;
        S1__S1__S1_S2_S1__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_S1__S2_Test t, S1__S1__S1_S2_S1__S2_Test s, II_Result r) {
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
     * All four actors work on one instance s and one result r, and arbiter fills r only after
     * every thread has been joined, so exactly one result is recorded. Threads are joined in order
     * and the first stored throwable is rethrown; if t1 failed, t2 to t4 are then neither joined
     * nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {{
        S1__S1__S1_S2_S1__S2_Test s = new S1__S1__S1_S2_S1__S2_Test();
        II_Result r = new II_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        s.arbiter(r);
        counter.record(r, 1);
    }}

    /**
     * Runs actor1 on the first size instances and returns the difference between two
     * getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - v;
        }

        private void evbelix_check_actor1(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Same as the actor1 resource thread, but it calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - v;
        }

        private void evbelix_check_actor2(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, int size) {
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
    /**
     * Same as the actor1 resource thread, but it calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - v;
        }

        private void evbelix_check_actor3(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, int size) {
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
    /**
     * Same as the actor1 resource thread, but it calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - v;
        }

        private void evbelix_check_actor4(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, int size) {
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
     * Measures one batch of a given size for adjustStrideCount: arr[0] accumulates allocated bytes
     * and arr[1] accumulates elapsed nanoseconds, and every result the batch produces is recorded
     * into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] arr) {
            // Both start readings are taken before the arrays are built, so the final deltas cover
            // allocating size instances and results as well as running the actors, arbiters and
            // recording.
            long _t = System.nanoTime();
            long v = AllocProfileSupport.getAllocatedBytes();

            S1__S1__S1_S2_S1__S2_Test[] ss = new S1__S1__S1_S2_S1__S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_S2_S1__S2_Test s = new S1__S1__S1_S2_S1__S2_Test();
                II_Result r = new II_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread t_0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t_3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t_0.start();
            t_1.start();
            t_2.start();
            t_3.start();
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged. The remaining threads are still joined in turn.
            try {
                t_0.join();
                arr[0] += t_0.result();
                t_0.purge();
            } catch (InterruptedException e) {
                // Interrupts are ignored here.
            }
            try {
                t_1.join();
                arr[0] += t_1.result();
                t_1.purge();
            } catch (InterruptedException e) {
                // Interrupts are ignored here.
            }
            try {
                t_2.join();
                arr[0] += t_2.result();
                t_2.purge();
            } catch (InterruptedException e) {
                // Interrupts are ignored here.
            }
            try {
                t_3.join();
                arr[0] += t_3.result();
                t_3.purge();
            } catch (InterruptedException e) {
                // Interrupts are ignored here.
            }

            // Arbiters run only after all four join attempts, and results are recorded in a
            // separate pass after every arbiter has run.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long _t_ = System.nanoTime();
            long v_ = AllocProfileSupport.getAllocatedBytes();

            // This whole-run delta is added on top of the per-thread deltas already summed into
            // arr[0].
            arr[0] += (v_ - v);
            arr[1] += (_t_ - _t);
        }
    }

    /**
     * Hands the config an estimator that records into the same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {{
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }}

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Every worker walks the whole array each round, so this product is the number of
        // instances used per round. For example, strideSize 100 and strideCount 4 give 400
        // instances and 400 results.
        int totalItersPerBatch = config.strideSize * config.strideCount;

        S1__S1__S1_S2_S1__S2_Test[] ss = new S1__S1__S1_S2_S1__S2_Test[totalItersPerBatch];
        II_Result[] rs = new II_Result[totalItersPerBatch];
        for (int c = 0; c < totalItersPerBatch; c++) {
            ss[c] = new S1__S1__S1_S2_S1__S2_Test();
            rs[c] = new II_Result();
        }

        // The first barrier starts with stopping false and a count of 4, matching the four workers
        // added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers never read control.stopping directly. It reaches them only through the
        // WorkerSync objects built after it changes.
        control.stopping = false;
        // Binding is attempted only when local affinity is configured. Any exception from it is
        // swallowed, so the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best-effort.
            }
        }

        ArrayList<CounterThread<II_Result>> list = new ArrayList<>(4);
        // All workers share the same ss and rs arrays. List order gives actor1 to actor4, which
        // matches the thread ids 0 to 3 used for slicing and for localAffinityMap.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> t : list) {
            t.start();
        }

        // With a config.time of zero or less there is no sleep, and the flag below is set right
        // after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore, that's fine
            }
        }

        // Workers stop only after finishing a round whose WorkerSync was built after this write.
        control.stopping = true;

        // The list is returned while the workers may still be running.
        return list;
    }

    /**
     * Consumes the final round without resetting anything: worker threadId calls arbiter on and
     * records only its slice, from threadId*N/4 up to but excluding (threadId+1)*N/4. For N=42 the
     * slices are 0–10, 10–21, 21–31 and 31–42, so the slices share boundaries and cover every
     * index once.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S1__S2_Test test, int totalItersPerBatch, int threadId) {
        int threadsToConsume = 4;

        // For threadId 3 the end product is 4*N, so these int products stay in range only while
        // totalItersPerBatch is at most Integer.MAX_VALUE / 4.
        int stStart = threadId * totalItersPerBatch / threadsToConsume;
        int stEnd = (threadId + 1) * totalItersPerBatch / threadsToConsume;

        for (int c = stStart; c < stEnd; c++) {
            II_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slice rule as the final consume, but it also prepares the slice for the next
     * round. Each instance's x1 and x2 are zeroed, and r1 and r2 are zeroed only after r has been
     * passed to record.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S1__S2_Test test, int totalItersPerBatch, int threadId) {
        int threadsToConsume = 4;

        int stStart = threadId * totalItersPerBatch / threadsToConsume;
        int stEnd = (threadId + 1) * totalItersPerBatch / threadsToConsume;

        for (int c = stStart; c < stEnd; c++) {
            II_Result r = rs[c];
            S1__S1__S1_S2_S1__S2_Test s = ss[c];
            s.arbiter(r);
            // Zeroing these fields lets the next round reuse the same instances, starting from
            // zeroed fields.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }


    /**
     * Worker for actor1, with thread id 0. It is an inner class because it reads config, control
     * and the enclosing workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S1__S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over the whole array, stride by stride, and meets the other
         * workers at a checkpoint after every stride. It then consumes slice 0 and either stops or
         * takes part in swapping in a new WorkerSync.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int totalItersPerTest = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The barrier is read once per round, so every checkpoint and the stop test in
                // this round use the same WorkerSync, even after another worker replaces the
                // field.
                WorkerSync currentSync = workerSync;
                {
                    int checkpoint = 0;
                    for (int c = 0; c < totalItersPerTest; c += stepSize) {
                        evbelix_stride_actor1(c, c + stepSize);
                        // The checkpoint grows by 4, the worker count, on each stride. For
                        // example, strideCount 3 gives checkpoints 4, 8 and 12 on one WorkerSync.
                        checkpoint += 4;
                        currentSync.awaitCheckpoint(checkpoint);
                    }
                }
                // stopping was fixed when this WorkerSync was built. The round that sees it true
                // ends with the non-resetting consume and leaves the loop.
                if (currentSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItersPerTest, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalItersPerTest, 0);
                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync,
                // copying control.stopping at that moment. Every worker calls postUpdate on the
                // old one.
                if (currentSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                currentSync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on indices start to end-1. The fields are read into locals once, before the
         * loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the shared arrays so that the thread object stops holding them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor2, with thread id 1. It runs the same round loop as the actor1 worker, using
     * localAffinityMap[1] and slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S1__S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int totalItersPerTest = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync currentSync = workerSync;
                {
                    int checkpoint = 0;
                    for (int c = 0; c < totalItersPerTest; c += stepSize) {
                        evbelix_stride_actor2(c, c + stepSize);
                        checkpoint += 4;
                        currentSync.awaitCheckpoint(checkpoint);
                    }
                }
                if (currentSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItersPerTest, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalItersPerTest, 1);
                if (currentSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                currentSync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor2 on indices start to end-1 of the shared array.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                ss[i].actor2();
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
     * Worker for actor3, with thread id 2. It runs the same round loop as the actor1 worker, using
     * localAffinityMap[2] and slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S1__S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int totalItersPerTest = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync currentSync = workerSync;
                {
                    int checkpoint = 0;
                    for (int c = 0; c < totalItersPerTest; c += stepSize) {
                        evbelix_stride_actor3(c, c + stepSize);
                        checkpoint += 4;
                        currentSync.awaitCheckpoint(checkpoint);
                    }
                }
                if (currentSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItersPerTest, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalItersPerTest, 2);
                if (currentSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                currentSync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor3 on indices start to end-1 of the shared array.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                ss[i].actor3();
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
     * Worker for actor4, with thread id 3. It runs the same round loop as the actor1 worker, using
     * localAffinityMap[3] and slice 3, the last slice, which ends at totalItersPerTest.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S1__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S1__S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_S2_S1__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int totalItersPerTest = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync currentSync = workerSync;
                {
                    int checkpoint = 0;
                    for (int c = 0; c < totalItersPerTest; c += stepSize) {
                        evbelix_stride_actor4(c, c + stepSize);
                        checkpoint += 4;
                        currentSync.awaitCheckpoint(checkpoint);
                    }
                }
                if (currentSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalItersPerTest, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalItersPerTest, 3);
                if (currentSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                currentSync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor4 on indices start to end-1 of the shared array.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                ss[i].actor4();
            }
        }

        /**
         * Drops the shared arrays so that the thread object stops holding them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
