/*
 * Runs a two-actor test over GetAndSetString objects, where actor1 and actor2 run against the same
 * object and result, and arbiter1 then reads both outcomes before the LLL_Result is counted.
 * sanityCheck first runs one object through both actors to surface exceptions, then hands a
 * ResourceEstimator to config so it can time a batch and measure its allocation. internalRun
 * builds stride = strideSize * strideCount object/result pairs and starts one CounterThread per
 * actor. Each thread sweeps the whole array in steps of strideSize, waiting on the shared volatile
 * workerSync after each step. After each full sweep, each thread judges and records its own half
 * of the array, resets the pairs and repeats until the sync it read says stopping.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.GetAndSetTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Every harness thread created below receives the same strings and results arrays, so element i is
 * always touched by both actors.
 */
public final class GetAndSetString_evbelix extends Runner<LLL_Result> {
    /**
     * Replaced once per round by a thread whose tryStartUpdate succeeds; each worker copies it
     * into a local at the start of a round, so a round uses one WorkerSync throughout.
     */
    volatile WorkerSync workerSync;


    public GetAndSetString_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs first, so an exception from an actor is rethrown before any resource
        // estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the object it is given; its test field is only cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndSetString test;
        GetAndSetString string;
        LLL_Result result;

        public EvbelixThread_APICheck_actor1(GetAndSetString test, GetAndSetString string, LLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.string = string;
            this.result = result;
        }

        @Override
        public void internalRun() {
            this.string.actor1(result);
        }

        @Override
        public void purge() {
            test = null;
            string = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndSetString test;
        GetAndSetString string;
        LLL_Result result;

        public EvbelixThread_APICheck_actor2(GetAndSetString test, GetAndSetString string, LLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.string = string;
            this.result = result;
        }

        @Override
        public void internalRun() {
            this.string.actor2(result);
        }

        @Override
        public void purge() {
            test = null;
            string = null;
            result = null;
        }
    }

