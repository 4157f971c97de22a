/*
 * Runs one concurrency stress test in which four actor threads each call their own actor method on
 * an array of shared test states. After the actors finish, an arbiter pass over each state fills a
 * three-field III_Result, and that result is tallied in a Counter. Before the main run,
 * sanityCheck runs the four actors once on a single state. It then hands a resource estimator to
 * the config, which runs the same four actors over arrays of a given size and reports bytes
 * allocated and time taken. The main run creates strideSize*strideCount states and starts four
 * CounterThreads that walk the states stride by stride, meeting at a WorkerSync checkpoint after
 * each stride. After every round each worker judges, counts and resets its own quarter of the
 * states, and the run stops through a flag carried by the WorkerSync built for the next round.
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

public final class S1__S1_L2__S2__S2_S1_Test_jcstress extends Runner<III_Result> {
    /**
     * Volatile, so a replacement written by one worker at the end of a round is visible to the
     * other workers on their next read of the field.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread wrapper for the API check that calls actor1 once on the shared state; purge drops its
     * references after the join so the state can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test t;
        S1__S1_L2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_S1_Test t, S1__S1_L2__S2__S2_S1_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, but passes the shared result to actor2, the only actor method
     * here that receives one.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test t;
        S1__S1_L2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_S1_Test t, S1__S1_L2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, calling actor3 once on the shared state.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test t;
        S1__S1_L2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_S1_Test t, S1__S1_L2__S2__S2_S1_Test s, III_Result r) {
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
     * Same as the actor1 wrapper, calling actor4 once on the shared state.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test t;
        S1__S1_L2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_S1_Test t, S1__S1_L2__S2__S2_S1_Test s, III_Result r) {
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
     * All four threads are started before any join, so the actors can overlap on the one state.
     * Joins go in actor order, and the first failure found in that order is rethrown at once,
     * leaving the later threads unjoined. Only after all four have finished does arbiter read the
     * state.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L2__S2__S2_S1_Test s = new S1__S1_L2__S2__S2_S1_Test();
        III_Result r = new III_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();

        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();

        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();

        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();

        s.arbiter(r);

        // This single outcome goes into the caller's counter, the same counter the resource
        // estimator later records into.
        counter.record(r, 1L);
    }

    /**
     * Resource-check thread for actor1; its result is the difference of
     * AllocProfileSupport.getAllocatedBytes() read on this thread before and after its loop over
     * all size states.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAllocated);
        }

        /**
         * Calls actor1 on states 0 to size-1 in order; size must not exceed ss.length or the loop
         * throws.
         */
        private void evbelix_check_actor1(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but pairs state i with result i when calling actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAllocated);
        }

        private void evbelix_check_actor2(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Same as the actor1 resource thread, calling actor3 on each state in order.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAllocated);
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, calling actor4 on each state in order.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAllocated);
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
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
     * Estimator handed to config.adjustStrideCount. Each runWith call builds size fresh states,
     * runs all four actors across them concurrently, then judges and records every state.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            // nanoTime measures elapsed time, so result[1] covers setup, the concurrent run,
            // judging and recording.
            long startCPU    = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L2__S2__S2_S1_Test[] ss = new S1__S1_L2__S2__S2_S1_Test[size];
            III_Result[] rs = new III_Result[size];

            // Every state and result exists before any thread starts, so the workers' deltas cover
            // only their actor loops, while setup falls into this thread's outer delta.
            for (int i = 0; i < size; i++) {
                S1__S1_L2__S2__S2_S1_Test s = new S1__S1_L2__S2__S2_S1_Test();
                III_Result r = new III_Result();

                rs[i] = r;
                ss[i] = s;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An interrupted join skips that worker's result and purge but still moves on to the
            // next worker and then to judging.
            try {
                actor1.join();
                result[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // continue testing
            }
            try {
                actor2.join();
                result[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // continue testing
            }
            try {
                actor3.join();
                result[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // continue testing
            }
            try {
                actor4.join();
                result[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // continue testing
            }

            // Judging runs only after all joins, and recording follows in a second pass. With size
            // 0 both loops do nothing, and only the elapsed time and the outer delta are added.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long endCPU = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();

            result[0] += (endAllocated - startAllocated);
            result[1] += (endCPU - startCPU);
        }
    }

    /**
     * The counter passes through to the estimator, so every state run during estimation is
     * recorded as well.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // Perform ad-hoc concurrent runs to estimate the per-state footprint.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds all states, starts the four workers, lets them run for config.time milliseconds, then
     * raises control.stopping and returns the threads while they are still running. For example,
     * strideSize 64 and strideCount 8 give 512 states, and each worker later judges 128 of them
     * per round.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        final int totalStates = config.strideSize*config.strideCount;
        final int THREADS = 4;

        final S1__S1_L2__S2__S2_S1_Test[] ss = new S1__S1_L2__S2__S2_S1_Test[totalStates];
        final III_Result[] rs = new III_Result[totalStates];

        for (int i = 0; i < totalStates; i++) {
            ss[i] = new S1__S1_L2__S2__S2_S1_Test();
            rs[i] = new III_Result();
        }
        // The first WorkerSync is set before any worker starts, so each worker's first read of
        // workerSync finds it. The value false marks the first round as not a stopping round.
        workerSync = new WorkerSync(false, THREADS, config.spinLoopStyle);

        // Reset before the start because workers copy this flag into each new WorkerSync they
        // publish; a leftover true would end the run after the first round.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // binding is best-effort, go on without it
            }
        }

        final ArrayList<CounterThread<III_Result>> result = new ArrayList<>(THREADS);
        // Each worker class uses its own fixed threadId and affinity slot, 0 to 3, and every one
        // receives null for t.
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));


        for (CounterThread<III_Result> t : result) {
            t.start();
        }

        // When time is 0 or less there is no sleep, so stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue testing anyway
            }
        }

        // Workers do not read this field directly. It reaches them only through the next
        // WorkerSync a worker constructs, so the round in progress and at least one more full
        // round still run after it is set.
        control.stopping = true;

        return result;
    }

    /**
     * Judges and records this worker's quarter of the states without resetting them; it is used
     * for the last round only. Slice bounds come from integer division, so for totalStates 10 the
     * four workers take [0,2), [2,5), [5,7) and [7,10), covering every index exactly once even
     * when 4 does not divide totalStates.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test t, final int totalStates, int threadId) {
        int threadStateBegin = (threadId + 0) * totalStates / 4;
        int threadStateLimit = (threadId + 1) * totalStates / 4;
        for (int i = threadStateBegin; i < threadStateLimit; i++) {
            III_Result r = rs[i];
            S1__S1_L2__S2__S2_S1_Test s = ss[i];

            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same quarter split as the final consumer. After judging, it zeroes the state's x1
     * and x2 and, once the result is recorded, the result's three fields, so the next round starts
     * every state and result from zeros.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test t, final int totalStates, int threadId) {
        int threadStateBegin = (threadId + 0) * totalStates / 4;
        int threadStateLimit = (threadId + 1) * totalStates / 4;
        for (int i = threadStateBegin; i < threadStateLimit; i++) {
            III_Result r = rs[i];
            S1__S1_L2__S2__S2_S1_Test s = ss[i];

            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // Recording must come before the result is zeroed; swapping the two steps would count
            // zeros instead of the judged outcome.
            counter.record(r, 1L);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }


    /**
     * Main worker with threadId 0 and affinity slot 0. Each round it runs actor1 over every state
     * and then consumes quarter 0. It is an inner class, so it reads config, control and
     * workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S1_Test t;

        public EvbelixThread_actor1(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int totalStates = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint, the stopping check and postUpdate in
                // this round use the same object even after another worker replaces the field.
                WorkerSync sync = workerSync;

                int counterOffset = 0;
                // Steps over strideCount strides of stride states each; when totalStates is an
                // exact multiple of stride, limit never passes the array end.
                for (int base = 0; base < totalStates; base += stride) {
                    int limit = base + stride;

                    for (int iState = base; iState < limit; iState++) {
                        ss[iState].actor1();
                    }
                    // Checkpoint values rise 4, 8, 12 and so on, one step of 4 per stride, in the
                    // same sequence in all four workers, so with strideCount 3 the last checkpoint
                    // of the round is 12.
                    counterOffset += 4;
                    sync.awaitCheckpoint(counterOffset);
                }

                // Decided by the flag this sync was built with, not by the current value of
                // control.stopping.
                if (sync.stopping) {
                    // terminating, consume the last run only
                    evbelix_ni_consume_final(counter, ss, rs, t, totalStates, 0);
                    break;
                } else {
                    // consume the results

                    evbelix_consume_reinit(counter, ss, rs, t, totalStates, 0);

                    // one worker publishes a fresh sync for the next round
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    // postUpdate is called whether or not this worker was the one that built the
                    // new sync.
                    sync.postUpdate();
                }
            }

            return counter;
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, with threadId 1 and affinity slot 1; actor2 also
     * receives result i for state i.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S1_Test t;

        public EvbelixThread_actor2(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int totalStates = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int counterOffset = 0;
                for (int base = 0; base < totalStates; base += stride) {
                    int limit = base + stride;

                    for (int iState = base; iState < limit; iState++) {
                        III_Result r = rs[iState];
                        int evbelix_trap = r.evbelix_trap;
                        ss[iState].actor2(r);
                    }
                    counterOffset += 4;
                    sync.awaitCheckpoint(counterOffset);
                }

                if (sync.stopping) {
                    // terminating, consume the last run only
                    evbelix_ni_consume_final(counter, ss, rs, t, totalStates, 1);
                    break;
                } else {
                    // consume the results

                    evbelix_consume_reinit(counter, ss, rs, t, totalStates, 1);

                    // one worker publishes a fresh sync for the next round
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }

            return counter;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, with threadId 2 and affinity slot 2, calling
     * actor3 on each state.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S1_Test t;

        public EvbelixThread_actor3(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int totalStates = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int counterOffset = 0;
                for (int base = 0; base < totalStates; base += stride) {
                    int limit = base + stride;

                    for (int iState = base; iState < limit; iState++) {
                        ss[iState].actor3();
                    }
                    counterOffset += 4;
                    sync.awaitCheckpoint(counterOffset);
                }

                if (sync.stopping) {
                    // terminating, consume the last run only
                    evbelix_ni_consume_final(counter, ss, rs, t, totalStates, 2);
                    break;
                } else {
                    // consume the results

                    evbelix_consume_reinit(counter, ss, rs, t, totalStates, 2);

                    // one worker publishes a fresh sync for the next round
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }

            return counter;
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, with threadId 3 and affinity slot 3, calling
     * actor4 on each state.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S1_Test t;

        public EvbelixThread_actor4(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int totalStates = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int counterOffset = 0;
                for (int base = 0; base < totalStates; base += stride) {
                    int limit = base + stride;

                    for (int iState = base; iState < limit; iState++) {
                        ss[iState].actor4();
                    }
                    counterOffset += 4;
                    sync.awaitCheckpoint(counterOffset);
                }

                if (sync.stopping) {
                    // terminating, consume the last run only
                    evbelix_ni_consume_final(counter, ss, rs, t, totalStates, 3);
                    break;
                } else {
                    // consume the results

                    evbelix_consume_reinit(counter, ss, rs, t, totalStates, 3);

                    // one worker publishes a fresh sync for the next round
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }

            return counter;
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

}
