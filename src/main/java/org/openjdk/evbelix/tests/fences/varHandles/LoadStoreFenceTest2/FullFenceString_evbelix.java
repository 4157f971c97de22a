/*
 * Runs the two actor methods of FullFenceString against many shared subject/result pairs on two
 * threads and tallies the LL_Result outcomes in counters. sanityCheck first runs both actors once
 * on a single pair, then hands a resource estimator to the config to run them over arrays of
 * pairs. internalRun allocates strideSize * strideCount pairs, starts one worker per actor, sleeps
 * for the configured time and then raises the stop flag. Each worker sweeps the whole array stride
 * by stride, meeting the other at WorkerSync checkpoints. Between rounds each worker records and
 * resets its own half of the pairs, and one of them installs a fresh WorkerSync carrying the
 * current stop flag.
 */
package org.openjdk.evbelix.tests.fences.varHandles.LoadStoreFenceTest2;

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
 * Runner over LL_Result; config and control come from the Runner base.
 */
public final class FullFenceString_evbelix extends Runner<LL_Result> {

    /**
     * Volatile because the runner thread writes it before the workers start, and a worker replaces
     * it between rounds while both workers read it at the start of each round.
     */
    volatile WorkerSync workerSync;

    public FullFenceString_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        // The API check runs first, so an exception from an actor surfaces before any resource
        // measurement starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single pair shared with the actor2 thread; test is always null here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        FullFenceString test;
        FullFenceString subject;
        LL_Result result;

        public EvbelixThread_APICheck_actor1(FullFenceString test, FullFenceString subject, LL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            subject.actor1(result);
        }

