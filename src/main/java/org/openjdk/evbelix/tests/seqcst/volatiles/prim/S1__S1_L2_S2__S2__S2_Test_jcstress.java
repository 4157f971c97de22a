/*
 * Drives four actors of S1__S1_L2_S2__S2__S2_Test concurrently and tallies the III_Result each
 * instance ends with. A sanity pass first runs every actor once on a single instance. It then
 * hands the config an estimator that runs the actors over arrays of a given size, summing
 * allocated bytes and elapsed nanoseconds. The main run fills arrays of strideSize * strideCount
 * instances and results, starts one worker thread per actor, sleeps for the configured time and
 * raises control.stopping. Workers walk the whole array stride by stride, calling awaitCheckpoint
 * on a shared WorkerSync after each stride, then each arbitrates, records and resets its own
 * quarter before the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class S1__S1_L2_S2__S2__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Round coordinator shared by the four workers: each reads it at the start of a round, and the
     * worker whose tryStartUpdate returns true replaces it, so volatile lets the others see the
     * new instance on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check first and the sized resource check second; an exception
     * from either propagates to the caller.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the instance shared by all four API-check threads; the other and result
     * fields are held only until purge drops them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2_S2__S2__S2_Test other;
        S1__S1_L2_S2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_L2_S2__S2__S2_Test other, S1__S1_L2_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs actor2, the only actor that takes the III_Result, on the same shared instance and
     * result as the other API-check threads.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_S2__S2__S2_Test other;
        S1__S1_L2_S2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_L2_S2__S2__S2_Test other, S1__S1_L2_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_S2__S2__S2_Test other;
        S1__S1_L2_S2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_L2_S2__S2__S2_Test other, S1__S1_L2_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2_S2__S2__S2_Test other;
        S1__S1_L2_S2__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_L2_S2__S2__S2_Test other, S1__S1_L2_S2__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    /**
     * All four threads share one instance and one result, so each actor runs exactly once,
     * concurrently with the others. Threads are joined in actor order and a stored throwable is
     * rethrown as soon as it is found, leaving later threads unjoined. The arbiter runs only after
     * all four joins so it sees every actor's effects, and the single outcome is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L2_S2__S2__S2_Test test = new S1__S1_L2_S2__S2__S2_Test();
        III_Result result = new III_Result();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, test, result);
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();
        actor1Thread.join();
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
        actor2Thread.purge();
        actor3Thread.join();
        if (actor3Thread.throwable() != null) throw actor3Thread.throwable();
        actor3Thread.purge();
        actor4Thread.join();
        if (actor4Thread.throwable() != null) throw actor4Thread.throwable();
        actor4Thread.purge();
        // Arbitration must follow every join; running it earlier could read fields an actor has
        // not yet written.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the byte delta AllocProfileSupport
     * reports between the calls before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long memoryStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long memoryEnd = AllocProfileSupport.getAllocatedBytes();
            return (memoryEnd - memoryStart);
        }

        private void evbelix_check_actor1(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same shape as the actor1 estimator thread, but pairs ss[i] with rs[i] because actor2 writes
     * into a result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long memoryStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long memoryEnd = AllocProfileSupport.getAllocatedBytes();
            return (memoryEnd - memoryStart);
        }

        private void evbelix_check_actor2(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Instance and result share index i, the same pairing runWith later uses for
                // arbitration and recording.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator thread for actor3, which acts on the instance alone and leaves rs untouched.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long memoryStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long memoryEnd = AllocProfileSupport.getAllocatedBytes();
            return (memoryEnd - memoryStart);
        }

        private void evbelix_check_actor3(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Estimator thread for actor4, which like actor1 and actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long memoryStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long memoryEnd = AllocProfileSupport.getAllocatedBytes();
            return (memoryEnd - memoryStart);
        }

        private void evbelix_check_actor4(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Builds fresh arrays of the requested size and runs all four actors over them, recording
     * every outcome into the counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Both slots are added to, not assigned, so the caller's array accumulates across calls.
         * estimations[0] receives each actor thread's own byte count plus the delta measured on
         * this thread around the whole call, which also covers the array setup; estimations[1]
         * gets the wall-clock nanoseconds for the call.
         */
        @Override
        public void runWith(int size, long[] estimations) {
            long realStart = System.nanoTime();
            long memoryStart = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L2_S2__S2__S2_Test[] ss = new S1__S1_L2_S2__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_L2_S2__S2__S2_Test s = new S1__S1_L2_S2__S2__S2_Test();
                III_Result r = new III_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4Thread = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1Thread.start();
            actor2Thread.start();
            actor3Thread.start();
            actor4Thread.start();
            // An interrupted join skips adding that actor's bytes and skips its purge; the
            // remaining threads are still joined.
            try {
                actor1Thread.join();
                estimations[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2Thread.join();
                estimations[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3Thread.join();
                estimations[0] += actor3Thread.result();
                actor3Thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4Thread.join();
                estimations[0] += actor4Thread.result();
                actor4Thread.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration starts only after all four threads have been joined, so each result
            // reflects every actor's work on its instance.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long realEnd = System.nanoTime();
            long memoryEnd = AllocProfileSupport.getAllocatedBytes();
            estimations[0] += (memoryEnd - memoryStart);
            estimations[1] += (realEnd - realStart);
        }
    }

    /**
     * The estimator is bound to the counter passed in, so outcomes from any runs adjustStrideCount
     * triggers are recorded there too.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Returns the four started threads once the timed window ends; their counters are not gathered
     * here.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Example: strideSize 3 and strideCount 2 give 6 instances, walked as strides [0,3) and
        // [3,6).
        int size = config.strideSize * config.strideCount;
        S1__S1_L2_S2__S2__S2_Test[] ss = new S1__S1_L2_S2__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1_L2_S2__S2__S2_Test();
            rs[i] = new III_Result();
        }
        // The first sync carries stopping false, so no worker can stop after the first round; the
        // stop flag reaches workers only through a later WorkerSync built from control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start; workers copy this flag into each new WorkerSync they
        // install.
        control.stopping = false;
        // Binding failures are swallowed, so the run proceeds unbound.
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
        for (CounterThread<III_Result> thread : threads) thread.start();
        // With a time of zero or less the stop flag is raised at once, and workers still finish
        // the rounds they are in, plus the round whose sync picks up the flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Fall through and stop the worker threads.
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for worker id: arbitrates and records its quarter of the arrays without
     * resetting, since no round follows. Quarters come from integer division: with size 10, ids 0
     * to 3 get [0,2), [2,5), [5,7) and [7,10), covering every index once. The products are
     * computed in int, so the split holds only while 4 * size fits in an int.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S2__S2__S2_Test test, int size, int id) {
        int from = id * size / 4;
        int to = (id + 1) * size / 4;
        for (int i = from; i < to; i++) {
            III_Result v = rs[i];
            // The test parameter is reused as the loop variable; the value passed in is never
            // read.
            test = ss[i];
            test.arbiter(v);
            counter.record(v, 1);
        }
    }

    /**
     * Same quarter split as the final pass, but after recording it zeroes x1, x2 and r1 to r3 so
     * the next round starts each instance and result from zero.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S2__S2__S2_Test test, int size, int id) {
        int from = id * size / 4;
        int to = (id + 1) * size / 4;
        for (int i = from; i < to; i++) {
            III_Result v = rs[i];
            test = ss[i];
            test.arbiter(v);
            test.x1 = 0;
            test.x2 = 0;
            // The counter is given the result while it still holds the arbiter's values; the
            // fields are cleared only afterwards.
            counter.record(v, 1);
            v.r1 = 0;
            v.r2 = 0;
            v.r3 = 0;
        }
    }

    /**
     * Worker for actor1; as an inner class it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2_S2__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks the full array, not just this thread's quarter, so every instance is
         * acted on by all four actors; only arbitration and reset are split by id. The loop exits
         * only through a sync whose stopping flag is set.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            // Index 0 of localAffinityMap belongs to actor1; the workers for actor2 to actor4 use
            // indices 1 to 3.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Read once per round so all strides of the round use one sync, even if another
                // worker installs the next one meanwhile.
                WorkerSync sync = workerSync;
                int localCheckpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // The checkpoint grows by 4, the worker count, per stride: with two strides
                    // this thread awaits 4 and then 8.
                    localCheckpoint += 4;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                // The flag belongs to this round's sync, fixed when that sync was built, so all
                // workers holding it take the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // When tryStartUpdate returns true this thread builds the next sync from the
                // current stop flag; every worker then calls postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices from inclusive to exclusive; to never passes size because size is
         * a whole multiple of the stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_L2_S2__S2__S2_Test s = ss[i];
                s.actor1();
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
     * Worker for actor2, the only worker that passes each rs[i] to its actor during a round.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2_S2__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S2__S2__S2_Test test) {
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
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            // Slot 1 of the affinity map is this worker's.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                int localCheckpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    localCheckpoint += 4;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                // Id 1 selects the second quarter, [size/4, 2*size/4).
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Pairs instance and result by the same index i that arbitration and recording use later.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_L2_S2__S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                // Touch the result before the actor runs.
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Worker for actor3; its round, checkpoint and consume steps match the other workers, with id
     * 2 for its quarter and affinity slot.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2_S2__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync sync = workerSync;
                int localCheckpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    localCheckpoint += 4;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                if (sync.stopping) {
                    // Id 2 selects the third quarter, [2*size/4, 3*size/4).
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_L2_S2__S2__S2_Test s = ss[i];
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
     * Worker for actor4, using id 3 and affinity slot 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2_S2__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L2_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S2__S2__S2_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync sync = workerSync;
                int localCheckpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    localCheckpoint += 4;
                    sync.awaitCheckpoint(localCheckpoint);
                }
                if (sync.stopping) {
                    // Id 3 takes the last quarter, which ends exactly at size because (3 + 1) *
                    // size / 4 equals size.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_L2_S2__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        /**
         * Drops the array references so the instances are no longer reachable through this thread
         * object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
