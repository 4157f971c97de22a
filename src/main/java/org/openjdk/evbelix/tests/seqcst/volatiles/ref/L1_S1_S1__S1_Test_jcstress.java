/*
 * Drives L1_S1_S1__S1_Test as a Runner. sanityCheck first runs each actor once on its own thread
 * so that actor exceptions surface, then does a dry resource pass that sizes the strides.
 * internalRun then allocates strideSize*strideCount state/result pairs and starts two
 * CounterThreads, each sweeping every pair in strides and meeting the other at WorkerSync
 * checkpoints. After each sweep, each thread arbitrates, records and resets its own half of the
 * pairs, then they swap in a new WorkerSync. The new sync carries control.stopping, so a thread
 * sees the stop only there; it then records its half a final time and returns its counter.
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

public final class L1_S1_S1__S1_Test_jcstress extends Runner<LL_Result> {

    /**
     * Shared by both worker threads and replaced by one of them between sweeps; each sweep reads
     * it once into a local, so a replacement never changes the checkpoints of a sweep already
     * under way.
     */
    volatile WorkerSync workerSync;

    public L1_S1_S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        // The API check runs before the resource pass, so an exception from an actor is rethrown
        // before any stride sizing is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * The calls in evbelix_sanityCheck_API always pass null for t; purge drops all three
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_S1__S1_Test t;
        L1_S1_S1__S1_Test s;
        LL_Result r;
        public EvbelixThread_APICheck_actor1(L1_S1_S1__S1_Test t, L1_S1_S1__S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t  = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_S1__S1_Test t;
        L1_S1_S1__S1_Test s;
        LL_Result r;
        public EvbelixThread_APICheck_actor2(L1_S1_S1__S1_Test t, L1_S1_S1__S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t  = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Both actors share one state and one result; each thread is joined and its throwable rethrown
     * before arbiter runs, so r2 holds x1 after both writes, and exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        L1_S1_S1__S1_Test s = new L1_S1_S1__S1_Test();
        LL_Result r = new LL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Returns the change in AllocProfileSupport.getAllocatedBytes() across a pass of actor1 over
     * the first size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_S1__S1_Test[] ss;
        LL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S1_S1__S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAllocs);
        }

        private void evbelix_check_actor1(L1_S1_S1__S1_Test[] L1_S1_S1__S1_Tests, LL_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                L1_S1_S1__S1_Tests[c].actor1(r[c]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same as the actor1 check but calls actor2, which takes no result, so rs is held only to be
     * purged.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_S1__S1_Test[] ss;
        LL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S1_S1__S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAllocs);
        }

        private void evbelix_check_actor2(L1_S1_S1__S1_Test[] L1_S1_S1__S1_Tests, LL_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                L1_S1_S1__S1_Tests[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to arr[0] and elapsed nanoseconds to arr[1]. arr[0] receives both
         * threads' own deltas and also the delta for the whole call, which includes them. If a
         * join is interrupted, that thread's result is not added and it is not purged.
         */
        @Override
        public void runWith(int size, long[] arr) {
            long startTime = System.nanoTime();
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            L1_S1_S1__S1_Test[] ss = new L1_S1_S1__S1_Test[size];
            LL_Result[] rs = new LL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S1_S1__S1_Test s = new L1_S1_S1__S1_Test();
                LL_Result r = new LL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            try {
                t1.join();
                arr[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // swallow
            }
            try {
                t2.join();
                arr[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // swallow
            }
            // Arbitration runs only after both joins, so each r2 reflects both actors' writes for
            // that index.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endAllocs= AllocProfileSupport.getAllocatedBytes();
            arr[0] += endAllocs - startAllocs;
            arr[1] += endTime - startTime;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        // dry pass: sanity checks the resource estimation, and prepares the stride size and count
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // With strideSize 100 and strideCount 10 this gives 1000 pairs. Each worker touches all
        // 1000 per sweep, and the consume methods split them 0..499 and 500..999.
        int totalSize = config.strideSize * config.strideCount;
        L1_S1_S1__S1_Test[] ss = new L1_S1_S1__S1_Test[totalSize];
        LL_Result[] rs = new LL_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new L1_S1_S1__S1_Test();
            rs[i] = new LL_Result();
        }

        // The first argument is the sync's stopping flag and 2 is the worker count; this first
        // sync never signals a stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        control.stopping = false;

        // Affinity here is best effort; a failing tryBind only loses binding for this thread.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow, will work without affinity then
            }
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<LL_Result> thread : threads) {
            thread.start();
        }

        // With a time of zero or less the sleep is skipped and stopping is set at once, so workers
        // stop after the first sweep whose sync was created afterwards.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // Workers do not read control.stopping directly; it reaches them only through the next
        // WorkerSync built at the update step. The threads are returned while still running.
        control.stopping = true;

        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, L1_S1_S1__S1_Test[] ss, LL_Result[] rs, L1_S1_S1__S1_Test other, int totalSize, int actorNum) {
        // Splits [0, totalSize) into two halves by integer division, with no gap and no overlap.
        // For totalSize 5, actor 0 gets indices 0..1 (end 5/2 = 2) and actor 1 gets 2..4 (start 2,
        // end 10/2 = 5). Unlike evbelix_consume_reinit, nothing is reset afterwards.
        int start = (actorNum * totalSize) / 2;
        int end = ((actorNum + 1) * totalSize) / 2;

        for (int c = start; c < end; c++) {
            LL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same index split, so the two threads can run it at the same time on disjoint
     * entries. x1 and both result fields go back to null so the next sweep starts from the initial
     * state; r is cleared only after it has been recorded.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, L1_S1_S1__S1_Test[] ss, LL_Result[] rs, L1_S1_S1__S1_Test other, int totalSize, int actorNum) {
        int start = (actorNum * totalSize) / 2;
        int end = ((actorNum + 1) * totalSize) / 2;

        for (int c = start; c < end; c++) {
            LL_Result r = rs[c];
            L1_S1_S1__S1_Test s = ss[c];
            s.arbiter(r);

            s.x1 = null;

            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
        }
    }

    /**
     * A non-static inner class, because it reads the runner's config and the shared workerSync
     * field.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        L1_S1_S1__S1_Test[] ss;
        LL_Result[] rs;
        L1_S1_S1__S1_Test test;

        public EvbelixThread_actor1(L1_S1_S1__S1_Test[] ss, LL_Result[] rs, L1_S1_S1__S1_Test other) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = other;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LL_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();

            // Actor 1 binds to slot 0 of localAffinityMap, and actor 2 to slot 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {

                WorkerSync s = workerSync;
                int currentChunk = 0;
                // The checkpoint number grows by 2 per stride, so with strideCount 3 the
                // checkpoints awaited are 2, 4 and 6. Both workers compute the same sequence.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    currentChunk += 2;
                    s.awaitCheckpoint(currentChunk);
                }

                // The stop flag is checked only after a full sweep, so every pair in the last
                // sweep has been run by both actors before it is arbitrated.
                if (s.stopping) {
                    L1_S1_S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);

                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);

                // three steps
                // 1) start update, this will detect and rebase the state in need
                // 2) complete own update
                // 3) await for updates from all others
                if (s.tryStartUpdate()) {
                    // Only the thread for which tryStartUpdate returns true builds the next sync,
                    // and that sync copies the current control.stopping. Both threads then call
                    // postUpdate on the old sync.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();

            }
        }

        /**
         * Reads each result's evbelix_trap before calling actor1 on the pair at the same index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1_S1__S1_Test[] tests = ss;
            LL_Result[] r = rs;

            for (int c = from; c < to; c++) {
                L1_S1_S1__S1_Test s = tests[c];
                LL_Result lr = r[c];
                int jcTrap = lr.evbelix_trap;
                s.actor1(lr);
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
     * Mirrors EvbelixThread_actor1, with affinity slot 1 and consume half 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        L1_S1_S1__S1_Test[] ss;
        LL_Result[] rs;
        L1_S1_S1__S1_Test test;

        public EvbelixThread_actor2(L1_S1_S1__S1_Test[] ss, LL_Result[] rs, L1_S1_S1__S1_Test other) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = other;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {

                WorkerSync s = workerSync;
                int currentChunk = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    currentChunk += 2;
                    s.awaitCheckpoint(currentChunk);
                }

                if (s.stopping) {
                    L1_S1_S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);

                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);

                // three steps
                // 1) start update, this will detect and rebase the state in need
                // 2) complete own update
                // 3) await for updates from all others
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();

            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S1_S1__S1_Test[] tests = ss;
            LL_Result[] r = rs;

            // actor2 takes no result, so this loop reads only the state array.
            for (int c = from; c < to; c++) {
                L1_S1_S1__S1_Test s = tests[c];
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

}
