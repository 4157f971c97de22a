/*
 * Runs a four-thread stress harness over instances of S1__S1__S1_S1__S1_S1_Test. Each thread calls
 * its own actor method (actor1 to actor4) on every instance of a shared array, then arbiter fills
 * an I_Result per instance and each result is recorded in a Counter. sanityCheck first runs each
 * actor once on a single instance, then runs a batch while summing allocated bytes and elapsed
 * time for config.adjustStrideCount. In the main run the threads walk the array stride by stride,
 * meeting at checkpoints on the shared WorkerSync. After each round every thread judges and resets
 * its own quarter of the array, and whichever thread wins tryStartUpdate installs a fresh
 * WorkerSync that carries the current control.stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.I_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class S1__S1__S1_S1__S1_S1_Test_jcstress extends Runner<I_Result> {

    /**
     * Each worker reads this once at the top of every round, and one worker replaces it between
     * rounds; volatile makes that replacement visible to the other three workers.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first and rethrows any actor failure, so the resource check only runs
     * once one plain run of all four actors has passed.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<I_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the single shared instance s; purge clears every reference once the
     * caller has joined the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1__S1__S1_S1__S1_S1_Test t;
        S1__S1__S1_S1__S1_S1_Test s;
        I_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S1__S1_S1_Test t, S1__S1__S1_S1__S1_S1_Test s, I_Result r) {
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
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1__S1__S1_S1__S1_S1_Test t;
        S1__S1__S1_S1__S1_S1_Test s;
        I_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S1__S1_S1_Test t, S1__S1__S1_S1__S1_S1_Test s, I_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same as the actor1 check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1__S1__S1_S1__S1_S1_Test t;
        S1__S1__S1_S1__S1_S1_Test s;
        I_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S1__S1_S1_Test t, S1__S1__S1_S1__S1_S1_Test s, I_Result r) {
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
     * Same as the actor1 check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1__S1__S1_S1__S1_S1_Test t;
        S1__S1__S1_S1__S1_S1_Test s;
        I_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S1__S1_S1_Test t, S1__S1__S1_S1__S1_S1_Test s, I_Result r) {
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
     * All four threads share one test instance and one result and are started before any join.
     * Joins go in actor order, so the throwable rethrown is the first one found in that order, not
     * the first one raised in time; after a throw, the later threads are not joined.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<I_Result> counter) throws Throwable {
        S1__S1__S1_S1__S1_S1_Test test = new S1__S1__S1_S1__S1_S1_Test();
        I_Result result = new I_Result();
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, test, result);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge(); actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge(); actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge(); actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        // arbiter runs only after all four joins, so it sees the writes every actor made; the
        // single judged result is then recorded once.
        actor4.purge(); test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Returns the change in AllocProfileSupport.getAllocatedBytes() across one pass of actor1 over
     * the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Visits indexes 0 to size - 1, so both arrays must hold at least size elements.
         */
        private void evbelix_check_actor1(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs a full batch of size instances under all four actors and records every judged result
     * into the counter it was built with. It adds bytes to result[0] and nanoseconds to result[1],
     * adding to any earlier values instead of overwriting them.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<I_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<I_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            long startTime = System.nanoTime();
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The start stamps come before these arrays are built, so the totals include
            // allocating and filling them.
            S1__S1__S1_S1__S1_S1_Test[] ss = new S1__S1__S1_S1__S1_S1_Test[size];
            I_Result[] rs = new I_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_S1__S1_S1_Test s = new S1__S1__S1_S1__S1_S1_Test();
                rs[c] = new I_Result();
                ss[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread execThread0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread execThread1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread execThread2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread execThread3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            execThread0.start();
            execThread1.start();
            execThread2.start();
            execThread3.start();
            // Each join is wrapped on its own, so an interrupt skips only that thread's byte count
            // and purge; the other joins and the judging still run.
            try {
                execThread0.join();
                // result[0] gets each thread's own delta here and, at the end, the delta over the
                // whole method as well.
                result[0] += execThread0.result();
                execThread0.purge(); } catch (InterruptedException e) {}
            try {
                execThread1.join();
                result[0] += execThread1.result();
                execThread1.purge(); } catch (InterruptedException e) {}
            try {
                execThread2.join();
                result[0] += execThread2.result();
                execThread2.purge(); } catch (InterruptedException e) {}
            try {
                execThread3.join();
                result[0] += execThread3.result();
                execThread3.purge(); } catch (InterruptedException e) {}
            // Judging waits until every join has been attempted. Recording happens in a separate
            // loop afterwards, so every instance is judged before the first record call.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                I_Result r = rs[c];
                counter.record(r, 1);
            }
            // The stop stamps come after recording, so the time and byte totals span setup, the
            // four threads, arbiter and counting.
            long stopTime = System.nanoTime();
            long stopMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            result[0] += (stopMem - startMem);
            result[1] += (stopTime - startTime);
        }
    }

    /**
     * Any run the config makes of this estimator also records into counter, so the sized batches
     * add results alongside the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<I_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Builds size = strideSize * strideCount instances; for example a stride of 100 and a count of
     * 10 give 1000. It starts the four workers, sleeps config.time milliseconds, then raises
     * control.stopping and returns the threads, which may still be running.
     */
    @Override
    public ArrayList<CounterThread<I_Result>> internalRun() {

        int size = config.strideSize * config.strideCount;
        S1__S1__S1_S1__S1_S1_Test[] ss = new S1__S1__S1_S1__S1_S1_Test[size];
        I_Result[] rs = new  I_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1__S1_S1__S1_S1_Test();
            rs[c] = new I_Result();
        }

        // The first WorkerSync is built with stopping false, so every worker completes at least
        // the first round whatever the timing.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers only read control.stopping when they build the next WorkerSync. Clearing it
        // before they start keeps a value left over from an earlier run from ending the first
        // update at once.
        control.stopping = false;
        // Binding the calling thread is best effort: any exception is ignored, and each worker
        // then binds itself to its own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // overridden by actors
            }
        }
        // The list order matches the partition index each worker passes to the consume methods:
        // actor1 takes quarter 0 through actor4 taking quarter 3.
        ArrayList<CounterThread<I_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<I_Result> c : threads) {
            c.start();
        }

        // With time at or below zero there is no sleep and stopping is raised at once. The workers
        // still run the first round under the initial sync, plus the round under the sync built
        // after the flag flips, so at least two rounds in all.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;

        return threads;
    }

    /**
     * Judges and records worker c's quarter, indexes c*size/4 up to (c+1)*size/4. For size 10: c=0
     * gets 0..1, c=1 gets 2..4, c=2 gets 5..6, c=3 gets 7..9. Since 4*size/4 equals size, the
     * quarters cover every index once, assuming 4*size fits in an int. Nothing is reset here
     * because this is a worker's last round.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<I_Result> counter, S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test s, int size, int c) {
        int off = c * size / 4;
        int filled = (c + 1) * size / 4;
        for (int l = off; l < filled; l++) {
            I_Result r = rs[l];
            ss[l].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but after judging it clears x1 and r1 so the next
     * round starts from zeroed state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<I_Result> counter, S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test s, int size, int c) {
        int off = c * size / 4;
        int filled = (c + 1) * size / 4;
        for (int l = off; l < filled; l++) {
            I_Result r = rs[l];
            S1__S1__S1_S1__S1_S1_Test s0 = ss[l];
            // arbiter must read x1 before it is cleared, and record is called before r1 is
            // cleared, so both see this round's values.
            s0.arbiter(r);
            s0.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
        }
    }

    /**
     * An inner class because it reads the outer config, control and workerSync. The s argument is
     * passed as null by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<I_Result> {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1_S1__S1_S1_Test s;

        public EvbelixThread_actor1(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<I_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Loops rounds until a round ends under a sync whose stopping flag is set, returning this
         * thread's own Counter of the results it judged.
         */
        private org.openjdk.evbelix.util.Counter<I_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<I_Result> counter = new org.openjdk.evbelix.util.Counter<I_Result>();
            if (config.localAffinity) {
                // Index 0 of localAffinityMap belongs to actor1; the other workers use 1, 2 and 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round, so another worker installing a new one
                // mid-round does not change which sync this round's checkpoints use.
                WorkerSync currentSync = workerSync;
                int checkpoint = 0;
                // Since size is a whole number of strides, the last border equals size. With
                // stride 100 and size 300 the strides are [0,100), [100,200) and [200,300), and
                // checkpoint goes 4, 8, 12.
                for (int lim = 0; lim < size; lim += stride) {
                    evbelix_stride_actor1(lim, lim + stride);
                    // Every worker adds the thread count 4 per stride, so all four pass the same
                    // checkpoint value for the same stride.
                    checkpoint += 4;
                    currentSync.awaitCheckpoint(checkpoint);
                }
                // The flag is checked only after a full round, so every instance has run all
                // strides before the final judging.
                if (currentSync.stopping) {
                    S1__S1__S1_S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                // Judging and resetting happen before the update step, so the next round starts
                // only with reset instances in this quarter.
                S1__S1__S1_S1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only a worker for which tryStartUpdate returns true writes workerSync. The new
                // sync takes control.stopping as it stands now, which is how the main thread's
                // stop request reaches the workers.
                if (currentSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync before looping back to read
                // workerSync again.
                currentSync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indexes lim to border - 1 of the shared array.
         */
        private void evbelix_stride_actor1(int lim, int border) {
            S1__S1__S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int l = lim; l < border; l++) {
                ss[l].actor1();
            }
        }

        /**
         * Clears the array and instance references once the thread is no longer needed.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, but runs actor2 and owns quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<I_Result> {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1_S1__S1_S1_Test s;

        public EvbelixThread_actor2(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<I_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<I_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<I_Result> counter = new org.openjdk.evbelix.util.Counter<I_Result>();
            if (config.localAffinity) {
                // actor2 binds to index 1 of localAffinityMap.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync currentSync = workerSync;
                int checkpoint = 0;
                for (int lim = 0; lim < size; lim += stride) {
                    evbelix_stride_actor2(lim, lim + stride);
                    checkpoint += 4;
                    currentSync.awaitCheckpoint(checkpoint);
                }
                if (currentSync.stopping) {
                    // Partition index 1 matches this worker's place in the thread list.
                    S1__S1__S1_S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                S1__S1__S1_S1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (currentSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                currentSync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int lim, int border) {
            S1__S1__S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int l = lim; l < border; l++) {
                ss[l].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, but runs actor3 and owns quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<I_Result> {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1_S1__S1_S1_Test s;

        public EvbelixThread_actor3(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<I_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private org.openjdk.evbelix.util.Counter<I_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<I_Result> counter = new org.openjdk.evbelix.util.Counter<I_Result>();
            if (config.localAffinity) {
                // actor3 binds to index 2 of localAffinityMap.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync currentSync = workerSync;
                int checkpoint = 0;
                for (int lim = 0; lim < size; lim += stride) {
                    evbelix_stride_actor3(lim, lim + stride);
                    checkpoint += 4;
                    currentSync.awaitCheckpoint(checkpoint);
                }
                if (currentSync.stopping) {
                    // Partition index 2 matches this worker's place in the thread list.
                    S1__S1__S1_S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }
                S1__S1__S1_S1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (currentSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                currentSync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int lim, int border) {
            S1__S1__S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int l = lim; l < border; l++) {
                ss[l].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, but runs actor4 and owns the last quarter, which
     * ends exactly at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<I_Result> {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1_S1__S1_S1_Test s;

        public EvbelixThread_actor4(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<I_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private org.openjdk.evbelix.util.Counter<I_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<I_Result> counter = new org.openjdk.evbelix.util.Counter<I_Result>();
            if (config.localAffinity) {
                // actor4 binds to index 3 of localAffinityMap, so the map needs at least four
                // entries when localAffinity is set.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync currentSync = workerSync;
                int checkpoint = 0;
                for (int lim = 0; lim < size; lim += stride) {
                    evbelix_stride_actor4(lim, lim + stride);
                    checkpoint += 4;
                    currentSync.awaitCheckpoint(checkpoint);
                }
                if (currentSync.stopping) {
                    // With c = 3 the upper bound is 4*size/4, which equals size, so the last index
                    // is judged here.
                    S1__S1__S1_S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }
                S1__S1__S1_S1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (currentSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                currentSync.postUpdate();
            }
        }

        /**
         * Runs actor4 on indexes lim to border - 1 of the shared array.
         */
        private void evbelix_stride_actor4(int lim, int border) {
            S1__S1__S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int l = lim; l < border; l++) {
                ss[l].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
