/*
 * Runs a two-thread concurrency test on the nested types of AtomicLongFieldUpdaterPairwiseTests:
 * actor1 and actor2 of Set_Set each work on the same S object, then arbiter1 writes the outcome
 * into a J_Result that a Counter tallies. sanityCheck first does one plain run of the actors, then
 * a timed, allocation-measured run through TestResourceEstimator, which config.adjustStrideCount
 * uses. internalRun allocates strideSize*strideCount state/result pairs and starts two
 * CounterThreads. Each thread walks every slot stride by stride in lockstep through the shared
 * workerSync, then scores and resets its own half. The run ends once control.stopping reaches a
 * new WorkerSync.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class AtomicLongFieldUpdaterPairwiseTests_Set_Set_evbelix extends Runner<J_Result> {

    /**
     * Shared by both workers and replaced between rounds; each round reads it once into a local,
     * so both threads use the same sync object for the whole round even if the field changes
     * mid-round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_Set_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.Set_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.Set_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.Set_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.Set_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, J_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs both actors once on a single state, joins them, then applies arbiter1 and records the
     * result. A throwable from an actor is rethrown to the caller. a0 is joined and checked before
     * a1, so an error in a0 is thrown without joining a1.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        J_Result r = new J_Result();
        AtomicLongFieldUpdaterPairwiseTests.Set_Set t = new AtomicLongFieldUpdaterPairwiseTests.Set_Set();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        // Runs only after both joins, and Thread.join makes every write from both actors visible
        // here.
        t.arbiter1(s, r);
        cnt.record(r, 1L);
    }

    /**
     * Runs actor1 over every slot and returns the heap bytes allocated meanwhile, as the
     * difference between two AllocProfileSupport readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, J_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.Set_Set t = new AtomicLongFieldUpdaterPairwiseTests.Set_Set();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        /**
         * Drops the array references; size is a primitive and is left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Counterpart of the actor1 resource thread that calls actor2 on the same slots, so both
     * actors race over shared S objects.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, J_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.Set_Set t = new AtomicLongFieldUpdaterPairwiseTests.Set_Set();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Called with a candidate size; it adds bytes to cnts[0] and nanoseconds to cnts[1], which
     * config.adjustStrideCount can use to choose a stride count.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> cnt;
        public TestResourceEstimator(Counter<J_Result> cnt) {
            this.cnt = cnt;
        }
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // One fresh S and J_Result per slot; both actor threads receive the same arrays.
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            J_Result[] lr = new J_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.Set_Set t = new AtomicLongFieldUpdaterPairwiseTests.Set_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupted join skips that thread's result and purge, and the estimate goes on
            // with whatever the other thread gave.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}
            // All arbiter calls come after both joins, so every slot is judged only once both
            // actors have finished with it.
            for (int c = 0; c < size; c++) {
                t.arbiter1(ls[c], lr[c]);
            }
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets the bytes both actor threads reported plus this thread's own delta over
            // the whole run, including the array setup and the recording.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.Set_Set test = new AtomicLongFieldUpdaterPairwiseTests.Set_Set();
        // Total slots, for example strideSize 100 and strideCount 5 give 500 state/result pairs.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new J_Result();
        }

        // The 2 is the worker count, one per actor thread; the first sync is built with false as
        // its stopping argument.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so a flag left over from an earlier run does not end
        // this one at its first round.
        control.stopping = false;

        // Binding errors are ignored, so a host without affinity support still runs the test.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }

        ArrayList<CounterThread<J_Result>> threads = new ArrayList<CounterThread<J_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less there is no sleep, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Swallow
            }
        }

        // Workers never read this directly; it reaches them through the next WorkerSync built in a
        // worker's update step.
        control.stopping = true;
        return threads;
    }

    /**
     * Final scoring for one actor's half of the slots: arbiter1, then record. The range is
     * [actor*len/2, (actor+1)*len/2), for example len 7 gives actor 0 slots 0 to 2 and actor 1
     * slots 3 to 6, so the halves meet without overlap or gaps even for odd lengths.
     */
    static public void evbelix_ni_consume_final(Counter<J_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, J_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.Set_Set test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            test.arbiter1(s, r);
            cnt.record(r, 1L);
        }
    }

    /**
     * Same half split as the final consume, but it also readies each slot for the next round. The
     * used S is replaced by a new one, and r1 is zeroed after recording so the next round's result
     * starts from zero.
     */
    static public void evbelix_consume_reinit(Counter<J_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, J_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.Set_Set test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            test.arbiter1(s, r);
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1L);
            r.r1 = 0;
        }
    }

    /**
     * Worker that runs actor1 on every slot each round, using affinity map entry 0 and consume
     * half 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        J_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.Set_Set test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, J_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.Set_Set test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Builds one Counter across all rounds and returns it only from a round whose sync says
         * stopping.
         */
        private Counter<J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> cnt = new Counter<J_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so that all the checkpoints and the stopping decision in
                // this round use the same sync.
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint target goes up by 2 per stride, once for each of the two
                    // workers, so neither thread starts stride k+1 until both have finished stride
                    // k.
                    check += 2;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                } else {
                    // Each worker scores and resets only its own half, so the two threads never
                    // touch the same slot during consume.
                    evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                    // Only the thread that wins tryStartUpdate installs the next sync, which takes
                    // control.stopping as it is now. postUpdate is then called by both threads,
                    // including the one that lost.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 over slots [activity, activity_max), which the caller advances one stride at
         * a time; fields are copied into locals first.
         */
        private void evbelix_stride_actor1(int activity, int activity_max) {
            AtomicLongFieldUpdaterPairwiseTests.Set_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            J_Result[] lr = rs;
            for (int c = activity; c < activity_max; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;  // read barrier
                long trap_s = s.v;             // read barrier
                lt.actor1(s, r);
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
     * Mirror of the actor1 worker for actor2, using affinity map entry 1 and consume half 1, the
     * upper slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        J_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.Set_Set test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, J_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.Set_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, so both threads meet the same checkpoint targets in the
         * same order. A change to one loop must be made in the other as well.
         */
        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> cnt = new Counter<J_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    check += 2;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                    // A race with actor1 for the update; whichever thread wins installs the shared
                    // replacement sync.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Runs actor2 over slots [activity, activity_max), the same range actor1 is working
         * through in this stride.
         */
        private void evbelix_stride_actor2(int activity, int activity_max) {
            AtomicLongFieldUpdaterPairwiseTests.Set_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            J_Result[] lr = rs;
            for (int c = activity; c < activity_max; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;  // read barrier
                long trap_s = s.v;             // read barrier
                lt.actor2(s, r);
            }
        }


        /**
         * Clears the references to the shared arrays and the test object once the counter has been
         * returned.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
