/*
 * Drives a four-actor concurrency test over instances of S1__S1__S1_L2__S2_S2_Test and tallies the
 * III_Result outcomes into Counter objects. sanityCheck first runs every actor once on a single
 * instance, then measures allocation and time for trial batches through a ResourceEstimator handed
 * to config.adjustStrideCount. internalRun then starts four CounterThreads that share one array of
 * instances and one array of results, each thread calling its own actor method on every instance,
 * stride by stride, and calling awaitCheckpoint on the shared WorkerSync after each stride. At the
 * end of each round every thread runs arbiter on its own quarter of the arrays, records the
 * results, and resets them. The volatile workerSync is replaced between rounds, and
 * control.stopping, raised by internalRun after config.time milliseconds, ends the loop.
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

public final class S1__S1__S1_L2__S2_S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Synchronizer for the current round, shared by the four worker threads. It is volatile so
     * that a replacement published by one thread between rounds is visible to the others when they
     * read the field at the start of their next round. internalRun creates the first one before
     * any worker starts.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first, so an exception from an actor or from arbiter ends sanityCheck
        // before any resource trial is made.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check that calls actor1 once on the instance passed as s. Any
     * throwable is kept for the caller to fetch through throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1__S1_L2__S2_S2_Test t;
        S1__S1__S1_L2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();

        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1__S1_L2__S2_S2_Test t;
        S1__S1__S1_L2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();

        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor3 is the only actor method that takes the result object, so this is the one API-check
     * thread that passes r on.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1__S1__S1_L2__S2_S2_Test t;
        S1__S1__S1_L2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);

        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        S1__S1__S1_L2__S2_S2_Test t;
        S1__S1__S1_L2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();

        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs one instance through all four actors at once, then runs arbiter and records exactly one
     * outcome. Threads are joined in order 1 to 4, and each thread's throwable is rethrown right
     * after its join. arbiter runs only after all four joins, and join gives it a happens-before
     * edge to everything the actors wrote.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {

        S1__S1__S1_L2__S2_S2_Test s = new S1__S1__S1_L2__S2_S2_Test();
        III_Result r = new III_Result();
        VoidThread actor_1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor_2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor_3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor_4 = new EvbelixThread_APICheck_actor4(null, s, r);
        actor_1.start();
        actor_2.start();
        actor_3.start();
        actor_4.start();
        actor_1.join();
        if (actor_1.throwable() != null) {
            throw actor_1.throwable();
        }
        actor_1.purge();
        actor_2.join();
        if (actor_2.throwable() != null) {
            throw actor_2.throwable();
        }
        actor_2.purge();
        actor_3.join();
        if (actor_3.throwable() != null) {
            throw actor_3.throwable();
        }
        actor_3.purge();
        actor_4.join();
        if (actor_4.throwable() != null) {
            throw actor_4.throwable();
        }
        actor_4.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 on every prepared instance. It returns the bytes this thread allocated
     * meanwhile, taken as the difference of two AllocProfileSupport readings around the loop;
     * runWith adds that value through result().
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor1(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();

            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();

            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        /**
         * Indexes rs with the same i as ss, so each instance is paired with its own result object.
         */
        private void evbelix_check_actor3(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);

            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();

            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets a caller try a batch size and accumulate its cost. costs[0] collects allocated bytes
     * and costs[1] elapsed nanoseconds; both are only added to here, so clearing them between
     * trials is up to the caller.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] costs) {
            // Timing and allocation are sampled before the arrays are built, so setup, the actor
            // threads, arbiter and recording all fall inside the measured span.
            long tStart = System.nanoTime();
            long gcBytesStart = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2__S2_S2_Test[] ss = new S1__S1__S1_L2__S2_S2_Test[size];
            III_Result[] rs = new III_Result[size];

            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S2_S2_Test t = new S1__S1__S1_L2__S2_S2_Test();
                III_Result r = new III_Result();
                rs[i] = r;
                ss[i] = t;
            }

            LongThread actor_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor_4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor_1.start();
            actor_2.start();
            actor_3.start();
            actor_4.start();
            // An interrupt while joining skips that thread's cost and purge and moves on to the
            // next thread.
            try {
                actor_1.join();
                costs[0] += actor_1.result();
                actor_1.purge();

            } catch (InterruptedException e) {
            }
            try {
                actor_2.join();
                costs[0] += actor_2.result();
                actor_2.purge();

            } catch (InterruptedException e) {
            }
            try {
                actor_3.join();
                costs[0] += actor_3.result();
                actor_3.purge();

            } catch (InterruptedException e) {
            }
            try {
                actor_4.join();
                costs[0] += actor_4.result();
                actor_4.purge();

            } catch (InterruptedException e) {
            }

            // arbiter runs only after every actor thread has been joined, so it sees each instance
            // after all four actors have finished with it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long tEnd = System.nanoTime();
            long gcBytesEnd = AllocProfileSupport.getAllocatedBytes();

            // costs[0] also receives the allocation of the whole call, including the arrays and
            // objects built above, on top of the per-thread amounts added after each join.
            costs[0] += gcBytesEnd - gcBytesStart;
            costs[1] += tEnd - tStart;
        }

    }

    /**
     * Outcomes from the trial batches go into the same counter as the single API-check result.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Worked example: strideSize 100 and strideCount 3 give 300 instances, which each worker
        // walks as the strides [0,100), [100,200) and [200,300).
        int size = config.strideSize * config.strideCount;
        S1__S1__S1_L2__S2_S2_Test[] ss = new S1__S1__S1_L2__S2_S2_Test[size];
        III_Result[] rs = new III_Result[size];

        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1__S1_L2__S2_S2_Test();
            rs[i] = new III_Result();
        }
        // Built with false and 4, which is the number of actor threads added below. It is created
        // before any thread starts, so each worker's first read of workerSync sees this object.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers pass control.stopping to each WorkerSync they build between rounds, so it must
        // read false until the run time is over.
        control.stopping = false;

        // A failure to bind is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {

            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }
        // With config.time of 0 or less there is no wait, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Raises the flag that the next WorkerSync built by a worker takes as its first argument.
        // The threads are returned still running, not joined.
        control.stopping = true;
        return threads;
    }

    // Each of the 4 threads consumes its own quarter of the results.
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test t, int size, int tid) {
        // The bounds for consecutive tids meet exactly, so the four ranges cover [0, size) with no
        // gap or overlap. For size 10: tid 0 gives [0,2), tid 1 gives [2,5), tid 2 gives [5,7) and
        // tid 3 gives [7,10).
        int left = tid * size / 4;
        int right = (tid + 1) * size / 4;
        for (int i = left; i < right; i++) {
            III_Result r = rs[i];
            S1__S1__S1_L2__S2_S2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but after recording it zeroes x1,
     * x2 and r1, r2, r3 so the same objects can be reused next round. Recording must come before
     * the reset, because record is given the very object that is then zeroed.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test t, int size, int tid) {
        int left = tid * size / 4;
        int right = (tid + 1) * size / 4;
        for (int i = left; i < right; i++) {
            III_Result r = rs[i];
            S1__S1__S1_L2__S2_S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1. It is an inner class so it can read config, control and workerSync of the
     * enclosing runner. Its counter holds only the outcomes of the quarter with tid 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S2_S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {

            // Every worker computes the same size and strideSize from config, so all four walk
            // identical stride boundaries.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            int left;
            int right;

            Counter<III_Result> counter = new Counter<>();

            // Entry 0 of localAffinityMap belongs to this thread; the workers for actors 2 to 4
            // use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass is one round: all strides, then either the final consume and exit, or
            // consume, reset and a possible WorkerSync swap.
            for (;;) {
                WorkerSync sync = workerSync;
                int tid = 0;
                // tid is raised by 4 before each checkpoint, so every worker passes the same
                // sequence to awaitCheckpoint. With three strides this is 4, 8 and 12.
                for (left = 0, right = strideSize; left < size; left += strideSize, right += strideSize) {
                    evbelix_stride_actor1(left, right);
                    tid += 4;
                    sync.awaitCheckpoint(tid);
                }
                // The stopping flag is read from this round's sync object. The final consume skips
                // the reset because the loop ends here.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only when tryStartUpdate returns true does this thread publish a new WorkerSync.
                // The new object is built from the current control.stopping, so the flag raised by
                // internalRun reaches the workers through it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4,
                                config.spinLoopStyle);
                }
                // postUpdate is called on the old sync object whether or not this thread published
                // the replacement.
                sync.postUpdate();

            }
            return counter;
        }

        /**
         * Calls actor1 on each instance in [left, right). right never passes size, because size is
         * a whole multiple of strideSize.
         */
        private void evbelix_stride_actor1(int left, int right) {
            S1__S1__S1_L2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = left; i < right; i++) {
                S1__S1__S1_L2__S2_S2_Test s = ss[i];
                s.actor1();

            }
        }

        /**
         * Clears the array references so the finished thread object no longer holds the shared
         * arrays.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S2_S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {

            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            int left;
            int right;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                // The volatile field is read once per round, so a replacement published by another
                // thread during this round does not change this round's checkpoints or stopping
                // test.
                WorkerSync sync = workerSync;
                int tid = 0;
                for (left = 0, right = strideSize; left < size; left += strideSize, right += strideSize) {
                    evbelix_stride_actor2(left, right);
                    tid += 4;
                    sync.awaitCheckpoint(tid);
                }
                if (sync.stopping) {
                    // tid 1 selects the second quarter, for example [2,5) when size is 10.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                // Outcomes are recorded into this thread's own counter, and only for its quarter,
                // although the actor ran on every instance.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4,
                                config.spinLoopStyle);
                }
                sync.postUpdate();

            }
            return counter;
        }

        private void evbelix_stride_actor2(int left, int right) {
            S1__S1__S1_L2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = left; i < right; i++) {
                S1__S1__S1_L2__S2_S2_Test s = ss[i];
                s.actor2();

            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S2_S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers; only the actor called per instance, the
         * affinity entry and the quarter index 2 differ.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {

            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            int left;
            int right;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int tid = 0;
                for (left = 0, right = strideSize; left < size; left += strideSize, right += strideSize) {
                    evbelix_stride_actor3(left, right);
                    tid += 4;
                    sync.awaitCheckpoint(tid);
                }
                if (sync.stopping) {
                    // tid 2 selects the third quarter, for example [5,7) when size is 10.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4,
                                config.spinLoopStyle);
                }
                sync.postUpdate();

            }
            return counter;
        }

        /**
         * Only actor3 receives rs[i], the result object that the round's consume step later
         * judges, records and zeroes.
         */
        private void evbelix_stride_actor3(int left, int right) {
            S1__S1__S1_L2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = left; i < right; i++) {
                S1__S1__S1_L2__S2_S2_Test s = ss[i];
                III_Result r = rs[i];

                // Touch the result object before the actor runs.
                int trap = r.evbelix_trap;
                s.actor3(r);

            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S2_S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_L2__S2_S2_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {

            // With size 0 the stride loop never runs and no checkpoint is awaited before the
            // stopping test.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            int left;
            int right;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int tid = 0;
                for (left = 0, right = strideSize; left < size; left += strideSize, right += strideSize) {
                    evbelix_stride_actor4(left, right);
                    tid += 4;
                    sync.awaitCheckpoint(tid);
                }
                if (sync.stopping) {
                    // tid 3 takes the last quarter, and its right bound equals size, so the final
                    // instance is always judged by this thread.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4,
                                config.spinLoopStyle);
                }
                // Like the other workers, this one calls postUpdate on the sync object it used
                // this round, not on the field's current value.
                sync.postUpdate();

            }
            return counter;
        }

        /**
         * Calls actor4 on each instance in [left, right), reading the array through a local copy
         * of the field.
         */
        private void evbelix_stride_actor4(int left, int right) {
            S1__S1__S1_L2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = left; i < right; i++) {
                S1__S1__S1_L2__S2_S2_Test s = ss[i];
                s.actor4();

            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
