/*
 * Drives a four-thread stress test over a class whose instances expose actor1 to actor4 and an
 * arbiter, counting each III_Result outcome. sanityCheck first runs the four actors once on one
 * shared instance, then hands a ResourceEstimator to the config, which can use measured allocation
 * and time to set the stride count. internalRun builds strideSize times strideCount samples and
 * starts four CounterThreads. Each thread sweeps every sample with its own actor, stride by
 * stride, and meets the others at WorkerSync checkpoints. Meanwhile internalRun sleeps for
 * config.time milliseconds and then raises control.stopping. After each full sweep, every thread
 * arbitrates and records its quarter of the samples, and the volatile workerSync field is swapped
 * between sweeps to carry the stop flag into the next sweep.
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

public final class L1_S2_S1__S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by the four worker threads. Each worker reads it once at the start of a sweep, and
     * one worker may replace it after the sweep, so volatile makes the new instance visible to the
     * others. internalRun sets the first instance with stopping false.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an actor that throws ends the check here and the estimator's
     * batch runs never start.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Holds the instance and result handed in by evbelix_sanityCheck_API. actor1 is the only actor
     * whose call receives the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Same shape as the actor1 check thread, but actor2 is called with no argument, so r is only
     * stored and later cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, III_Result r) {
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
     * Same shape as the actor2 check thread, calling actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, III_Result r) {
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
     * Same shape as the actor2 check thread, calling actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, III_Result r) {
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
     * Starts all four actors on one fresh instance and one result, so they race against each other
     * on the same state. The threads are joined in order 1 to 4. If a joined thread holds a
     * throwable, it is rethrown at once, and the later threads are left unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        final L1_S2_S1__S1__S2__S2_Test test = new L1_S2_S1__S1__S2__S2_Test();
        final III_Result result = new III_Result();

        VoidThread evbelix_thread_1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread evbelix_thread_2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread evbelix_thread_3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread evbelix_thread_4 = new EvbelixThread_APICheck_actor4(null, test, result);

        evbelix_thread_1.start();
        evbelix_thread_2.start();
        evbelix_thread_3.start();
        evbelix_thread_4.start();

        evbelix_thread_1.join();
        if (evbelix_thread_1.throwable() != null) {
            throw evbelix_thread_1.throwable();
        }
        evbelix_thread_1.purge();

        evbelix_thread_2.join();
        if (evbelix_thread_2.throwable() != null) {
            throw evbelix_thread_2.throwable();
        }
        evbelix_thread_2.purge();

        evbelix_thread_3.join();
        if (evbelix_thread_3.throwable() != null) {
            throw evbelix_thread_3.throwable();
        }
        evbelix_thread_3.purge();

        evbelix_thread_4.join();
        if (evbelix_thread_4.throwable() != null) {
            throw evbelix_thread_4.throwable();
        }
        evbelix_thread_4.purge();

        // arbiter runs only after every join, so it reads the state written by all four actors.
        // The single outcome is then recorded with count 1.
        test.arbiter(result);

        counter.record(result, 1);
    }

    /**
     * Runs actor1 over samples 0 to size-1 in order and returns the number of bytes this thread
     * allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The before and after readings isolate the loop's own allocation. For example, a
            // reading of 1000 before and 5096 after returns 4096.
            long cpu_s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cpu_s;
        }

        private void evbelix_check_actor1(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Sweeps actor2 over every sample. rs is passed in, but the loop never uses it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long cpu_s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cpu_s;
        }

        private void evbelix_check_actor2(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Sweeps actor3 over every sample, measuring this thread's allocation the same way as the
     * actor1 resource thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long cpu_s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cpu_s;
        }

        private void evbelix_check_actor3(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Sweeps actor4 over every sample, measuring this thread's allocation the same way as the
     * actor1 resource thread.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long cpu_s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cpu_s;
        }

        private void evbelix_check_actor4(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Runs one trial over size samples. costs[0] accumulates bytes allocated and costs[1]
     * accumulates elapsed nanoseconds, both added to whatever the array already held.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] costs) {
            // Timing and allocation readings start before the samples are built, so creating size
            // instances and results counts toward both totals.
            long start = System.nanoTime();
            long cpu_start = AllocProfileSupport.getAllocatedBytes();
            final L1_S2_S1__S1__S2__S2_Test[] ss = new L1_S2_S1__S1__S2__S2_Test[size];
            final III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2_S1__S1__S2__S2_Test s = new L1_S2_S1__S1__S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads share the same arrays, so every sample gets each actor exactly
            // once, in no fixed interleaving.
            LongThread evbelix_thread_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread evbelix_thread_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread evbelix_thread_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread evbelix_thread_4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            evbelix_thread_1.start();
            evbelix_thread_2.start();
            evbelix_thread_3.start();
            evbelix_thread_4.start();

            // An interrupted join is swallowed. That thread's bytes are not added to costs[0] and
            // it is not purged, but the remaining joins still run.
            try {
                evbelix_thread_1.join();
                costs[0] += evbelix_thread_1.result();
                evbelix_thread_1.purge();
            } catch (InterruptedException e) { /* do not care */ }

            try {
                evbelix_thread_2.join();
                costs[0] += evbelix_thread_2.result();
                evbelix_thread_2.purge();
            } catch (InterruptedException e) { /* do not care */ }

            try {
                evbelix_thread_3.join();
                costs[0] += evbelix_thread_3.result();
                evbelix_thread_3.purge();
            } catch (InterruptedException e) { /* do not care */ }

            try {
                evbelix_thread_4.join();
                costs[0] += evbelix_thread_4.result();
                evbelix_thread_4.purge();
            } catch (InterruptedException e) { /* do not care */ }

            // Arbitration waits until all joins are done. Every outcome is then recorded, so
            // samples run here also count in the test's results.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long end = System.nanoTime();
            long cpu_end = AllocProfileSupport.getAllocatedBytes();

            // costs[0] gets the whole-trial allocation on top of the per-thread amounts added
            // above. For example, threads reporting 100 bytes each plus 1000 bytes overall add
            // 1400 in total.
            costs[0] += cpu_end - cpu_start;
            costs[1] += end - start;
        }
}

    /**
     * Any runWith calls the config makes record their outcomes into counter, the same counter the
     * API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Every sample is built up front, so the sweeps create no instances. For example, strideSize
     * 100 and strideCount 10 give 1000 samples, swept in ten strides of 100.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        int totalSS = config.strideSize * config.strideCount;
        L1_S2_S1__S1__S2__S2_Test[] ss = new L1_S2_S1__S1__S2__S2_Test[totalSS];
        III_Result[] rs = new III_Result[totalSS];
        for (int c = 0; c < totalSS; c++) {
            L1_S2_S1__S1__S2__S2_Test s = new L1_S2_S1__S1__S2__S2_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The 4 matches the number of threads added below and the checkpoint step of 4. stopping
        // starts false, so the first sweep ends with a reset rather than a final consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start. A new WorkerSync takes control.stopping when it is
        // built, so raising the flag later only takes effect at the next swap.
        control.stopping = false;

        // A failed bind is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* do not care */
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);

        // null is passed for t. The consume methods receive it, but their loops work only on the
        // arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }
        // With a time of 0 or less, the flag is raised at once, and the workers stop after the
        // first sweep whose WorkerSync carries it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // The threads are returned while still running, together with the Counters their
        // internalRun methods build.
        control.stopping = true;
        return threads;
    }

    // Arbitrates and records this actor's share of the samples at the end of the run.
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2_S1__S1__S2__S2_Test[] s, III_Result[] r, L1_S2_S1__S1__S2__S2_Test t, int size, int actorId) {
        // Splits size samples into four contiguous slices using integer division. With size 10,
        // actors 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so the slices never overlap and
        // together cover every sample.
        int from = actorId * size / 4;
        int to = (actorId + 1) * size / 4;
        for (int c = from; c < to; c++) {
            III_Result res = r[c];
            s[c].arbiter(res);
            counter.record(res, 1);
        }
    }

    // Arbitrates and records this actor's share of the samples, then resets them for the next iteration.
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2_S1__S1__S2__S2_Test[] s, III_Result[] r, L1_S2_S1__S1__S2__S2_Test t, int size, int actorId) {
        // Uses the same slicing as evbelix_ni_consume_final, so each sample is arbitrated,
        // recorded and reset by exactly one worker.
        int from = actorId * size / 4;
        int to = (actorId + 1) * size / 4;
        for (int c = from; c < to; c++) {
            III_Result res = r[c];
            L1_S2_S1__S1__S2__S2_Test sample = s[c];
            sample.arbiter(res);
            counter.record(res, 1);
// Zeroing x1, x2 and r1 to r3 after recording means the next sweep's actors start from zero rather
// than from the last sweep's values.
sample.x1 = 0;
sample.x2 = 0;
            res.r1 = 0;
            res.r2 = 0;
            res.r3 = 0;
        }
    }


    /**
     * Worker for actor1, pinned to localAffinityMap[0] when local affinity is on. The other three
     * workers differ only in the actor they call, the map slot and the actorId passed to the
     * consume methods.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S1__S1__S2__S2_Test t;

        public EvbelixThread_actor1(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S2__S2_Test t) {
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
            // sss is the total sample count. It is a whole multiple of the stride, so c + stride
            // never passes sss in the loop below.
            int sss = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reading the field once per sweep keeps every checkpoint and the stop test on the
                // same WorkerSync, even if another worker swaps the field in the meantime.
                WorkerSync evbelix_sync = workerSync;
                int evbelix_checkpoint = 0;
                for (int c = 0; c < sss; c += evbelix_stride) {
                    evbelix_stride_actor1(c, c + evbelix_stride);
                    // The target grows by 4 per stride, matching the four workers passed to the
                    // WorkerSync constructor. With strideCount 3, the waits are for 4, 8 and 12.
                    evbelix_checkpoint += 4;
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }

                // A stop flag seen here means this sweep's slice is recorded without a reset and
                // the loop ends. The counter is then returned as this thread's result.
                if (evbelix_sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, sss, 0);
                    break;
                }
                // Without a stop, the slice is recorded and zeroed before anyone touches the next
                // WorkerSync.
                evbelix_consume_reinit(counter, ss, rs, t, sss, 0);

                // Only a worker whose tryStartUpdate returns true installs the replacement, and
                // the replacement copies control.stopping as it is at that moment.
                if (evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old instance, whether or not it did the
                // swap, before looping back to read the field again.
                evbelix_sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int c, int max) {
            L1_S2_S1__S1__S2__S2_Test[] evbelix_ss = ss;
            III_Result[] evbelix_rs = rs;
            for (int evbelix_c = c; evbelix_c < max; evbelix_c++) {
                L1_S2_S1__S1__S2__S2_Test evbelix_s = evbelix_ss[evbelix_c];
                III_Result evbelix_r = evbelix_rs[evbelix_c];
                int evbelix_trap = evbelix_r.evbelix_trap;
                // actor1 is the only actor handed the result, so this is the only stride loop that
                // reads rs.
                evbelix_s.actor1(evbelix_r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    /**
     * Worker for actor2, using localAffinityMap[1] and actorId 1. Its sweep and swap logic is the
     * same as in the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S1__S1__S2__S2_Test t;

        public EvbelixThread_actor2(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S2__S2_Test t) {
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
            int sss = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync evbelix_sync = workerSync;
                int evbelix_checkpoint = 0;
                for (int c = 0; c < sss; c += evbelix_stride) {
                    evbelix_stride_actor2(c, c + evbelix_stride);
                    evbelix_checkpoint += 4;
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }

                if (evbelix_sync.stopping) {
                    // actorId 1 selects the second quarter of the samples for the final consume.
                    evbelix_ni_consume_final(counter, ss, rs, t, sss, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, sss, 1);

                if (evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int c, int max) {
            L1_S2_S1__S1__S2__S2_Test[] evbelix_ss = ss;
            III_Result[] evbelix_rs = rs;
            for (int evbelix_c = c; evbelix_c < max; evbelix_c++) {
                // actor2 takes no result, so rs is loaded but not indexed here.
                evbelix_ss[evbelix_c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    /**
     * Worker for actor3, using localAffinityMap[2] and actorId 2. Its sweep and swap logic is the
     * same as in the actor1 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S1__S1__S2__S2_Test t;

        public EvbelixThread_actor3(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S2__S2_Test t) {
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
            int sss = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync evbelix_sync = workerSync;
                int evbelix_checkpoint = 0;
                for (int c = 0; c < sss; c += evbelix_stride) {
                    evbelix_stride_actor3(c, c + evbelix_stride);
                    evbelix_checkpoint += 4;
                    // All four workers wait on the same growing targets, so their stride counts
                    // stay in step through the sweep.
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }

                if (evbelix_sync.stopping) {
                    // actorId 2 selects the third quarter of the samples for the final consume.
                    evbelix_ni_consume_final(counter, ss, rs, t, sss, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, sss, 2);

                if (evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int c, int max) {
            L1_S2_S1__S1__S2__S2_Test[] evbelix_ss = ss;
            III_Result[] evbelix_rs = rs;
            for (int evbelix_c = c; evbelix_c < max; evbelix_c++) {
                evbelix_ss[evbelix_c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    /**
     * Worker for actor4, using localAffinityMap[3] and actorId 3. Its sweep and swap logic is the
     * same as in the actor1 worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S1__S1__S2__S2_Test t;

        public EvbelixThread_actor4(L1_S2_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S2__S2_Test t) {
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
            int sss = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync evbelix_sync = workerSync;
                int evbelix_checkpoint = 0;
                for (int c = 0; c < sss; c += evbelix_stride) {
                    evbelix_stride_actor4(c, c + evbelix_stride);
                    evbelix_checkpoint += 4;
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }

                if (evbelix_sync.stopping) {
                    // actorId 3 takes the last slice, which ends exactly at sss because (3 + 1) *
                    // sss / 4 equals sss.
                    evbelix_ni_consume_final(counter, ss, rs, t, sss, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, sss, 3);

                if (evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate is called on the instance this sweep used, not on the one that may
                // have just been installed.
                evbelix_sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int c, int max) {
            L1_S2_S1__S1__S2__S2_Test[] evbelix_ss = ss;
            III_Result[] evbelix_rs = rs;
            for (int evbelix_c = c; evbelix_c < max; evbelix_c++) {
                evbelix_ss[evbelix_c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
