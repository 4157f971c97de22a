/*
 * Runs the four actor methods of S1__S1__S1_L2__S2_S1_Test concurrently, each on its own thread,
 * over arrays of instances, then passes each instance and its III_Result to arbiter and tallies
 * the outcomes in a Counter. sanityCheck first runs a single instance through four plain threads,
 * then hands a resource estimator to the config so the stride count can be adjusted. internalRun
 * allocates strideSize * strideCount instance/result pairs, starts four CounterThreads, sleeps
 * config.time milliseconds and raises control.stopping. Each worker walks the array stride by
 * stride, meeting the others at a shared WorkerSync checkpoint after every stride. After each full
 * pass, every worker consumes its own quarter of the slots, and one worker swaps in a fresh
 * WorkerSync.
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

public final class S1__S1__S1_L2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four workers: each reads it once at the start of every pass, and whichever
     * worker wins tryStartUpdate replaces it. The field is volatile so a replacement written by
     * one worker is visible to the others when they start their next pass.
     */
    volatile WorkerSync workerSync;

    /**
     * The config is handed to Runner; the config and control fields used throughout this class
     * come from there.
     */
    public S1__S1__S1_L2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on s; internalRun reads neither t nor r. purge drops all three
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1__S1_L2__S2_S1_Test t;
        S1__S1__S1_L2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_S1_Test t, S1__S1__S1_L2__S2_S1_Test s, III_Result r) {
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
     * Same shape as the actor1 check thread, calling actor2 once on s.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1__S1_L2__S2_S1_Test t;
        S1__S1__S1_L2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_S1_Test t, S1__S1__S1_L2__S2_S1_Test s, III_Result r) {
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
     * Same shape as the other check threads, but actor3 is the only actor method that is given the
     * III_Result r.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1__S1__S1_L2__S2_S1_Test t;
        S1__S1__S1_L2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_S1_Test t, S1__S1__S1_L2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the other check threads, calling actor4 once on s.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        S1__S1__S1_L2__S2_S1_Test t;
        S1__S1__S1_L2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_S1_Test t, S1__S1__S1_L2__S2_S1_Test s, III_Result r) {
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
     * All four threads share one instance and one result and are all started before any join, so
     * the actor calls may overlap. The joins run in actor order, and the first stored throwable is
     * rethrown at once, so threads after it are not joined or purged. arbiter runs only after
     * every join has returned, and the result is then recorded once with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L2__S2_S1_Test t = new S1__S1__S1_L2__S2_S1_Test();
        III_Result r = new III_Result();
        VoidThread jt_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread jt_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread jt_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread jt_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        jt_actor1.start();
        jt_actor2.start();
        jt_actor3.start();
        jt_actor4.start();

        jt_actor1.join();
        if (jt_actor1.throwable() != null) throw jt_actor1.throwable(); else jt_actor1.purge();
        jt_actor2.join();
        if (jt_actor2.throwable() != null) throw jt_actor2.throwable(); else jt_actor2.purge();
        jt_actor3.join();
        if (jt_actor3.throwable() != null) throw jt_actor3.throwable(); else jt_actor3.purge();
        jt_actor4.join();
        if (jt_actor4.throwable() != null) throw jt_actor4.throwable(); else jt_actor4.purge();

        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 on the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop. size must not exceed ss.length; rs
     * is held but the actor1 loop never reads it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1__S1_L2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Reading the allocation counter just before and after the loop keeps thread setup out
            // of the returned figure.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, int ssSize) {
            for (int i = 0; i < ssSize; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, calling actor2 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1__S1__S1_L2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, int ssSize) {
            for (int i = 0; i < ssSize; i++) {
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
     * Same as the other resource threads, except that each actor3 call receives rs[i], the result
     * slot at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1__S1__S1_L2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, int ssSize) {
            for (int i = 0; i < ssSize; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the other resource threads, calling actor4 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1__S1__S1_L2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, int ssSize) {
            for (int i = 0; i < ssSize; i++) {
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
     * Estimator used by the resource check. Each runWith call runs a full four-actor round on
     * count fresh pairs and records every outcome into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] results) {
            long t0 = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2__S2_S1_Test[] ss = new S1__S1__S1_L2__S2_S1_Test[count];
            III_Result[] rs = new III_Result[count];
            for (int c = 0; c < count; c++) {
                S1__S1__S1_L2__S2_S1_Test s = new S1__S1__S1_L2__S2_S1_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread jt_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread jt_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread jt_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread jt_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

            jt_actor1.start();
            jt_actor2.start();
            jt_actor3.start();
            jt_actor4.start();

            // If the join is interrupted, this thread's byte figure is not added and the thread is
            // not purged; the remaining joins still run.
            try {
                jt_actor1.join();
                results[0] += jt_actor1.result();
                jt_actor1.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            try {
                jt_actor2.join();
                results[0] += jt_actor2.result();
                jt_actor2.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            try {
                jt_actor3.join();
                results[0] += jt_actor3.result();
                jt_actor3.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            try {
                jt_actor4.join();
                results[0] += jt_actor4.result();
                jt_actor4.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            // arbiter runs only after all four joins, so every actor call on ss[c] has finished.
            // All arbiter calls complete before any result is recorded.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }

            long t1 = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            results[0] += allocEnd - allocStart;
            results[1] += t1 - t0;
        }
    }

    /**
     * Passes the estimator to config.adjustStrideCount; outcomes from every round the estimator
     * runs are recorded into counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // The array covers every stride of a pass. For example, strideSize 256 and strideCount 4
        // give 1024 pairs, walked as four strides of 256 each.
        int myStrideSize = config.strideSize * config.strideCount;
        S1__S1__S1_L2__S2_S1_Test[] ss = new S1__S1__S1_L2__S2_S1_Test[myStrideSize];
        III_Result[] rs = new III_Result[myStrideSize];
        for (int i = 0; i < myStrideSize; i++) {
            S1__S1__S1_L2__S2_S1_Test s = new S1__S1__S1_L2__S2_S1_Test();
            III_Result r = new III_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // The count of 4 matches the four worker threads. This first instance is given false,
        // while the replacements built by the workers are given control.stopping.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so a WorkerSync built by a worker before the sleep
        // ends is given false.
        control.stopping = false;
        // A failed tryBind is ignored; the workers still call bind with their own localAffinityMap
        // entries.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception ie) {
                // do nothing
            }
        }
        // The four threads are returned still running, and their counters become available only
        // once they return. Joining them is left to the caller.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> thread : threads) {
            thread.start();
        }

        // When config.time is 0 or less, stopping is raised at once. The first pass still runs on
        // the WorkerSync built with false, so each worker completes at least two passes before
        // returning.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
        control.stopping = true;

        return threads;
    }

    /**
     * Arbitrates and records the final pass with no reset. strideSize here is the whole array
     * length. Integer division splits the slots into four contiguous ranges that cover every index
     * even when the length is not a multiple of 4. For a length of 10, actors 0 to 3 get [0,2),
     * [2,5), [5,7) and [7,10). The r parameter is not read.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> result, S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S1_Test r, int strideSize, int actorId) {
        int from = actorId * strideSize / 4;
        int to = (actorId + 1) * strideSize / 4;
        for (int c = from; c < to; c++) {
            III_Result rr = rs[c];
            ss[c].arbiter(rr);
            result.record(rr, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, so no two workers touch the same slot. For
     * each slot it runs arbiter, records the result, and then zeroes x1, x2, r1, r2 and r3 so the
     * next pass starts from zero. record is called before r1 to r3 are cleared, which keeps the
     * recorded values intact.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> result, S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S1_Test r, int strideSize, int actorId) {
        int from = actorId * strideSize / 4;
        int to = (actorId + 1) * strideSize / 4;
        for (int c = from; c < to; c++) {
            III_Result rr = rs[c];
            S1__S1__S1_L2__S2_S1_Test s = ss[c];
            s.arbiter(rr);
            s.x1 = 0;
            s.x2 = 0;
            result.record(rr, 1);
            rr.r1 = 0;
            rr.r2 = 0;
            rr.r3 = 0;
        }

    }

    /**
     * Declared as an inner class rather than static, so it can read config, control and the shared
     * workerSync of the enclosing runner. The s passed in is null; only ss and rs are used.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S2_S1_Test s;

        public EvbelixThread_actor1(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs every stride and waits at a checkpoint after each one. syncEpoch grows by
         * 4, the same number passed to WorkerSync as the worker count, so with strideCount 3 the
         * checkpoints are 4, 8 and 12. After the pass, the worker consumes its quarter and either
         * returns or starts another pass.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int myStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> result = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 binds to localAffinityMap[0]; the other workers use indices 1 to 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                int syncEpoch = 0;
                // Read into a local once per pass, so every checkpoint, the stopping test and
                // postUpdate in that pass use the same instance, even if another worker has
                // already replaced the field.
                WorkerSync sync = workerSync;
                for (int base = 0; base < myStrideSize; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    syncEpoch += 4;
                    sync.awaitCheckpoint(syncEpoch);
                }
                // Tested only after the last stride's checkpoint, so a pass is never cut short
                // partway.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, s, myStrideSize, 0);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, s, myStrideSize, 0);
                // Only the worker that wins tryStartUpdate builds the replacement, from the
                // current control.stopping. Every worker, including the winner after its
                // replacement, then calls postUpdate on the old instance.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each index in [from, to), one stride of the shared array. The other
         * workers run their actors on the same indices in the same stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1_L2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor1();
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
     * Identical to EvbelixThread_actor1 except that it runs actor2, binds to localAffinityMap[1]
     * and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S2_S1_Test s;

        public EvbelixThread_actor2(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same pass, checkpoint and consume cycle as actor1. Because all four workers
         * wait at the same epochs, a stride ends only when all of them have finished it.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int myStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> result = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                int syncEpoch = 0;
                WorkerSync sync = workerSync;
                for (int base = 0; base < myStrideSize; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    syncEpoch += 4;
                    sync.awaitCheckpoint(syncEpoch);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, s, myStrideSize, 1);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, s, myStrideSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_L2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor2();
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
     * Identical to EvbelixThread_actor1 except that it runs actor3 with the matching result slot,
     * binds to localAffinityMap[2] and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S2_S1_Test s;

        public EvbelixThread_actor3(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same cycle as the other workers. This worker's actor calls are the ones that receive
         * result slots, and consume_reinit clears those slots between passes.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int myStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> result = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                int syncEpoch = 0;
                WorkerSync sync = workerSync;
                for (int base = 0; base < myStrideSize; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    syncEpoch += 4;
                    sync.awaitCheckpoint(syncEpoch);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, s, myStrideSize, 2);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, s, myStrideSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_L2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1__S1_L2__S2_S1_Test s = ss[i];
                III_Result r = rs[i];
                int trap = r.evbelix_trap;
                // rs[i] is the slot that arbiter later receives for ss[i], so both writers of a
                // result use the same index.
                s.actor3(r);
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
     * Identical to EvbelixThread_actor1 except that it runs actor4, binds to localAffinityMap[3]
     * and consumes the last quarter, which ends at the array length.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1__S1_L2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_L2__S2_S1_Test s;

        public EvbelixThread_actor4(S1__S1__S1_L2__S2_S1_Test[] ss, III_Result[] rs, S1__S1__S1_L2__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same cycle as the other workers. As actor id 3, its final range ends exactly at
         * myStrideSize, so the last slots are always consumed.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int myStrideSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> result = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                int syncEpoch = 0;
                WorkerSync sync = workerSync;
                for (int base = 0; base < myStrideSize; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    syncEpoch += 4;
                    sync.awaitCheckpoint(syncEpoch);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, s, myStrideSize, 3);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, s, myStrideSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_L2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor4();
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