    /**
     * Both threads share the single object s and result r, so r ends up holding both actors'
     * effects.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        GetAndSetString s = new GetAndSetString();
        LLL_Result r = new LLL_Result();
        VoidThread
                t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r),
                t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t_actor1.start();
        t_actor2.start();
        t_actor1.join();
        // A throwable captured inside the thread is rethrown here, which aborts the sanity check.
        if (t_actor1.throwable() != null) throw t_actor1.throwable();
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) throw t_actor2.throwable();
        t_actor2.purge();
        // arbiter1 runs only after both joins, so the join ordering makes both actors' writes
        // visible to it.
        s.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Returns the allocated-bytes difference measured around its loop, which runWith adds into
     * stats[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        GetAndSetString[] strings;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndSetString[] strings, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.strings = strings;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(strings, results, size);
            return AllocProfileSupport.getAllocatedBytes()  - startAlloc;
        }

        private void evbelix_check_actor1(GetAndSetString[] strings, LLL_Result[] results, int size) {
            // Elements 0 through size-1 get actor1, in the same order that the actor2 thread uses.
            for (int i = 0; i < size; i++) {
                strings[i].actor1(results[i]);
            }
        }

        @Override
        public void purge() {
            strings = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        GetAndSetString[] strings;
        LLL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndSetString[] strings, LLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.strings = strings;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(strings, results, size);
            return AllocProfileSupport.getAllocatedBytes()  - startAlloc;
        }

        private void evbelix_check_actor2(GetAndSetString[] strings, LLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                strings[i].actor2(results[i]);
            }
        }

        @Override
        public void purge() {
            strings = null;
            results = null;
        }
    }

    /**
     * Times one batch of the given stride and reports into a two-slot stats array: bytes in
     * stats[0] and nanoseconds in stats[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] stats) {
            // The timer and allocation baseline start before the arrays are built, so setup cost
            // is included in both totals.
            long t1 = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            GetAndSetString[] strings = new GetAndSetString[stride];
            LLL_Result[] results = new LLL_Result[stride];
            for (int i = 0; i < stride; i++) {
                GetAndSetString s = new GetAndSetString();
                results[i] = new LLL_Result();
                strings[i] = s;
            }
            LongThread
                    t_actor1 = new EvbelixThread_ResourceCheck_actor1(strings, results, stride),
                    t_actor2 = new EvbelixThread_ResourceCheck_actor2(strings, results, stride);
            t_actor1.start();
            t_actor2.start();
            try {
                t_actor1.join();
                stats[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException ie) {}
            try {
                t_actor2.join();
                stats[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException ie) {}
            // Judging waits until both joins have been attempted.
            for (int i = 0; i < stride; i++) {
                strings[i].arbiter1(results[i]);
            }
            for (int i = 0; i < stride; i++) {
                counter.record(results[i], 1);
            }
            long t2 = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // stats[0] thus gets both actor threads' reported bytes plus the difference seen here
            // over the whole method.
            stats[0] += (endMem - startMem);
            stats[1] += (t2 - t1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // The estimator records every result it produces into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // For example, strideSize 256 and strideCount 4 give 1024 pairs, and each worker sweeps
        // them in 4 steps of 256.
        int stride = config.strideSize * config.strideCount;
        GetAndSetString[] strings = new GetAndSetString[stride];
        LLL_Result[] results = new LLL_Result[stride];
        for (int i = 0; i < stride; i++) {
            strings[i] = new GetAndSetString();
            results[i] = new LLL_Result();
        }
        // The first sync is not stopping and expects two workers, one per actor thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start; each later WorkerSync copies this flag when it is
        // created.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding is best effort, and a failure leaves the threads unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow the exception
            }
        }

        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<CounterThread<LLL_Result>>(2);
        threads.add(new EvbelixThread_actor1(strings, results, null));
        threads.add(new EvbelixThread_actor2(strings, results, null));

        for (CounterThread<LLL_Result> thread : threads) {
            thread.start();
        }

        // The calling thread sleeps for config.time milliseconds while the workers run; a time of
        // zero or less skips the sleep.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Only syncs created after this line carry stopping, so each worker ends after the round
        // that uses such a sync.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records the half of the array given by index, with no reset, because this is the
     * last round.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, GetAndSetString[] strings, LLL_Result[] results, GetAndSetString other, int stride, int index) {
        // With stride 7, index 0 covers 0..2 (0 up to 3) and index 1 covers 3..6 (3 up to 7), so
        // the two halves never overlap and together cover every element.
        int inc_start = (index * stride / 2);
        int inc_end = ((index + 1) * stride / 2);
        for (int i = inc_start; i < inc_end; i++) {
            LLL_Result result = results[i];
            strings[i].arbiter1(result);
            counter.record(result, 1);
        }
    }
    /**
     * Like the final consume, but it also clears the object's field and the three result slots so
     * the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, GetAndSetString[] strings, LLL_Result[] results, GetAndSetString other, int stride, int index) {
        int inc_start = (index * stride / 2);
        int inc_end = ((index + 1) * stride / 2);
        for (int i = inc_start; i < inc_end; i++) {
            LLL_Result result = results[i];
            GetAndSetString string = strings[i];
            string.arbiter1(result);
            // Resetting the field lets the next round's actors see the same starting value as a
            // fresh object.
            string.field = null;
            counter.record(result, 1);
            // The slots are cleared only after record, so the counter sees this round's values.
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
        }
    }

    /**
     * An inner class, so it reads config, control and the outer workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        GetAndSetString[] ss;
        LLL_Result[] rs;

        GetAndSetString test;

        public EvbelixThread_actor1(GetAndSetString[] ss, LLL_Result[] rs, GetAndSetString test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int __stride = config.strideSize * config.strideCount;
            int __stepping = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // actor1 takes the first entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round, so a replacement published during this round is used only
                // in the next one.
                WorkerSync sync = workerSync;
                int outsideCheckpoint = 0;
                for (int strideBase = 0; strideBase < __stride; strideBase += __stepping) {
                    evbelix_stride_actor1(strideBase, strideBase + __stepping);
                    // The checkpoint value grows by two per step, the same as the worker count
                    // given to WorkerSync, so stride 1024 and stepping 256 pass 2, 4, 6 and 8.
                    outsideCheckpoint += 2;
                    sync.awaitCheckpoint(outsideCheckpoint);
                }
                // Only this round's sync decides, so a stop request set mid-round takes effect at
                // the round's end.
                if (sync.stopping) {
                    // Index 0 makes this thread judge the first half of the array.
                    evbelix_ni_consume_final(counter, ss, rs, null, __stride, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, __stride, 0);
                    // When tryStartUpdate returns true, this thread builds the next round's sync
                    // from the current control.stopping; postUpdate is called either way.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor1(int __strideStart, int __strideEnd) {
            GetAndSetString[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            // Covers exactly one step, from strideStart up to but not including strideEnd.
            for (int i = __strideStart; i < __strideEnd; i++) {
                GetAndSetString s = ss[i];
                LLL_Result r = rs[i];

                // read the result's trap field before running the actor
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Dropping the array references after the run lets the shared arrays become
            // unreachable from this thread object.
            ss = null;
            rs = null;

            test = null;
        }

    }

    /**
     * Mirrors the actor1 thread but runs actor2, uses affinity slot 1 and judges the second half.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        GetAndSetString[] ss;
        LLL_Result[] rs;

        GetAndSetString test;

        public EvbelixThread_actor2(GetAndSetString[] ss, LLL_Result[] rs, GetAndSetString test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int __stride = config.strideSize * config.strideCount;
            int __stepping = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // actor2 takes the second entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                // Same per-round snapshot of the shared sync as in the actor1 thread.
                WorkerSync sync = workerSync;
                int outsideCheckpoint = 0;
                for (int strideBase = 0; strideBase < __stride; strideBase += __stepping) {
                    evbelix_stride_actor2(strideBase, strideBase + __stepping);
                    // Both threads must use the same step count and increments for their
                    // checkpoint values to match.
                    outsideCheckpoint += 2;
                    sync.awaitCheckpoint(outsideCheckpoint);
                }
                if (sync.stopping) {
                    // Index 1 gives this thread the second half, so no element is recorded twice.
                    evbelix_ni_consume_final(counter, ss, rs, null, __stride, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, __stride, 1);
                    // Either thread may create the next sync, depending on whose tryStartUpdate
                    // returns true.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int __strideStart, int __strideEnd) {
            GetAndSetString[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            // Visits the same index range as actor1 in the same round.
            for (int i = __strideStart; i < __strideEnd; i++) {
                GetAndSetString s = ss[i];
                LLL_Result r = rs[i];

                // read the result's trap field before running the actor
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            // Same cleanup as the actor1 thread, releasing the arrays and the unused test
            // reference.
            ss = null;
            rs = null;

            test = null;
        }

    }

}
