/*
 * Runs a two-thread concurrency stress test over many independent CompareAndSetString instances
 * and tallies the ZZL_Result outcomes. sanityCheck first runs the actors once on a single
 * instance, then runs a resource trial whose allocation and timing figures go to the config's
 * stride adjustment. internalRun fills arrays of strideSize*strideCount instances and results. It
 * then starts two workers that call actor1 and actor2 on the same indices stride by stride, sleeps
 * for the configured time and raises the stop flag. Each worker loops in rounds, and after each
 * round it arbitrates, records and reinitialises its half of the arrays; the two workers
 * coordinate the switch to a fresh WorkerSync through the volatile workerSync field.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CASTest;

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

public final class CompareAndSetString_evbelix extends org.openjdk.evbelix.infra.runners.Runner<ZZL_Result> {

    /**
     * Set in internalRun before any worker starts, then replaced each round by whichever worker
     * wins tryStartUpdate; volatile so the other worker reads the replacement when it starts its
     * next round.
     */
    volatile WorkerSync workerSync;

    public CompareAndSetString_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-instance API check runs first, so an exception from an actor or the arbiter
     * surfaces before the resource trial.
     */
    @Override
    public void sanityCheck(Counter<ZZL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndSetString test;
        CompareAndSetString string;
        ZZL_Result result;

        public EvbelixThread_APICheck_actor1(CompareAndSetString test, CompareAndSetString string, ZZL_Result result) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndSetString test;
        CompareAndSetString string;
        ZZL_Result result;

        public EvbelixThread_APICheck_actor2(CompareAndSetString test, CompareAndSetString string, ZZL_Result result) {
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
     * Both threads share one instance and one result, so actor1 and actor2 race on the same
     * object; arbiter1 runs only after both joins, and the single outcome is recorded with count
     * 1.
     */
    private void evbelix_sanityCheck_API(Counter<ZZL_Result> counter) throws Throwable {
        CompareAndSetString string = new CompareAndSetString();
        ZZL_Result result = new ZZL_Result();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, string, result);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, string, result);

        thread1.start();
        thread2.start();

        thread1.join();
        // A throwable captured inside the thread is rethrown here and fails the sanity check.
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();

        string.arbiter1(result);

        counter.record(result, 1);
    }

    /**
     * Runs actor1 over every instance in index order and returns the bytes AllocProfileSupport
     * reports as allocated around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndSetString[] strings;
        ZZL_Result[] r;
        int size;
        public EvbelixThread_ResourceCheck_actor1(CompareAndSetString[] strings, ZZL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.strings = strings;
            this.r = r;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(strings, r, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        private void evbelix_check_actor1(CompareAndSetString[] strings, ZZL_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                strings[c].actor1(r[c]);
            }
        }
        @Override
        public void purge() {
            strings = null;
            r = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndSetString[] strings;
        ZZL_Result[] r;
        int size;
        public EvbelixThread_ResourceCheck_actor2(CompareAndSetString[] strings, ZZL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.strings = strings;
            this.r = r;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(strings, r, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        private void evbelix_check_actor2(CompareAndSetString[] strings, ZZL_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                strings[c].actor2(r[c]);
            }
        }
        @Override
        public void purge() {
            strings = null;
            r = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZL_Result> counter;

        public TestResourceEstimator(Counter<ZZL_Result> counter) {
            this.counter = counter;
        }

        /**
         * nThreads sizes the instance arrays, not the number of threads: two threads always run,
         * and each walks all nThreads instances. syncres[0] gains each actor's measured bytes plus
         * the bytes measured around the whole run on this thread, and syncres[1] gains the elapsed
         * nanoseconds.
         */
        @Override
        public void runWith(int nThreads, long[] syncres) {
            // Both measurements start before the arrays are built, so that setup counts in the
            // totals.
            long startCpu = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            CompareAndSetString[] strings = new CompareAndSetString[nThreads];
            ZZL_Result[] r = new ZZL_Result[nThreads];
            for (int c = 0; c < nThreads; c++) {
                CompareAndSetString string = new CompareAndSetString();
                ZZL_Result result = new ZZL_Result();
                strings[c] = string;
                r[c] = result;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(strings, r, nThreads);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(strings, r, nThreads);
            actor1.start();
            actor2.start();

            // If a join is interrupted, that actor's bytes are not added and its purge is skipped,
            // but the trial continues.
            try {
                actor1.join();
                syncres[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // nothing to do here
            }

            try {
                actor2.join();
                syncres[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // nothing to do here
            }

            // Arbitration runs only after both actors have been joined, so arbiter1 sees each
            // instance's final state.
            for (int c = 0; c < nThreads; c++) {
                strings[c].arbiter1(r[c]);
            }

            for (int c = 0; c < nThreads; c++) {
                counter.record(r[c], 1);
            }

            long stopCpu = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            syncres[0] += (stopAlloc - startAlloc);
            syncres[1] += (stopCpu - startCpu);
        }
    }

    /**
     * Gives config.adjustStrideCount an estimator whose runWith performs the trial above and
     * records its outcomes into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the workers without joining them. Once control.stopping is set, the next WorkerSync
     * that is created carries that flag, and the workers then return their counters from their own
     * internalRun.
     */
    @Override
    public ArrayList<CounterThread<ZZL_Result>> internalRun() {
        // Total instance count; for example, strideSize 100 and strideCount 50 give 5000
        // instances, each paired with its own result at the same index.
        int sz = config.strideSize * config.strideCount;
        CompareAndSetString[] ss = new CompareAndSetString[sz];
        ZZL_Result[] rs = new ZZL_Result[sz];
        for (int c = 0; c < sz; c++) {
            ss[c] = new CompareAndSetString();
            rs[c] = new ZZL_Result();
        }

        // sync object
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // APCS values
        control.stopping = false;

        // Binding failures are ignored, so the run goes on without affinity.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result>> workers = new ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result>>(2);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<ZZL_Result> r : workers) {
            r.start();
        }

        // A non-positive time skips the sleep, so stopping is raised at once; workers still finish
        // only after a round whose WorkerSync was built once the flag was true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* continue */
            }
        }

        // WorkerSync objects created after this point copy the flag, which is how the workers
        // learn to finish.
        control.stopping = true;

        return workers;
    }

    /**
     * Splits the arrays by actor index with start = size*nActor/2 and end = size*(nActor+1)/2. For
     * size 7, actor 0 takes indices 0 to 2 and actor 1 takes 3 to 6, so the two workers together
     * cover every index exactly once. This variant is used on the last round: it arbitrates and
     * records but leaves the instances and results as they are.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<ZZL_Result> counter,
                CompareAndSetString[] s, ZZL_Result[] rs,
                CompareAndSetString test, int size, int nActor) {
        // consume current results
        int start = size * nActor / 2;
        int end = size * (nActor + 1) / 2;
        for (int c = start; c < end; c++) {
            ZZL_Result r = rs[c];
            s[c].arbiter1(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final variant, but replaces each instance with a fresh
     * CompareAndSetString and clears its result after recording, so the next round runs on fresh
     * state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<ZZL_Result> counter,
                CompareAndSetString[] s, ZZL_Result[] rs,
                CompareAndSetString test, int size, int nActor) {
        // consume current results
        int start = size * nActor / 2;
        int end = size * (nActor + 1) / 2;
        for (int c = start; c < end; c++) {
            ZZL_Result r = rs[c];
            s[c].arbiter1(r);
            s[c] = new CompareAndSetString();
            counter.record(r, 1);
            // Clearing comes after counter.record, so the recorded outcome is the arbitrated one.
            r.r1 = false;
            r.r2 = false;
            r.r3 = null;
        }
    }

    /**
     * An inner class, so it can read config, control and the runner's workerSync. The actor2
     * worker mirrors it with actor2 calls, affinity entry 1 and the upper half of the arrays.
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

        /**
         * Each pass of the loop is one round over all indices in strides of strideSize, with a
         * checkpoint after every stride.
         */
        private Counter<ZZL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int ssize = config.strideSize;
            Counter<ZZL_Result> counter = new Counter<ZZL_Result>();

            if (config.localAffinity) {
                // Entry 0 of localAffinityMap is this worker's binding; the actor2 worker uses
                // entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round into a local, so this round's checkpoints and
                // stop test all use the same object even after the other worker publishes a
                // replacement.
                WorkerSync s = workerSync;
                int mySteps = 0;
                for (int c = 0; c < size; c += ssize) {
                    evbelix_stride_actor1(c, c + ssize);
                    // Steps advance by two per stride, and both workers walk identical stride
                    // bounds, so they pass the same step numbers at each checkpoint.
                    mySteps += 2;
                    s.awaitCheckpoint(mySteps);
                }

                // The worker stops only when this round's sync carries the stop flag; its half is
                // arbitrated once more and not reset.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                } else {
                    // This reinitialisation follows the round's last checkpoint, because the other
                    // actor also wrote every index in this half during the round.
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                    // Only the worker for which tryStartUpdate returns true builds and publishes
                    // the next sync, copying control.stopping at that moment.
                    if (s.tryStartUpdate()) {
                        WorkerSync nextSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                        CompareAndSetString_evbelix.this.workerSync = nextSync;
                    }
                    // Both workers call postUpdate on the old sync, whether or not they built the
                    // new one, before reading workerSync again.
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor1(int s, int e) {
            CompareAndSetString[] lss = ss;
            ZZL_Result[] lrs = rs;
            // Indices run from s inclusive to e exclusive; since size is strideSize*strideCount,
            // the last stride ends exactly at size.
            for (int c = s; c < e; c++) {
                CompareAndSetString string = lss[c];
                ZZL_Result result = lrs[c];
                int trap = result.evbelix_trap;
                string.actor1(result);
            }
        }

        /**
         * Releases the arrays so a retained thread object no longer references the instances.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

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
            int size = config.strideSize * config.strideCount;
            int ssize = config.strideSize;
            Counter<ZZL_Result> counter = new Counter<ZZL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int mySteps = 0;
                for (int c = 0; c < size; c += ssize) {
                    evbelix_stride_actor2(c, c + ssize);
                    mySteps += 2;
                    s.awaitCheckpoint(mySteps);
                }

                if (s.stopping) {
                    // Actor index 1 selects the upper half of the arrays for this worker's final
                    // consumption.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                } else {
                    // Reinitialises only the upper half; the actor1 worker handles indices below
                    // size/2.
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                    if (s.tryStartUpdate()) {
                        WorkerSync nextSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                        CompareAndSetString_evbelix.this.workerSync = nextSync;
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int s, int e) {
            CompareAndSetString[] lss = ss;
            ZZL_Result[] lrs = rs;
            // Same stride bounds as actor1, so both actors touch identical indices in each stride.
            for (int c = s; c < e; c++) {
                CompareAndSetString string = lss[c];
                ZZL_Result result = lrs[c];
                int trap = result.evbelix_trap;
                string.actor2(result);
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
