/*
 * Runs two actor methods of CompareAndSetString concurrently against shared instances and counts
 * the ZZL_Result outcomes that arbiter1 reports. Before a run, sanityCheck first runs the actors
 * once on a single instance, then hands a resource estimator to the configuration so it can tune
 * the stride count. internalRun then fills parallel arrays of test objects and results and starts
 * two CounterThread workers. Each worker walks the arrays in strides, meeting the other at
 * WorkerSync checkpoints. After each pass, each worker judges, records and resets its own half of
 * the arrays, and the shared workerSync field is replaced between rounds until stopping is seen.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZL_Result;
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
 * <p>A generated stress test that executes multiple actor methods concurrently.</p>
 */
public final class CompareAndSetString_evbelix extends Runner<ZZL_Result> {
    // Worker synchronization support
    volatile WorkerSync workerSync;

    /**
     * Create a stress test using a given test environment configuration.
     * @param conf the configuration for the test
     */
    public CompareAndSetString_evbelix(ForkedTestConfig conf) {
        super(conf);
    }

    /**
     * sanity check the test before running.
     * @param counter the counter to record results into.
     * @throws Throwable if an actor thread fails
     */
    @Override
    public void sanityCheck(Counter<ZZL_Result> counter) throws Throwable {
        // The API check must come first, since the resource check then changes the stride count
        // that internalRun later uses to size its arrays.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Sanity-check worker that calls actor1 once on the single shared instance; the test field is
     * passed as null by its only caller here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndSetString test;
        CompareAndSetString subject;
        ZZL_Result r;
        public EvbelixThread_APICheck_actor1(CompareAndSetString test, CompareAndSetString subject, ZZL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.subject = subject;
            this.r = r;
        }

        @Override
        public void internalRun() {
            subject.actor1(r);
        }

        @Override
        public void purge() {
            // Clearing the references lets the test object and result be collected once the thread
            // has finished.
            test = null;
            subject = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndSetString test;
        CompareAndSetString subject;
        ZZL_Result r;
        public EvbelixThread_APICheck_actor2(CompareAndSetString test, CompareAndSetString subject, ZZL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.subject = subject;
            this.r = r;
        }

        @Override
        public void internalRun() {
            subject.actor2(r);
        }

        @Override
        public void purge() {
            test = null;
            subject = null;
            r = null;
        }
    }

    /**
     * Both actors share one CompareAndSetString and one ZZL_Result, so this single run exercises
     * the real concurrent calls before any timing or sizing takes place.
     */
    private void evbelix_sanityCheck_API(Counter<ZZL_Result> counter) throws Throwable {
        CompareAndSetString test = new CompareAndSetString();
        ZZL_Result r = new ZZL_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        actor1.start();actor2.start();
        // Each join is followed by a rethrow of the thread's failure, so a failing actor aborts
        // sanityCheck before arbiter1 runs on a half-finished state.
        actor1.join();if (actor1.throwable() != null) throw actor1.throwable();actor1.purge();actor2.join();if (actor2.throwable() != null) throw actor2.throwable();actor2.purge();test.arbiter1(r);
        // Exactly one outcome is recorded, with a count of 1.
        counter.record(r, 1);
    }

    /**
     * Resource-check worker that runs actor1 over every index and returns how many bytes were
     * allocated while doing so.
     */
    private static class  EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndSetString[] ss;
        ZZL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(CompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned value is the difference between two readings of the allocated-byte
            // count taken around the loop.
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor1(CompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor1(rs[index]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class  EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndSetString[] ss;
        ZZL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(CompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor2(CompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor2(rs[index]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the configuration measure the cost of one full run at a trial size. Each call adds
     * allocated bytes to costs[0] and elapsed nanoseconds to costs[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZL_Result> counter;
        public TestResourceEstimator(Counter<ZZL_Result> counter) {
            this.counter = counter;
        }

        /**
         * costs must have at least two slots. For size 0 the arrays are empty, so only the thread
         * start and join overhead is measured.
         */
        @Override
        public void runWith(int size, long[] costs) {
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            CompareAndSetString[] ss = new CompareAndSetString[size];
            ZZL_Result[] rs = new ZZL_Result[size];
            for (int index = 0; index < size; index++) {
                CompareAndSetString t = new CompareAndSetString();
                ZZL_Result r = new ZZL_Result();
                rs[index] = r;
                ss[index] = t;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            actor1.start();
        actor2.start();
            // An interrupt during join is swallowed, so that actor's allocation figure is then
            // left out of costs[0].
            try { actor1.join(); costs[0] += actor1.result(); actor1.purge(); } catch (InterruptedException e) { }
        try { actor2.join(); costs[0] += actor2.result(); actor2.purge(); } catch (InterruptedException e) { }
            // Judging only after both joins means arbiter1 sees each object's state after both
            // actors have finished with it.
            for (int index = 0; index < size; index++) {
                ss[index].arbiter1(rs[index]);
            }
            for (int index = 0; index < size; index++) {
                counter.record(rs[index], 1);
            }
            long endTime = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            // The span measured by this thread is added on top of the per-actor figures that were
            // added above.
            costs[0] += endAllocated - startAllocated;
            costs[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZL_Result> counter) throws Throwable {
        // adjustStrideCount drives runWith with trial sizes. The estimator records real outcomes
        // into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZL_Result>> internalRun() {
        int actors = 2;
        // For example, a stride size of 100 with a stride count of 5 gives 500 test objects and
        // 500 results, shared by both workers.
        int size = config.strideSize * config.strideCount;
        CompareAndSetString[] ss = new CompareAndSetString[size];
        ZZL_Result[] rs = new ZZL_Result[size];
        for (int index = 0; index < size; index++) {
            ss[index] = new CompareAndSetString();
            rs[index] = new ZZL_Result();
        }
        // The worker count given here must match the two threads started below and the step of two
        // that each worker adds per checkpoint.
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        // Resetting the flag is needed because the workers copy control.stopping into each new
        // WorkerSync between rounds.
        control.stopping = false;
        if (config.localAffinity) {
            // A failure to bind affinity is ignored, so the test still runs without it.
            try { AffinitySupport.tryBind(); } catch (Exception e) { }
        }
        ArrayList<CounterThread<ZZL_Result>> results = new ArrayList<CounterThread<ZZL_Result>>(2);
        results.add( new EvbelixThread_actor1(ss, rs, null));
        results.add( new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZL_Result> t : results)
            t.start();
        if (config.time > 0) {
            // With a time of zero or less there is no sleep, and stopping is raised right after
            // the threads start.
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) { }
        }
        // The threads are returned while they may still be running, so the caller can collect
        // their counters later.
        control.stopping = true;
        return results;
    }

    // Handle the last part of the test: run the arbiter and push the last results.
    public static void evbelix_ni_consume_final(Counter<ZZL_Result> counter2, CompareAndSetString[] ss, ZZL_Result[] rs, CompareAndSetString test, int size, int id) {
        // Splits the range in half by worker id. For example, size 7 gives id 0 the range 0..3 and
        // id 1 the range 3..7, so the two halves cover every index once without overlap.
        int from = (id + 0) * size / (2);
        int to   = (id + 1) * size / (2);
        for (int index = from; index < to; index++) {
            ZZL_Result r = rs[index];
            ss[index].arbiter1(r);
            counter2.record(r, 1);
        }
    }

    // Handle intermediate parts of the test: run the arbiter, push the results, and reinitialize the object state.
    public static void evbelix_consume_reinit(Counter<ZZL_Result> counter2, CompareAndSetString[] ss, ZZL_Result[] rs, CompareAndSetString test, int size, int id) {
        int from = (id + 0) * size / (2);
        int to   = (id + 1) * size / (2);
        // Same split as the final pass: each worker handles only its own half, so the two never
        // reset the same slot.
        for (int index = from; index < to; index++) {
            ZZL_Result r = rs[index];
            CompareAndSetString t = ss[index];
            t.arbiter1(r);
            // Clearing field returns the object to a fresh state so that the next round starts
            // from the same point as a newly created instance.
            t.field = null;
            counter2.record(r, 1);
            // These resets happen after record, which is why the recorded outcome keeps the values
            // from this round.
            r.r1 = false;
            r.r2 = false;
            r.r3 = null;
        }
    }

    /**
     * Main actor1 worker that repeats rounds over the whole array until a WorkerSync reports
     * stopping, then returns its own counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZL_Result> {
        CompareAndSetString[] ss;
        ZZL_Result[] rs;
        CompareAndSetString test;
        public EvbelixThread_actor1(CompareAndSetString[] ss, ZZL_Result[] rs, CompareAndSetString test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZL_Result> evbelix_iteration_actor1() {
            // Each worker visits every index, not just its half; only judging and resetting are
            // split by id.
            int total = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<ZZL_Result> counter2 = new Counter<ZZL_Result>();
            if (config.localAffinity) {
                // Worker 0 takes the first entry of the affinity map, and worker 1 takes the
                // second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once into a local so that every checkpoint and the stop test
                // in this round use the same sync object, even if the other worker swaps in a new
                // one.
                WorkerSync s = workerSync;
                int checks = 0;
                for (int start = 0; start < total; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The target rises by two per stride, one arrival per worker. For example,
                    // with 5 strides the round ends at a checkpoint of 10.
                    checks += (2);
                    s.awaitCheckpoint(checks);
                }
                // The final pass leaves the objects as they are, because no further round will
                // reuse them.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter2, ss, rs, test, total, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter2, ss, rs, test, total, 0);
                    // Only the worker that wins tryStartUpdate builds the next WorkerSync, which
                    // carries the current control.stopping value into the next round.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, (2), config.spinLoopStyle);
                    }
                    // Both workers call postUpdate, so neither begins the next round until the
                    // replacement sync has been published.
                    s.postUpdate();
                }
            }
            return counter2;
        }

        private void evbelix_stride_actor1(int from, int to) {
            CompareAndSetString[] ss = this.ss;
            ZZL_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                CompareAndSetString t = ss[index]; ZZL_Result r = rs[index];
                // Read the result's trap field before calling the actor.
                int state = r.evbelix_trap;
                t.actor1(r);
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
     * Mirror of the actor1 worker, calling actor2 and using id 1 for its half of the judging and
     * reset work.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZL_Result> {
        CompareAndSetString[] ss;
        ZZL_Result[] rs;
        CompareAndSetString test;
        public EvbelixThread_actor2(CompareAndSetString[] ss, ZZL_Result[] rs, CompareAndSetString test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZL_Result> evbelix_iteration_actor2() {
            int total = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<ZZL_Result> counter2 = new Counter<ZZL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checks = 0;
                for (int start = 0; start < total; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    checks += (2);
                    s.awaitCheckpoint(checks);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter2, ss, rs, test, total, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter2, ss, rs, test, total, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, (2), config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return counter2;
        }

        /**
         * Applies actor2 to indices from to to minus one, pairing each test object with the result
         * at the same index.
         */
        private void evbelix_stride_actor2(int from, int to) {
            CompareAndSetString[] ss = this.ss;
            ZZL_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                CompareAndSetString t = ss[index]; ZZL_Result r = rs[index];
                // Read the result's trap field before calling the actor.
                int state = r.evbelix_trap;
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            // Dropping the array references after the run lets the test objects and results be
            // collected.
            ss = null;
            rs = null;
            test = null;
        }
    }

}
