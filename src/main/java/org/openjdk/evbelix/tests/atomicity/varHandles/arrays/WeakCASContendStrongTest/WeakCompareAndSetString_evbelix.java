/*
 * Drives a two-actor concurrency test of WeakCompareAndSetString. It builds arrays of test
 * instances and ZZL_Result objects; two threads call actor1 and actor2 on each slot in strides,
 * and arbiter1 plus a Counter turn the final states into tallied outcomes. sanityCheck runs first:
 * it does one plain concurrent run of both actors, then lets the config adjust its stride count
 * from allocation and time estimates. internalRun starts the two CounterThreads, sleeps for the
 * configured time and raises control.stopping. The next WorkerSync then carries that flag, so each
 * thread tallies its half of the slots and returns its Counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest;

import org.openjdk.evbelix.infra.results.ZZL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.VoidThread;

public final class WeakCompareAndSetString_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.ZZL_Result> {


    /**
     * Coordination object for the current iteration. internalRun creates the first one, and
     * afterwards whichever actor wins tryStartUpdate publishes the next. Each actor copies it into
     * a local once per iteration, so a replacement only affects the following round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public WeakCompareAndSetString_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check rethrows any actor failure before the resource check starts adjusting the
     * stride count. Both checks record outcomes into the same counter.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<ZZL_Result> counter) throws Throwable {
        // API sanity check
        evbelix_sanityCheck_API(counter);
        // Resource sanity check
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; purge drops its references after
     * the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test;
        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString string;
        org.openjdk.evbelix.infra.results.ZZL_Result result;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test, org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString string, org.openjdk.evbelix.infra.results.ZZL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.string = string;
            this.result = result;
        }

        @Override
        public void internalRun() {
            string.actor1(result);
        }

        @Override
        public void purge() {
            test = null;
            string = null;
            result = null;
        }
    }

    /**
     * Counterpart of the actor1 API thread, calling actor2 on the same instance and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test;
        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString string;
        org.openjdk.evbelix.infra.results.ZZL_Result result;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test, org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString string, org.openjdk.evbelix.infra.results.ZZL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.string = string;
            this.result = result;
        }

        @Override
        public void internalRun() {
            string.actor2(result);
        }

        @Override
        public void purge() {
            test = null;
            string = null;
            result = null;
        }
    }

    /**
     * Runs actor1 and actor2 concurrently on one instance and one result, then joins each thread
     * and rethrows its throwable, so an exception in either actor fails sanityCheck. arbiter1 runs
     * only after both joins, when both actors have returned, and the single outcome is recorded
     * once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<ZZL_Result> counter) throws Throwable {

        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString string = new org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString();
        org.openjdk.evbelix.infra.results.ZZL_Result result = new org.openjdk.evbelix.infra.results.ZZL_Result();

        // The test slot is passed as null; these threads only use the string instance.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, string, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, string, result);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        string.arbiter1(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 across all size slots and returns the bytes the allocation profiler reports for
     * that run.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings;
        org.openjdk.evbelix.infra.results.ZZL_Result[] results;

        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings, org.openjdk.evbelix.infra.results.ZZL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.strings = strings;
            this.results = results;

            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference around the loop is the allocation for size actor calls; for example
            // 4096 before and 4352 after gives 256 bytes.
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(strings, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings, org.openjdk.evbelix.infra.results.ZZL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                strings[c].actor1(results[c]);

            }
        }

        @Override
        public void purge() {
            strings = null;
            results = null;

        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor2 on every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings;
        org.openjdk.evbelix.infra.results.ZZL_Result[] results;

        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings, org.openjdk.evbelix.infra.results.ZZL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.strings = strings;
            this.results = results;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(strings, results, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings, org.openjdk.evbelix.infra.results.ZZL_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                strings[c].actor2(results[c]);

            }
        }

        @Override
        public void purge() {
            strings = null;
            results = null;

        }
    }

    /**
     * Used by config.adjustStrideCount to probe a candidate size: each runWith call performs a
     * full two-thread run over size slots and adds its cost into the estimates array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<ZZL_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<ZZL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimates) {
            // estimates[0] collects allocated bytes and estimates[1] elapsed nanoseconds. Both are
            // added to rather than overwritten, so repeated calls accumulate.
            long s = System.nanoTime();
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings = new org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[size];
            org.openjdk.evbelix.infra.results.ZZL_Result[] results = new org.openjdk.evbelix.infra.results.ZZL_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test = new org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString();
                org.openjdk.evbelix.infra.results.ZZL_Result r = new org.openjdk.evbelix.infra.results.ZZL_Result();
                results[c] = r;
                
                strings[c] = test;

            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(strings, results, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(strings, results, size);
            t1.start();
            t2.start();
            // If join is interrupted, that thread's bytes are not added and the thread is not
            // purged.
            try { t1.join(); estimates[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { /* ignore */ }
            try { t2.join(); estimates[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { /* ignore */ }

            // Arbitration starts only after both joins, so every slot already holds both actors'
            // effects.
            for (int c = 0; c < size; c++) {
                strings[c].arbiter1(results[c]);

            }

            for (int c = 0; c < size; c++) {
                counter.record(results[c], 1);

            }

            long s2 = System.nanoTime();
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // This delta is measured on the caller's thread and spans allocation of the arrays,
            // both threads and arbitration. It is added on top of the per-thread bytes above.
            estimates[0] += a2 - a;
            estimates[1] += s2 - s;

        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<ZZL_Result> counter) throws Throwable {
        // The estimator records its outcomes into the sanity counter, so probe runs also appear in
        // the sanity results.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<CounterThread<ZZL_Result>> internalRun() {
        // Create instances
        int size = config.strideSize * config.strideCount;
        // size is strideSize × strideCount; with strideSize 4 and strideCount 3 there are 12
        // slots, each with its own instance and result.
        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings = new org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[size];
        org.openjdk.evbelix.infra.results.ZZL_Result[] r = new org.openjdk.evbelix.infra.results.ZZL_Result[size];
        for (int c = 0; c < size; c++) {
            org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test = new org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString();
            org.openjdk.evbelix.infra.results.ZZL_Result result = new org.openjdk.evbelix.infra.results.ZZL_Result();
            strings[c] = test;
            r[c] = result;
        }

        // WorkerSync object allows to sync on iteration boundary
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start. Later WorkerSync objects copy this flag when they are
        // built, so setting it true is what ends the run.
        control.stopping = false;

        // Bind to CPU on demand
        if (config.localAffinity) {
            try {
                // A binding failure is ignored and the run continues unbound.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result>> ts = new java.util.ArrayList<>(2);
        // Both threads share the same arrays. Each actor runs on every slot during strides, but at
        // consume time each handles only its own half; test is passed as null.
        ts.add(new WeakCompareAndSetString_evbelix.EvbelixThread_actor1(strings, r, null));
        ts.add(new WeakCompareAndSetString_evbelix.EvbelixThread_actor2(strings, r, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result> t : ts) {
            t.start();
        }

        // With time 0 or less, the stop flag is raised at once, without sleeping.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* ignore */ }
        }

        // The first WorkerSync was built with false, so each thread runs at least two iterations
        // before it sees stopping and returns.
        control.stopping = true;

        return ts;
    }

    /**
     * Tallies one actor's half of the slots without resetting them. from and to split by index:
     * for size 12, index 0 covers 0..5 and index 1 covers 6..11; for size 7, index 0 covers 0..2
     * (7/2 = 3) and index 1 covers 3..6 (14/2 = 7). The halves meet exactly, so every slot is
     * counted once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<ZZL_Result> counter, org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings, org.openjdk.evbelix.infra.results.ZZL_Result[] results, org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test, int size, int index) {
        int from = (size * index) / 2;
        int to   = (size * (index + 1)) / 2;
        for (int c = from; c < to; c++) {
            ZZL_Result result = results[c];

            // Run the arbiter on the final state
            strings[c].arbiter1(result);

            // Update the counter with existing result
            counter.record(result, 1);
        }
    }

    /**
     * Like evbelix_ni_consume_final, but it also prepares each slot in the half for the next
     * iteration.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<ZZL_Result> counter, org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings, org.openjdk.evbelix.infra.results.ZZL_Result[] results, org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test, int size, int index) {
        // This uses the same split as evbelix_ni_consume_final, so each slot is read and reset by
        // exactly one actor.
        int from = (size * index) / 2;
        int to   = (size * (index + 1)) / 2;
        // Arbitration and recording come before the reset below, so record sees this iteration's
        // values.
        for (int c = from; c < to; c++) {
            ZZL_Result result = results[c];

            // Run the arbiter on the final state
            strings[c].arbiter1(result);
            // A new instance replaces the used one, so the next iteration's actors start from
            // fresh state. The result object is kept and cleared in place instead.
            strings[c] = new org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString();

            // Update the counter with existing result
            counter.record(result, 1);

            // Reset the existing result for reuse
            result.r1 = false;
            result.r2 = false;
            result.r3 = null;
        }
    }

    /**
     * Stress thread for actor1. It repeatedly runs actor1 over every slot, stride by stride, and
     * then consumes with index 0, the lower half of the slots.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result> {
        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings;
        org.openjdk.evbelix.infra.results.ZZL_Result[] results;

        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings, org.openjdk.evbelix.infra.results.ZZL_Result[] results, org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test) {
            super("EvbelixThread_actor1");
            this.strings = strings;
            this.results = results;

            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<ZZL_Result> evbelix_iteration_actor1() {
            // Recomputed from config each time; it must match the size used in internalRun, since
            // the arrays were allocated with that length.
            int size = config.strideSize * config.strideCount;
            int sizeStep = config.strideSize;

            org.openjdk.evbelix.util.Counter<ZZL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Pins this thread to the first entry of the affinity map; actor2 uses the second.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per iteration. The volatile field may be replaced at the end of the
                // round, and the local keeps this round's checkpoints, stop flag and update on one
                // object.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checkpoint = 0;

                // Now do the action
                for (int c = 0; c < size; c += sizeStep) {
                    // With strideSize 4 and size 12, the strides are [0,4), [4,8) and [8,12), with
                    // checkpoints 2, 4 and 6.
                    evbelix_stride_actor1(c, c + sizeStep);
                    // Grows by 2 per stride in both actors, so for a given stride each thread
                    // passes the same value to awaitCheckpoint.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Check if we are in a stopping time
                if (sync.stopping) {
                    // Final tally of the lower half without reinitializing. The counter holds
                    // outcomes from every iteration and is returned to the harness.
                    WeakCompareAndSetString_evbelix.evbelix_ni_consume_final(counter, strings, results, null, size, 0);
                    return counter;
                }

                // ...and prepare fresh state
                WeakCompareAndSetString_evbelix.evbelix_consume_reinit(counter, strings, results, null, size, 0);

                // Enter another iteration
                if (sync.tryStartUpdate()) {
                    // Only the thread for which tryStartUpdate returns true builds the next
                    // WorkerSync, copying the current control.stopping into it.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both threads call this on the old, local sync, whether or not they published the
                // replacement.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on slots off through lim−1. lim is off + strideSize and never exceeds size,
         * because size is a whole number of strides.
         */
        private void evbelix_stride_actor1(int off, int lim) {
            org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] s = strings;
            org.openjdk.evbelix.infra.results.ZZL_Result[] r = results;
            for (int c = off; c < lim; c++) {
                org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test = s[c];
                org.openjdk.evbelix.infra.results.ZZL_Result result = r[c];
                int t = result.evbelix_trap;
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            strings = null;
            results = null;

            test = null;
        }
    }

    /**
     * Mirror of the actor1 stress thread for actor2. It uses the same stride and checkpoint
     * sequence, affinity map entry 1 and consume index 1, so it handles the upper half of the
     * slots.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result> {
        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings;
        org.openjdk.evbelix.infra.results.ZZL_Result[] results;

        org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] strings, org.openjdk.evbelix.infra.results.ZZL_Result[] results, org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test) {
            super("EvbelixThread_actor2");
            this.strings = strings;
            this.results = results;

            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<ZZL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int sizeStep = config.strideSize;

            org.openjdk.evbelix.util.Counter<ZZL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Second affinity map entry, keeping the two actors on the CPUs listed for them.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checkpoint = 0;

                // Now do the action
                for (int c = 0; c < size; c += sizeStep) {
                    // Same bounds as actor1's strides, so both actors work on the same instances
                    // within a stride.
                    evbelix_stride_actor2(c, c + sizeStep);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Check if we are in a stopping time
                if (sync.stopping) {
                    // Final tally of the upper half; together with actor1's lower half, every slot
                    // of the last iteration is counted once.
                    WeakCompareAndSetString_evbelix.evbelix_ni_consume_final(counter, strings, results, null, size, 1);
                    return counter;
                }

                // ...and prepare fresh state
                WeakCompareAndSetString_evbelix.evbelix_consume_reinit(counter, strings, results, null, size, 1);

                // Enter another iteration
                if (sync.tryStartUpdate()) {
                    // Same publication step as in actor1; only one of the two threads wins
                    // tryStartUpdate in a round.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on slots off through lim−1, matching the slots actor1 covers in the same
         * stride.
         */
        private void evbelix_stride_actor2(int off, int lim) {
            org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString[] s = strings;
            org.openjdk.evbelix.infra.results.ZZL_Result[] r = results;
            for (int c = off; c < lim; c++) {
                org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASContendStrongTest.WeakCompareAndSetString test = s[c];
                org.openjdk.evbelix.infra.results.ZZL_Result result = r[c];
                int t = result.evbelix_trap;
                test.actor2(result);
            }
        }

        @Override
        public void purge() {
            strings = null;
            results = null;

            test = null;
        }
    }

}
