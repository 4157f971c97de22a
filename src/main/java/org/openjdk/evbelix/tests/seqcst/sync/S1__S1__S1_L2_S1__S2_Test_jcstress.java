/*
 * Runs four actor methods of S1__S1__S1_L2_S1__S2_Test concurrently on arrays of test instances
 * and tallies the outcomes that arbiter leaves in each III_Result. sanityCheck runs first: it
 * executes each actor once on a single shared instance, then measures allocation and time over a
 * batch through TestResourceEstimator. internalRun then fills ss and rs, starts one CounterThread
 * per actor and, after config.time milliseconds, raises control.stopping. The workers walk the
 * arrays stride by stride and meet at checkpoints on the shared volatile workerSync. Between
 * rounds, each worker judges and resets its own quarter of the array, and they exchange WorkerSync
 * instances until one carries the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * The type parameter III_Result is what every actor thread and counter in this runner uses to
 * record outcomes.
 */
public final class S1__S1__S1_L2_S1__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Read by all four worker threads at the start of each round and replaced between rounds;
     * volatile so a replacement made by one worker is seen by the others on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the given instance; t and r are stored but only s is used here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2_S1__S2_Test t;
        S1__S1__S1_L2_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_S1__S2_Test t, S1__S1__S1_L2_S1__S2_Test s, III_Result r) {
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
            // Dropping the references lets the test instance and result be collected once the
            // check no longer needs them.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2_S1__S2_Test t;
        S1__S1__S1_L2_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_S1__S2_Test t, S1__S1__S1_L2_S1__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2_S1__S2_Test t;
        S1__S1__S1_L2_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_S1__S2_Test t, S1__S1__S1_L2_S1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 is the only actor that receives the result object; the others take no
            // arguments.
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2_S1__S2_Test t;
        S1__S1__S1_L2_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_S1__S2_Test t, S1__S1__S1_L2_S1__S2_Test s, III_Result r) {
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
     * All four actors share one instance s0 and one result r1, so the check runs them concurrently
     * against the same state, as the main run does per array slot.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L2_S1__S2_Test s0 = new S1__S1__S1_L2_S1__S2_Test();

        III_Result r1 = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s0, r1);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s0, r1);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s0, r1);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s0, r1);
        
        // All four threads start before any join, so the actors can overlap instead of running one
        // after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        
        // Joins run in actor order, and the first thread found with a stored throwable has it
        // rethrown. Threads joined after it are then never purged.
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

        t4.join();
        if (t4.throwable() != null) {
             throw t4.throwable();
        }
        t4.purge();

        // arbiter runs only after every actor thread has been joined, so it sees the final state
        // left by all four actors; the single outcome is recorded with count 1.
        s0.arbiter(r1);
        counter.record(r1, 1);
    }
    
    /**
     * Runs actor1 over the first size instances and reports the bytes allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor1(ss, rs, size);
            
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // The result is the difference between the allocation readings taken on this thread
            // before and after the loop.
            return endBytes - startBytes;
        }
        
        /**
         * rs and size are passed along, but actor1 needs only the instances, so rs is not read
         * here.
         */
        private void evbelix_check_actor1(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_S1__S2_Test s = ss[c];
                s.actor1();
            }
        }        

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor2(ss, rs, size);
            
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            return endBytes - startBytes;
        }
        
        private void evbelix_check_actor2(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_S1__S2_Test s = ss[c];
                s.actor2();
            }
        }        

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor3(ss, rs, size);
            
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            return endBytes - startBytes;
        }
        
        private void evbelix_check_actor3(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_S1__S2_Test s = ss[c];
                // Each slot c pairs instance ss[c] with its own result rs[c], so the actor3 calls
                // never share a result object.
                s.actor3(rs[c]);
            }
        }        

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor4(ss, rs, size);
            
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            return endBytes - startBytes;
        }
        
        private void evbelix_check_actor4(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_S1__S2_Test s = ss[c];
                s.actor4();
            }
        }        

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures the cost of one batch of the given size. It runs the same actor, arbiter and record
     * sequence as the main run, but on fresh arrays and without WorkerSync checkpoints.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * ret[0] collects bytes and ret[1] collects nanoseconds, and both are added to rather than
         * overwritten. The caller must pass an array of at least two elements and can total
         * several calls this way.
         */
        @Override
        public void runWith(int size, long[] ret) {
            long beginTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // Every slot gets a fresh instance and result, so no state carries over from earlier
            // estimator runs or from the API check.
            S1__S1__S1_L2_S1__S2_Test[] ss = new S1__S1__S1_L2_S1__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2_S1__S2_Test s = new S1__S1__S1_L2_S1__S2_Test();
                III_Result r = new III_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            // Each join adds that thread's own allocation count to ret[0] before the thread is
            // purged. An interrupted join skips both the addition and the purge for that thread.
            try
            {
                t1.join();
                ret[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e)
            {
            }
            
            try
            {
                t2.join();
                ret[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e)
            {
            }
            
            try
            {
                t3.join();
                ret[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e)
            {
            }
            
            try
            {
                t4.join();
                ret[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e)
            {
            }
            

            // All arbiter calls happen after every join attempt, so each slot is judged once all
            // actors have run on it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Recording runs as a separate pass after all arbiter calls; each outcome counts once.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // The overall byte difference spans array setup, the threads and recording, and is
            // added on top of the per-thread figures already summed. For example, per-thread
            // readings of 100, 0, 50 and 0 plus an overall difference of 400 add 550 to ret[0].
            ret[0] += (endBytes - startBytes);
            ret[1] += (endTime - beginTime);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator shares the given counter, so outcomes from the sizing runs are recorded
        // alongside the API check result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total number of slots in one round. For example, strideSize 100 and strideCount 4 give
        // 400 instances and 400 results, built once here and reused every round.
        int stride_c = config.strideSize * config.strideCount;
        S1__S1__S1_L2_S1__S2_Test[] ss = new S1__S1__S1_L2_S1__S2_Test[stride_c];
        III_Result[] rs = new III_Result[stride_c];
        for (int c = 0; c < stride_c; c++) {
            S1__S1__S1_L2_S1__S2_Test s = new S1__S1__S1_L2_S1__S2_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }
        
        // The first WorkerSync is created with stopping false for four workers, so at least one
        // full round runs before any thread can see a stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; later WorkerSync instances copy this flag when they
        // are created.
        control.stopping = false;

        // The runner thread tries to bind itself, and any exception from the attempt is ignored so
        // the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);
        // All four workers share the same ss and rs arrays; the third constructor argument is null
        // and is not read by the iteration code.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : list) {
            t.start();
        }
        // A config.time of zero or less skips the sleep, so stopping is raised as soon as the
        // threads have started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // This flag reaches the workers only through the next WorkerSync created in
        // tryStartUpdate, so each worker finishes its current round before it can see the stop.
        control.stopping = true;

        // The threads are returned still running; this method does not wait for them.
        return list;
    }

    /*****************************
     * Auxiliary test methods
     ****************************/

    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S1__S2_Test t, int stride_c, int id) {
        // Splits stride_c slots into four contiguous, non-overlapping ranges by worker id. With
        // stride_c 10, ids 0 to 3 get [0,2), [2,5), [5,7) and [7,10), which together cover every
        // slot.
        int stride_from = id * stride_c / 4;
        int stride_to = (id+1) * stride_c / 4;

        // No reset follows here, because this pass runs only in the final round, after which the
        // arrays are not reused.
        for (int c = stride_from; c < stride_to; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same four-way split as the final pass, so each worker judges and clears only its
     * own quarter after the round's checkpoints are done.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S1__S2_Test t,  int stride_c, int id) {
        int stride_from = id * stride_c / 4;
        int stride_to = (id+1) * stride_c / 4;

        for (int c = stride_from; c < stride_to; c++) {
            III_Result r = rs[c];
            S1__S1__S1_L2_S1__S2_Test s = ss[c];
            s.arbiter(r);
            // The instance fields are zeroed after arbiter has read them, so the next round's
            // actors start from zero.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // The result fields are zeroed only after record, so the counter sees this round's
            // values first.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /*********************
     * actor1
     ********************/

    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        /**
         * Worker 0: runs actor1 over every slot each round, then judges slots in the first quarter
         * of the arrays.
         */
        S1__S1__S1_L2_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S1__S2_Test t;

        public EvbelixThread_actor1(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until it runs a round whose WorkerSync has stopping set. It then
         * returns the counts it gathered over all rounds.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int stride_c = config.strideSize * config.strideCount;
            int stride_s = config.strideSize;

            Counter<III_Result> cnt_local = new Counter<>();

            // Worker 0 binds to entry 0 of localAffinityMap; the other workers use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round into s, so every checkpoint and the stop test
                // in this round use the same instance even if another worker replaces the field.
                WorkerSync s = workerSync;

                int progress = 0;
                // The round advances one stride at a time. With strideSize 100 and stride_c 400 it
                // calls the stride method four times, covering [0,100) through [300,400).
                for (int c = 0; c < stride_c; c += stride_s) {
                    evbelix_stride_actor1(c, c + stride_s);

                    // The value passed grows by 4 per completed stride, one per worker. After
                    // three strides it is 12.
                    progress += 4;
                    s.awaitCheckpoint(progress);
                }

                // On a stopping round, this worker judges its quarter and returns without
                // resetting.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt_local, ss, rs, null, stride_c, 0);
                    return cnt_local;
                } else {
                    // Judge and reset come before the sync update, so this worker's quarter is
                    // cleared before any worker can start the next round with the new WorkerSync.
                    evbelix_consume_reinit(cnt_local, ss, rs, null, stride_c, 0);
                    // If tryStartUpdate returns true, this worker publishes a new WorkerSync
                    // carrying the current control.stopping value. That is how a stop request
                    // reaches the next round.
                    if (s.tryStartUpdate()) {
                      // we are going to update, do it now
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // postUpdate is called whether or not this worker made the replacement.
                    s.postUpdate();
                }
            }
        }

        /**
         * The array fields are copied into final locals before the loop; only the instance array
         * is indexed here.
         */
        private void evbelix_stride_actor1(final int stride_from, final int stride_to) {
            final S1__S1__S1_L2_S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            for (int c = stride_from; c < stride_to; c++) {
                S1__S1__S1_L2_S1__S2_Test s = ss[c];
                s.actor1();
            }
        }

        /**
         * Clearing the array references lets the instances and results be collected once this
         * thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /*********************
     * actor2
     ********************/

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        /**
         * Worker 1: runs actor2 over every slot each round and judges slots in the second quarter.
         */
        S1__S1__S1_L2_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S1__S2_Test t;

        public EvbelixThread_actor2(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as worker 0, but with id 1 for the quarter split and
         * localAffinityMap[1] for binding.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int stride_c = config.strideSize * config.strideCount;
            int stride_s = config.strideSize;

            Counter<III_Result> cnt_local = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per round, as in worker 0, so a replacement made mid-round does not
                // affect this round.
                WorkerSync s = workerSync;

                int progress = 0;
                for (int c = 0; c < stride_c; c += stride_s) {
                    evbelix_stride_actor2(c, c + stride_s);

                    progress += 4;
                    s.awaitCheckpoint(progress);
                }

                if (s.stopping) {
                    // Judges the second quarter, which is [100,200) when stride_c is 400.
                    evbelix_ni_consume_final(cnt_local, ss, rs, null, stride_c, 1);
                    return cnt_local;
                } else {
                    evbelix_consume_reinit(cnt_local, ss, rs, null, stride_c, 1);
                    if (s.tryStartUpdate()) {
                      // we are going to update, do it now
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * actor2 takes no result, so only ss is indexed.
         */
        private void evbelix_stride_actor2(final int stride_from, final int stride_to) {
            final S1__S1__S1_L2_S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            for (int c = stride_from; c < stride_to; c++) {
                S1__S1__S1_L2_S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /*********************
     * actor3
     ********************/

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        /**
         * Worker 2: runs actor3, the actor that writes into the result object, and judges the
         * third quarter of the slots.
         */
        S1__S1__S1_L2_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S1__S2_Test t;

        public EvbelixThread_actor3(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers, with id 2 and localAffinityMap[2].
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int stride_c = config.strideSize * config.strideCount;
            int stride_s = config.strideSize;

            Counter<III_Result> cnt_local = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int progress = 0;
                for (int c = 0; c < stride_c; c += stride_s) {
                    evbelix_stride_actor3(c, c + stride_s);

                    progress += 4;
                    s.awaitCheckpoint(progress);
                }

                if (s.stopping) {
                    // Judges the third quarter, which is [200,300) when stride_c is 400.
                    evbelix_ni_consume_final(cnt_local, ss, rs, null, stride_c, 2);
                    return cnt_local;
                } else {
                    evbelix_consume_reinit(cnt_local, ss, rs, null, stride_c, 2);
                    if (s.tryStartUpdate()) {
                      // we are going to update, do it now
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(final int stride_from, final int stride_to) {
            final S1__S1__S1_L2_S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            for (int c = stride_from; c < stride_to; c++) {
                S1__S1__S1_L2_S1__S2_Test s = ss[c];
                // Each slot's own result is passed to actor3, matching the slot pairing used by
                // arbiter and record.
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor3(r);
                
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /*********************
     * actor4
     ********************/

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        /**
         * Worker 3: runs actor4 over every slot and judges the last quarter, which ends exactly at
         * stride_c because (3+1) * stride_c / 4 equals stride_c.
         */
        S1__S1__S1_L2_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2_S1__S2_Test t;

        public EvbelixThread_actor4(S1__S1__S1_L2_S1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2_S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the other workers, with id 3 and localAffinityMap[3].
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int stride_c = config.strideSize * config.strideCount;
            int stride_s = config.strideSize;

            Counter<III_Result> cnt_local = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int progress = 0;
                for (int c = 0; c < stride_c; c += stride_s) {
                    evbelix_stride_actor4(c, c + stride_s);

                    progress += 4;
                    s.awaitCheckpoint(progress);
                }

                if (s.stopping) {
                    // Judges the last quarter, which is [300,400) when stride_c is 400.
                    evbelix_ni_consume_final(cnt_local, ss, rs, null, stride_c, 3);
                    return cnt_local;
                } else {
                    evbelix_consume_reinit(cnt_local, ss, rs, null, stride_c, 3);
                    if (s.tryStartUpdate()) {
                      // we are going to update, do it now
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * actor4, like actor1 and actor2, works on the instance alone.
         */
        private void evbelix_stride_actor4(final int stride_from, final int stride_to) {
            final S1__S1__S1_L2_S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            for (int c = stride_from; c < stride_to; c++) {
                S1__S1__S1_L2_S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Clearing the array references lets the instances and results be collected once this last
         * worker is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