        @Override
        public void purge() {
            // Drops this thread's references to the pair once the thread has been joined.
            test = null;
            subject = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        FullFenceString test;
        FullFenceString subject;
        LL_Result result;

        public EvbelixThread_APICheck_actor2(FullFenceString test, FullFenceString subject, LL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            subject.actor2(result);
        }

        @Override
        public void purge() {
            test = null;
            subject = null;
            result = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        FullFenceString subject = new FullFenceString();
        LL_Result result = new LL_Result();
        // Both threads get the same subject and result, so actor1 and actor2 race on one pair just
        // once.
        VoidThread evbelix_t1 = new EvbelixThread_APICheck_actor1(null, subject, result);
        VoidThread evbelix_t2 = new EvbelixThread_APICheck_actor2(null, subject, result);
        evbelix_t1.start();
        evbelix_t2.start();
        // Threads are joined in order, and the first throwable found is rethrown; the second
        // thread is then left unjoined.
        evbelix_t1.join();
        if (evbelix_t1.throwable() != null) {
            throw evbelix_t1.throwable();
        }
        // Purged only after join and the throwable check, so the thread is finished with the pair.
        evbelix_t1.purge();
        evbelix_t2.join();
        if (evbelix_t2.throwable() != null) {
            throw evbelix_t2.throwable();
        }
        evbelix_t2.purge();
        // The single outcome is recorded with a count of one, like every other recording in this
        // runner.
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the bytes this thread allocated while
     * doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        FullFenceString[] subjects;
        LL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(FullFenceString[] subjects, LL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.subjects = subjects;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is sampled around the loop alone, so thread setup is not counted.
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(subjects, results, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            // Difference of two per-thread byte readings, for example 4096 before and 5120 after
            // gives 1024.
            return t2 - t1;
        }

        private void evbelix_check_actor1(FullFenceString[] subjects, LL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                subjects[c].actor1(results[c]);
            }
        }

        @Override
        public void purge() {
            subjects = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        FullFenceString[] subjects;
        LL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(FullFenceString[] subjects, LL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.subjects = subjects;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(subjects, results, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }

        private void evbelix_check_actor2(FullFenceString[] subjects, LL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                subjects[c].actor2(results[c]);
            }
        }

        @Override
        public void purge() {
            subjects = null;
            results = null;
        }
    }

    /**
     * Lets the config time a run of count pairs; provided[0] accumulates allocated bytes and
     * provided[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] provided) {
            // the allocations of this thread are added on top of
            // what the worker threads report themselves
            long t1 = System.nanoTime();
            // Allocation of this thread is read after the clock starts, so the pair arrays built
            // below are counted in the total.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            FullFenceString[] subjects = new FullFenceString[count];
            LL_Result[] results = new LL_Result[count];
            for (int c = 0; c < count; c++) {
                FullFenceString subject = new FullFenceString();
                LL_Result result = new LL_Result();
                results[c] = result;
                subjects[c] = subject;
            }
            // Both workers share the same arrays, so each pair is hit by actor1 and actor2
            // concurrently.
            LongThread evbelix_t1 = new EvbelixThread_ResourceCheck_actor1(subjects, results, count);
            LongThread evbelix_t2 = new EvbelixThread_ResourceCheck_actor2(subjects, results, count);
            evbelix_t1.start();
            evbelix_t2.start();
            try {
                evbelix_t1.join();
                // If join is interrupted, this thread's bytes are not added and it is not purged.
                provided[0] += evbelix_t1.result();
                evbelix_t1.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                evbelix_t2.join();
                provided[0] += evbelix_t2.result();
                evbelix_t2.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            // All count outcomes are recorded before the clock stops, so recording time is part of
            // provided[1].
            for (int c = 0; c < count; c++) {
                counter.record(results[c], 1);
            }
            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // Adds this thread's allocation for the arrays and recording to what the workers
            // already added.
            provided[0] += a2 - a1;
            provided[1] += t2 - t1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        // Whatever the config does with the estimator decides the stride values internalRun reads
        // next.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Each worker sweeps all count pairs per round; for strideSize 3 and strideCount 4 that is
        // 12 pairs.
        int count = config.strideSize * config.strideCount;
        FullFenceString[] subjects = new FullFenceString[count];
        LL_Result[] results = new LL_Result[count];
        for (int c = 0; c < count; c++) {
            subjects[c] = new FullFenceString();
            results[c] = new LL_Result();
        }
        // Two parties, one per actor thread; this first sync starts with stopping false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start so the first round's follow-up sync is not created
        // already stopping.
        control.stopping = false;
        // Only the calling thread is bound here; each worker binds itself from localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }
        final ArrayList<CounterThread<LL_Result>> internalThreads = new ArrayList<>(2);
        // Test is null for both workers, and it is only passed on to the consume methods.
        internalThreads.add(new EvbelixThread_actor1(subjects, results,null));
        internalThreads.add(new EvbelixThread_actor2(subjects, results,null));
        for (CounterThread<LL_Result> thread : internalThreads) {
            thread.start();
        }
        // With time zero or less the stop flag is raised at once, so workers finish after about
        // two rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing
            }
        }
        // Workers see this only through the next WorkerSync built from control.stopping, so they
        // end one round later.
        control.stopping = true;
        return internalThreads;
    }

    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, FullFenceString[] subjects, LL_Result[] results, FullFenceString test, int n, int tid) {
        // Splits n pairs into halves by thread id; for n = 7, tid 0 gets 0 to 3 and tid 1 gets 3
        // to 7, so every index is visited exactly once.
        int start = (tid * n) / 2;
        int end = ((tid + 1) * n) / 2;
        for (int c = start; c < end; c++) {
            LL_Result result = results[c];
            FullFenceString subject = subjects[c];
            counter.record(result, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<LL_Result> counter, FullFenceString[] subjects, LL_Result[] results, FullFenceString test, int n, int tid) {
        int start = (tid * n) / 2;
        int end = ((tid + 1) * n) / 2;
        for (int c = start; c < end; c++) {
            LL_Result result = results[c];
            FullFenceString subject = subjects[c];
            // Subject fields are reset so the next round starts from null state.
            subject.y = null;
            subject.field = null;
            // Recorded before r1 and r2 are cleared, so the counter sees this round's outcome.
            counter.record(result, 1);
            result.r1 = null;
            result.r2 = null;
        }
    }

    /**
     * Inner class because it reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        FullFenceString[] subjects;
        LL_Result[] results;
        FullFenceString test;

        public EvbelixThread_actor1(FullFenceString[] subjects, LL_Result[] results, FullFenceString test) {
            super("EvbelixThread_actor1");
            this.subjects = subjects;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LL_Result> evbelix_iteration_actor1() {
            final int count = config.strideSize * config.strideCount;
            final int strides = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the first CPU in the local affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round so the whole round uses one sync even if the field changes
                // mid-round.
                WorkerSync sync = workerSync;
                int pos = 0;
                // Count is a multiple of strideSize, so the last end equals count; with stride 3
                // the starts are 0, 3, 6, 9.
                for (int start = 0; start < count; start += strides) {
                    int end = start + strides;
                    evbelix_stride_actor1(start, end);
                    // The checkpoint index grows by two per stride, matching the two workers given
                    // to WorkerSync, so 2, 4, 6, 8 for four strides.
                    pos += 2;
                    sync.awaitCheckpoint(pos);
                }
                // Stopping is fixed when the sync is built, so both workers take the same branch
                // for a round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, subjects, results, test, count, 0);
                    return counter;
                } else {
                    // Only the first half of the pairs is reset by this worker; actor2 resets the
                    // second half.
                    evbelix_consume_reinit(counter, subjects, results, test, count, 0);
                    // Whichever worker wins tryStartUpdate builds the next sync, reading
                    // control.stopping at that moment.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Called by both workers whether or not they won the update.
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            FullFenceString[] subjects = this.subjects;
            LL_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                FullFenceString subject = subjects[c];
                LL_Result result = results[c];
                int evbelix_trap = result.evbelix_trap;
                subject.actor1(result);
            }
        }

        @Override
        public void purge() {
            subjects = null;
            results = null;
            test = null;
        }
    }

    /**
     * Mirror of the actor1 worker that runs actor2 and handles the second half of the pairs.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        FullFenceString[] subjects;
        LL_Result[] results;
        FullFenceString test;

        public EvbelixThread_actor2(FullFenceString[] subjects, LL_Result[] results, FullFenceString test) {
            super("EvbelixThread_actor2");
            this.subjects = subjects;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            final int count = config.strideSize * config.strideCount;
            final int strides = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the second entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int pos = 0;
                for (int start = 0; start < count; start += strides) {
                    int end = start + strides;
                    evbelix_stride_actor2(start, end);
                    pos += 2;
                    sync.awaitCheckpoint(pos);
                }
                if (sync.stopping) {
                    // Thread id 1 records indices from n / 2 up to n.
                    evbelix_ni_consume_final(counter, subjects, results, test, count, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, subjects, results, test, count, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            FullFenceString[] subjects = this.subjects;
            LL_Result[] results = this.results;
            for (int c = start; c < end; c++) {
                FullFenceString subject = subjects[c];
                LL_Result result = results[c];
                int evbelix_trap = result.evbelix_trap;
                subject.actor2(result);
            }
        }

        @Override
        public void purge() {
            subjects = null;
            results = null;
            test = null;
        }
    }

}
