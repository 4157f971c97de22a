/*
 * Runs a four-thread concurrency test and turns each outcome into a count in a Counter of
 * III_Result. The sanity-check path runs first: it executes each actor once on a single instance,
 * then repeats the actors over arrays of a given size while measuring allocation and time for
 * config.adjustStrideCount. internalRun then fills arrays of totalStride test and result objects
 * and starts four CounterThreads. Each thread applies its actor stride by stride and waits at
 * WorkerSync checkpoints between strides. After each full pass it arbitrates and records its own
 * quarter of the arrays, then resets that quarter. The shared volatile workerSync is swapped each
 * round, and that swap is the only way the stop request reaches the workers.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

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
 * Every thread started here works on the same ss and rs arrays, so an index i always pairs ss[i]
 * with rs[i] across all four actors.
 */
public final class L1_S1__S1__S2__S2_S1_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.III_Result> {

    /**
     * Holds the sync object for the current round. Workers read it once per round, and one worker
     * replaces it at the end of each round. It is volatile so that the replacement reaches the
     * other three threads.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check. The API check rethrows the first failure from
     * any actor, so a failing actor stops the sequence before any sizing is attempted.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*****************************************************************************************
     *
     *  SANITY TESTS
     *
     *****************************************************************************************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Runs actor1 once on the shared test and result objects. It is the only API-check thread
         * that passes the result object to its actor. The owner field is stored and cleared but
         * never read here.
         */
        L1_S1__S1__S2__S2_S1_Test owner;
        L1_S1__S1__S2__S2_S1_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_S1_Test owner,
                                              L1_S1__S1__S2__S2_S1_Test test,
                                              org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same single-shot wrapper as the actor1 variant, except that actor2 takes no result argument,
     * so the stored result is held only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S2__S2_S1_Test owner;
        L1_S1__S1__S2__S2_S1_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_S1_Test owner,
                                              L1_S1__S1__S2__S2_S1_Test test,
                                              org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Single-shot wrapper for actor3. Like actor2, it ignores the result it holds.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S2__S2_S1_Test owner;
        L1_S1__S1__S2__S2_S1_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_S1_Test owner,
                                              L1_S1__S1__S2__S2_S1_Test test,
                                              org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Single-shot wrapper for actor4. Its shape matches the other three, so one actor can be
     * changed without touching the others.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S2__S2_S1_Test owner;
        L1_S1__S1__S2__S2_S1_Test test;
        org.openjdk.evbelix.infra.results.III_Result result;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_S1_Test owner,
                                              L1_S1__S1__S2__S2_S1_Test test,
                                              org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }


    /**
     * API Sanity check, to make sure we can support the tests.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        // One test instance and one result are shared by all four actor threads, so this check
        // exercises the real cross-thread calls once rather than a sequential replay.
        L1_S1__S1__S2__S2_S1_Test test = new L1_S1__S1__S2__S2_S1_Test();
        org.openjdk.evbelix.infra.results.III_Result result = new org.openjdk.evbelix.infra.results.III_Result();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, test, result);

        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();

        // Joins run in actor order, so a throwable from thread1 is rethrown before threads 2 to 4
        // are inspected. In that case the later threads are not purged, and the counter is not
        // updated.
        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();

        thread3.join();
        if (thread3.throwable() != null) throw thread3.throwable();
        thread3.purge();

        thread4.join();
        if (thread4.throwable() != null) throw thread4.throwable();
        thread4.purge();


        // The arbiter runs only after all four joins succeed, so it sees every actor's effects on
        // the shared instance.
        test.arbiter(result);

        // Records exactly one outcome, with weight 1, into the caller's counter.
        counter.record(result, 1);
    }

    /*****************************************************************************************
     *
     *  RESOURCE SANITY TESTS
     *
     *****************************************************************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Each actor thread walks the same ss/rs arrays as the others, from index 0 to size - 1.
         * The loop bound comes from size and not from the array length, so size must not exceed
         * either array length.
         */
        L1_S1__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_S1_Test[] ss,
                                                   org.openjdk.evbelix.infra.results.III_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The value returned is the difference between two AllocProfileSupport readings taken
            // around the loop. It therefore covers only the actor calls. For example, readings of
            // 1000 and 4200 give 3200.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_S1__S1__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Resource variant for actor2. Like the others, it calls its actor once per index and reports
     * the allocation delta, but actor2 ignores the result array.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_S1_Test[] ss,
                                                   org.openjdk.evbelix.infra.results.III_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_S1__S1__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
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
     * Resource variant for actor3. It loops like the other three, so all four threads touch every
     * index from 0 to size - 1.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_S1_Test[] ss,
                                                   org.openjdk.evbelix.infra.results.III_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_S1__S1__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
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
     * Resource variant for actor4. purge drops only the arrays; size is a primitive and is left as
     * is.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_S1_Test[] ss,
                                                   org.openjdk.evbelix.infra.results.III_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_S1__S1__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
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
     * Measures one full run of all four actors over freshly built arrays. It reports into the
     * caller's values array and also records every outcome into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to values[0] and values[1] and does not overwrite them, so repeated calls
         * accumulate and values must have at least two slots. values[0] gets the four per-thread
         * allocation deltas plus the delta measured on this thread across the whole call.
         * values[1] gets the elapsed nanoseconds from start to finish.
         */
        @Override
        public void runWith(int size, long[] values) {
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            // Builds size fresh test/result pairs, so each index starts from a newly constructed
            // state. With size 0 no threads do any work, and only the timing and allocation deltas
            // are added.
            L1_S1__S1__S2__S2_S1_Test[] ss = new L1_S1__S1__S2__S2_S1_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S1__S1__S2__S2_S1_Test test = new L1_S1__S1__S2__S2_S1_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                ss[i] = test;
                rs[i] = r;
            }

            // All four threads share the same arrays, so each index i is acted on by all four
            // actors concurrently.
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();

            // If a join is interrupted, that thread's allocation is not added and the thread is
            // not purged. The code still moves on to the next thread and later arbitrates every
            // index.
            try {
                thread1.join();
                values[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                thread2.join();
                values[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                thread3.join();
                values[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                thread4.join();
                values[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }


            // Arbitration happens only after all joins, so each ss[i] has had all four actors
            // applied, unless a join was interrupted.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Each index contributes one recorded outcome. A run of size n therefore adds n counts
            // to the counter.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long newTime = System.nanoTime();
            long newAlloc = AllocProfileSupport.getAllocatedBytes();

            // This delta spans array construction, thread work, arbitration and recording on this
            // thread, and is added on top of the per-thread deltas.
            values[0] += (newAlloc - alloc);
            values[1] += (newTime - time);
        }
    }

    /**
     * Passes the estimator to config.adjustStrideCount. The runWith calls it makes also record
     * outcomes into the same counter used by the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*****************************************************************************************
     *
     *  RUNNING
     *
     *****************************************************************************************/

    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // Sizes the shared arrays as strideSize × strideCount. For example, a strideSize of 100
        // and a strideCount of 5 give 500 test/result pairs, which each worker then covers in 5
        // strides of 100.
        int totalStride = config.strideSize * config.strideCount;
        L1_S1__S1__S2__S2_S1_Test[] ss = new L1_S1__S1__S2__S2_S1_Test[totalStride];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[totalStride];

        for (int i = 0; i < totalStride; i++) {
            L1_S1__S1__S2__S2_S1_Test obj = new L1_S1__S1__S2__S2_S1_Test();
            org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
            ss[i] = obj;
            rs[i] = r;
        }

        {
            // Initialize worker sync with correct modes
            workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        }

        // The stop flag is cleared before any worker starts. Workers never read control.stopping
        // directly; they see it only through a WorkerSync created during a round swap.
        control.stopping = false;

        // Binding is attempted on the calling thread, and any exception is ignored, so the run
        // continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }

        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads =
            new ArrayList<>(4);

        // Actor threads are added in order 1 to 4. Each binds to the matching entry from index 0
        // to 3 of localAffinityMap when local affinity is on.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : threads) {
            t.start();
        }

        // A time of zero or below skips the sleep, and the stop flag is raised at once. Even so,
        // the initial WorkerSync was built with stopping set to false. Every worker therefore
        // completes at least one full round with reset before any sync that carries the stop can
        // be installed.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Setting this flag does not halt workers directly. The next WorkerSync created in a round
        // swap copies it, and the workers finish after the round that uses that sync.
        control.stopping = true;

        // The returned threads may still be running. Each one ends its internalRun with the
        // Counter it built, after observing the stop through its WorkerSync.
        return threads;
    }

    /**
     * Arbitrates and records one quarter of the arrays without resetting it, for use in the final
     * round. The test parameter is not used.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.III_Result> counter,
                                                 L1_S1__S1__S2__S2_S1_Test[] ss,
                                                 org.openjdk.evbelix.infra.results.III_Result[] rs,
                                                 L1_S1__S1__S2__S2_S1_Test test,
                                                 int total,
                                                 int id) {
        // Splits the range into four contiguous slices using integer division, so the slices never
        // overlap and together cover 0 to total. For example, total 10 gives slices 0–2, 2–5, 5–7
        // and 7–10. Because the code computes 4 × total when id is 3, that product must fit in an
        // int.
        int from = (id * total / 4);
        int to = ((id + 1) * total / 4);

        for (int i = from; i < to; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Like the final consumer, but it also clears the test fields x1 and x2 and the result fields
     * r1, r2 and r3 after recording. The next round therefore starts each index from zero.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.III_Result> counter,
                                               L1_S1__S1__S2__S2_S1_Test[] ss,
                                               org.openjdk.evbelix.infra.results.III_Result[] rs,
                                               L1_S1__S1__S2__S2_S1_Test test,
                                               int total,
                                               int id) {
        int from = (id * total / 4);
        int to = ((id + 1) * total / 4);

        // Uses the same quarter split as the final consumer, so worker id handles the same indices
        // in every round.
        for (int i = from; i < to; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            L1_S1__S1__S2__S2_S1_Test s = ss[i];
            s.arbiter(r);
            // The test state is reset only after arbiter has read it. Reversing these steps would
            // make the arbiter see zeros.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // The result is cleared only after counter.record. Clearing it first would record
            // zeros instead of the actual outcome.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }


    /**
     * Worker for actor1 and slot 0 of both the affinity map and the consume split. It is an inner
     * class so that it can read config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S2__S2_S1_Test[] ss,
                                     org.openjdk.evbelix.infra.results.III_Result[] rs,
                                     L1_S1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            // Both values are recomputed from config on each call and must match the sizes used in
            // internalRun, or the stride loop would step past the arrays.
            final int totalStride = config.strideSize * config.strideCount;
            final int selfStride = config.strideSize;

            final Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();

            // Binds this thread to the first affinity slot before any stride runs, so every round
            // executes on the same CPU mapping.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Reads workerSync once per round, so that every checkpoint, the stop test and
                // postUpdate in this round use one object, even after another worker swaps in a
                // new one.
                final WorkerSync localSync = workerSync;

                int cp = 0;
                // The loop steps through the arrays in blocks of selfStride. For example, with
                // strideSize 100 and strideCount 3, it runs indices 0–99, 100–199 and 200–299.
                for (int base = 0; base < totalStride; base += selfStride) {
                    evbelix_stride_actor1(base, base + selfStride);
                    // Adds 4 per stride, matching the worker count of 4 given to WorkerSync, so
                    // every worker passes the same checkpoint values in sequence. With 3 strides,
                    // these are 4, 8 and 12.
                    cp += 4;
                    localSync.awaitCheckpoint(cp);
                }

                // The stop is checked only after all strides, so the final round is always a
                // complete pass over the arrays before its results are consumed.
                if (localSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
                    return counter;
                }

                // Consumes and resets only this worker's quarter, which is slot 0. The other three
                // quarters are handled by the other workers.
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);

                // When tryStartUpdate returns true, this thread builds the next round's sync. That
                // sync copies the current control.stopping, which is how a stop request reaches
                // the workers.
                if (localSync.tryStartUpdate()) {
                    // Swap the sync object:
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Runs after the optional swap on the same localSync as the rest of the round.
                // Every worker calls it whether or not it performed the swap.
                localSync.postUpdate();
            }

        }
        /**
         * Copies the arrays into locals and passes each result object to actor1. actor1 is the
         * only concurrent actor that receives a result here.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__S1__S2__S2_S1_Test[] s = ss;
            org.openjdk.evbelix.infra.results.III_Result[] r = rs;
            for (int i = from; i < to; i++) {
                L1_S1__S1__S2__S2_S1_Test x = s[i];
                org.openjdk.evbelix.infra.results.III_Result rr = r[i];
                int level1 = rr.evbelix_trap;
                x.actor1(rr);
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
     * Worker for actor2. It uses affinity slot 1 and consume slice 1, and its round structure is
     * the same as actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S2__S2_S1_Test[] ss,
                                     org.openjdk.evbelix.infra.results.III_Result[] rs,
                                     L1_S1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same round protocol as actor1: strides with checkpoints, a stop check,
         * consuming slice 1, an optional sync swap, then postUpdate.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            final int totalStride = config.strideSize * config.strideCount;
            final int selfStride = config.strideSize;

            final Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                final WorkerSync localSync = workerSync;

                int cp = 0;
                for (int base = 0; base < totalStride; base += selfStride) {
                    evbelix_stride_actor2(base, base + selfStride);
                    cp += 4;
                    localSync.awaitCheckpoint(cp);
                }

                if (localSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);

                if (localSync.tryStartUpdate()) {
                    // Swap the sync object:
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                localSync.postUpdate();
            }

        }
        /**
         * Calls actor2 on each test in the stride. The result array is copied but not passed,
         * because actor2 takes no argument.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__S1__S2__S2_S1_Test[] s = ss;
            org.openjdk.evbelix.infra.results.III_Result[] r = rs;
            for (int i = from; i < to; i++) {
                L1_S1__S1__S2__S2_S1_Test x = s[i];
                x.actor2();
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
     * Worker for actor3. It uses affinity slot 2 and consume slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S2__S2_S1_Test[] ss,
                                     org.openjdk.evbelix.infra.results.III_Result[] rs,
                                     L1_S1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Follows the same round protocol, so its checkpoint values must advance by the same 4 per
         * stride as the other three workers.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            final int totalStride = config.strideSize * config.strideCount;
            final int selfStride = config.strideSize;

            final Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                final WorkerSync localSync = workerSync;

                int cp = 0;
                for (int base = 0; base < totalStride; base += selfStride) {
                    evbelix_stride_actor3(base, base + selfStride);
                    cp += 4;
                    localSync.awaitCheckpoint(cp);
                }

                if (localSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 2);

                if (localSync.tryStartUpdate()) {
                    // Swap the sync object:
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                localSync.postUpdate();
            }

        }
        /**
         * Calls actor3 on each test in the given range. No result object is involved.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__S1__S2__S2_S1_Test[] s = ss;
            org.openjdk.evbelix.infra.results.III_Result[] r = rs;
            for (int i = from; i < to; i++) {
                L1_S1__S1__S2__S2_S1_Test x = s[i];
                x.actor3();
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
     * Worker for actor4. It uses affinity slot 3 and the last consume slice, 3, which runs up to
     * total.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1__S1__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S2__S2_S1_Test[] ss,
                                     org.openjdk.evbelix.infra.results.III_Result[] rs,
                                     L1_S1__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Follows the same round protocol. Slice 3 ends exactly at totalStride because (3 + 1) ×
         * total / 4 equals total.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            final int totalStride = config.strideSize * config.strideCount;
            final int selfStride = config.strideSize;

            final Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                final WorkerSync localSync = workerSync;

                int cp = 0;
                for (int base = 0; base < totalStride; base += selfStride) {
                    evbelix_stride_actor4(base, base + selfStride);
                    cp += 4;
                    localSync.awaitCheckpoint(cp);
                }

                if (localSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 3);

                if (localSync.tryStartUpdate()) {
                    // Swap the sync object:
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                localSync.postUpdate();
            }

        }
        /**
         * Calls actor4 on each test in the given range. Like actors 2 and 3, it never touches the
         * result array.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__S1__S2__S2_S1_Test[] s = ss;
            org.openjdk.evbelix.infra.results.III_Result[] r = rs;
            for (int i = from; i < to; i++) {
                L1_S1__S1__S2__S2_S1_Test x = s[i];
                x.actor4();
            }
        }

        /**
         * Drops the array and test references once the thread's work is collected. After purge the
         * thread cannot run another stride.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
