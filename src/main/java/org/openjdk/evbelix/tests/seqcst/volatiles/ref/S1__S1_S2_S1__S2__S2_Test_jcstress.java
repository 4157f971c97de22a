/*
 * Runs a four-actor concurrency test against instances of S1__S1_S2_S1__S2__S2_Test and counts the
 * LL_Result outcomes. sanityCheck first runs each actor once on one shared instance and then runs
 * sized batches through an estimator handed to config. internalRun builds strideSize*strideCount
 * instances and starts four workers, each calling its own actor method on every instance stride by
 * stride. The workers meet at checkpoints on a shared volatile WorkerSync. At each round end every
 * worker arbitrates, records and resets its quarter of the instances, and one worker installs the
 * next barrier. Once stopping is seen, each worker consumes its quarter a final time and returns
 * its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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
 * Reads config (passed to the superclass) and control from Runner; all four worker threads share
 * these through the enclosing instance.
 */
public final class S1__S1_S2_S1__S2__S2_Test_jcstress extends Runner<LL_Result> {

    /**
     * Volatile so every worker sees the replacement barrier that one worker installs at a round
     * end; each worker copies it to a local at the start of a round, so a whole round uses one
     * instance even if the field is replaced midway.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before resource estimation, so an exception from an actor or the arbiter
     * surfaces from a single run before many batch copies are built.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the instance shared by all four API-check threads; any throwable is read
     * by the caller after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test t;
        S1__S1_S2_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_S1__S2__S2_Test t, S1__S1_S2_S1__S2__S2_Test s, LL_Result r) {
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
         * Dropping the references after join stops the finished thread object from keeping the
         * test instance and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 check thread, but calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test t;
        S1__S1_S2_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_S1__S2__S2_Test t, S1__S1_S2_S1__S2__S2_Test s, LL_Result r) {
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
     * Same as the actor1 check thread, but calls actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test t;
        S1__S1_S2_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_S1__S2__S2_Test t, S1__S1_S2_S1__S2__S2_Test s, LL_Result r) {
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
     * Same as the actor1 check thread, but calls actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2_S1__S2__S2_Test t;
        S1__S1_S2_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S2_S1__S2__S2_Test t, S1__S1_S2_S1__S2__S2_Test s, LL_Result r) {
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
     * Uses one instance and one result; the four actors run concurrently once each, then arbiter
     * runs on the calling thread and the outcome is recorded with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LL_Result> result) throws Throwable {
        S1__S1_S2_S1__S2__S2_Test s = new S1__S1_S2_S1__S2__S2_Test();
        LL_Result r = new LL_Result();

        
        // Null is passed for t because these threads call actors only through s.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads start before any join, so their actor calls may overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins run in order; a throwable from an actor is rethrown at once, so arbiter is not
        // reached and the later threads are not joined or purged.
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

        
        // arbiter runs only after every join has returned, so it sees all four actors' writes
        // through the happens-before edge of Thread.join.
        s.arbiter(r);

        result.record(r, 1);

    }

    /**
     * Batch thread for resource estimation: calls actor1 on each of the first size instances and
     * returns the bytes allocated around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation reading is taken before and after the loop; the difference is what
            // runWith later collects through result().
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Calls actor1 on indices 0 to max-1 in order; max is the size given to the constructor.
         */
        private void evbelix_check_actor1(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, int max) {
            for (int i = 0; i < max; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Clears both arrays but leaves size, which holds no references.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same batch loop as the actor1 thread, calling actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, int max) {
            for (int i = 0; i < max; i++) {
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
     * Same batch loop as the actor1 thread, calling actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, int max) {
            for (int i = 0; i < max; i++) {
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
     * Same batch loop as the actor1 thread, calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, int max) {
            for (int i = 0; i < max; i++) {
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
     * Estimator handed to config.adjustStrideCount; each runWith call runs one full batch of size
     * fresh instances and adds its measured cost into res.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * The outcomes of every estimation batch go into this counter, the same one the API check
         * records into.
         */
        final Counter<LL_Result> result;

        public TestResourceEstimator(Counter<LL_Result> result) {
            this.result = result;
        }

        /**
         * res[0] accumulates allocated bytes and res[1] elapsed nanoseconds, both with +=, so
         * totals build up across repeated calls; res must have at least two slots.
         */
        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // Every index gets its own new instance and result, so no state carries from one index
            // or one call to the next.
            S1__S1_S2_S1__S2__S2_Test[] ss = new S1__S1_S2_S1__S2__S2_Test[size];
            LL_Result[] rs = new LL_Result[size];

            for (int i = 0; i < size; i++) {
                S1__S1_S2_S1__S2__S2_Test s = new S1__S1_S2_S1__S2__S2_Test();
                LL_Result r = new LL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four threads get the same arrays and walk every index, so each instance receives
            // all four actor calls.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            
            // Each join has its own try, so an interruption skips only that thread's result and
            // purge while the remaining threads are still joined.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignore interruption
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignore interruption
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignore interruption
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignore interruption
            }

            
            // arbiter runs only after the joins; recording happens in a second pass over the same
            // indices.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                result.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Adds this thread's own allocation, which covers the arrays and objects built above,
            // on top of the worker totals added earlier.
            res[0] += (endAlloc - startAlloc);
            res[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator records outcomes into the same counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LL_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Builds the arrays and the first barrier, starts four workers, sleeps config.time
     * milliseconds, sets the stop flag and returns the threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Example: strideSize 50 and strideCount 20 give 1000 instances; the workers recompute
        // this same product, so the array length and their loop bound agree.
        int size = config.strideSize * config.strideCount;
        S1__S1_S2_S1__S2__S2_Test[] ss = new S1__S1_S2_S1__S2__S2_Test[size];
        LL_Result[] rs = new LL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1_S2_S1__S2__S2_Test();
            rs[i] = new LL_Result();
        }
        // The first barrier starts with stopping false and four parties; workers replace it at
        // each round end.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start so that a barrier built at a round end carries false
        // until the timer runs out.
        control.stopping = false;
        // A failure to bind is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do not care
            }
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(4);
        // Null is passed for s because the workers only use the arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LL_Result> t : threads) {
            t.start();
        }

        // With time zero or negative there is no sleep, so stopping is set at once and workers
        // stop at the first round boundary that picks it up.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers never read control.stopping themselves; they test sync.stopping, and the value
        // given to the next WorkerSync at a round end is read from here, so the stop takes effect
        // at a round boundary.
        control.stopping = true;
        
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S1__S2__S2_Test s, int size, int index) {
        // Uses the same quarter split as evbelix_consume_reinit, but clears nothing because no
        // further round follows.
        int offLow = (size *  index)      / 4;
        // Example with size 10: index 0 covers 0..2, 1 covers 2..5, 2 covers 5..7 and 3 covers
        // 7..10; integer division makes the ranges adjacent and cover every index once. With size
        // below 4 some ranges are empty, and size*4 must fit in an int.
        int offHi  = (size * (index + 1)) / 4;
        for (int i = offLow; i < offHi; i++) {
            LL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Round-end consumer: the worker with this id arbitrates, records and resets its quarter of
     * indices, split the same way as the final consume.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S1__S2__S2_Test s, int size, int id) {
        int offLow = (size *  id)      / 4;
        int offHi  = (size * (id + 1)) / 4;
        for (int i = offLow; i < offHi; i++) {
            LL_Result r = rs[i];
            S1__S1_S2_S1__S2__S2_Test t = ss[i];
            // arbiter must run before the reset below, because it reads the fields the actors
            // wrote this round.
            t.arbiter(r);
                // Clearing x1 and x2 puts the instance back to null, so the next round's actors
                // start from the same state as a fresh instance.
                t.x1 = null;
                t.x2 = null;
            counter.record(r, 1L);
                // The result fields are cleared only after record, so the next round's arbiter
                // writes into empty fields.
                r.r1 = null;
                r.r2 = null;
        }
    }


    /**
     * Worker for actor1; an inner class, so it reads config, control and workerSync of the
     * enclosing runner on every round.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        // This is the state holder
        S1__S1_S2_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S2_S1__S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks every stride and waits at a checkpoint after each one, so no worker
         * starts stride k+1 until all four have finished stride k; stopping is checked only after
         * a full round.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            // This must equal the array length built in internalRun, because the loop indexes the
            // arrays up to size.
            int size = S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int sz = S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            // Pin to this actor's CPU
            if (S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to this worker; the other workers use slots
                // 1, 2 and 3.
                AffinitySupport.bind(S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = S1__S1_S2_S1__S2__S2_Test_jcstress.this.workerSync;
                // Iterate until done
                int checkPoint = 0;
                for (int i = 0; i < size; i += sz) {
                    evbelix_stride_actor1(i, i+sz);
                    // The checkpoint grows by 4 per stride, matching the four parties; with
                    // strideCount 3 the waits use 4, 8 and 12.
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                // On stop the loop breaks before the round-end consume, so the last round's
                // results are handled once, by the final consume below.
                if (sync.stopping) break;
                // This worker takes quarter 0 and the others take 1, 2 and 3, so each index is
                // arbitrated by one worker per round.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the worker for which tryStartUpdate returns true builds the next barrier,
                // carrying the current value of control.stopping.
                if (sync.tryStartUpdate()) {
                    S1__S1_S2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S2_S1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate, including the one that installed the new barrier,
                // before it reads workerSync for the next round.
                sync.postUpdate();
            }
            // Consumes quarter 0 of the last round; it skips the reset because no round follows.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        /**
         * hi is low plus strideSize and size is a whole number of strides, so the walk stays
         * inside the arrays.
         */
        private void evbelix_stride_actor1(int low, int hi) {
            S1__S1_S2_S1__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;

            for (int i = low; i < hi; i++) {
                ss[i].actor1();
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
     * Worker for actor2; the same round loop as the actor1 worker, using affinity slot 1 and
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        // This is the state holder
        S1__S1_S2_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S2_S1__S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            int size = S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int sz = S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            // Pin to this actor's CPU
            if (S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                // Slot 1 of localAffinityMap is reserved for this worker.
                AffinitySupport.bind(S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = S1__S1_S2_S1__S2__S2_Test_jcstress.this.workerSync;
                // Iterate until done
                int checkPoint = 0;
                for (int i = 0; i < size; i += sz) {
                    evbelix_stride_actor2(i, i+sz);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) break;
                // Quarter 1 is the index range this worker arbitrates and resets at each round
                // end.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    S1__S1_S2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S2_S1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The final consume uses the same quarter 1 as the round-end consume.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int low, int hi) {
            S1__S1_S2_S1__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;

            for (int i = low; i < hi; i++) {
                ss[i].actor2();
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
     * Worker for actor3; the same round loop as the actor1 worker, using affinity slot 2 and
     * quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        // This is the state holder
        S1__S1_S2_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S2_S1__S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LL_Result> evbelix_iteration_actor3() {
            int size = S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int sz = S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            // Pin to this actor's CPU
            if (S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = S1__S1_S2_S1__S2__S2_Test_jcstress.this.workerSync;
                // Iterate until done
                int checkPoint = 0;
                for (int i = 0; i < size; i += sz) {
                    evbelix_stride_actor3(i, i+sz);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) break;
                // Quarter 2 is the index range this worker arbitrates and resets at each round
                // end.
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    S1__S1_S2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S2_S1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The final consume uses the same quarter 2 as the round-end consume.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int low, int hi) {
            S1__S1_S2_S1__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;

            for (int i = low; i < hi; i++) {
                ss[i].actor3();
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
     * Worker for actor4; the same round loop as the actor1 worker, using affinity slot 3 and
     * quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        // This is the state holder
        S1__S1_S2_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S2_S1__S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_S2_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LL_Result> evbelix_iteration_actor4() {
            int size = S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int sz = S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            // Pin to this actor's CPU
            if (S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                // Slot 3 is the last of the four affinity slots, so localAffinityMap needs at
                // least four entries when localAffinity is set.
                AffinitySupport.bind(S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = S1__S1_S2_S1__S2__S2_Test_jcstress.this.workerSync;
                // Iterate until done
                int checkPoint = 0;
                for (int i = 0; i < size; i += sz) {
                    evbelix_stride_actor4(i, i+sz);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) break;
                // Quarter 3 runs up to size itself, so the four workers together cover every
                // index.
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    S1__S1_S2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S2_S1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_S2_S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The final consume uses the same quarter 3 as the round-end consume.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int low, int hi) {
            S1__S1_S2_S1__S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;

            for (int i = low; i < hi; i++) {
                ss[i].actor4();
            }
        }

        /**
         * Releases the arrays once the worker is finished, so the finished thread object no longer
         * holds them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }


}
