/*
 * Runs a four-actor concurrency test over arrays of L1_S2_S2__S1__S1__S2_Test instances and
 * tallies the III_Result each instance ends with. sanityCheck first runs every actor once on its
 * own thread. It then hands a TestResourceEstimator to config, which measures allocation and time
 * on batches of instances. internalRun allocates strideSize * strideCount instances and starts
 * four CounterThreads that walk the same arrays stride by stride, meeting at a shared WorkerSync
 * after every stride. Between passes each thread judges, records and resets its own quarter of the
 * arrays, and control.stopping, set after config.time milliseconds, makes a later pass the last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/**
 * The fields config and control used throughout are not declared here and come from Runner, which
 * is typed with III_Result as the outcome being counted.
 */
public final class L1_S2_S2__S1__S1__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Worker threads re-read this at the start of each pass, and one of them replaces it between
     * passes, so the field is volatile to make the new instance visible to the other three.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance s, passing the shared result r; actor1 is the only
     * actor method that is handed the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S2__S1__S1__S2_Test t;
        L1_S2_S2__S1__S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Clears the references after the thread has been joined, so the thread object no longer
         * holds the test instance or result.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Calls actor2 once on the shared instance s; the result r is stored but not passed to actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S2__S1__S1__S2_Test t;
        L1_S2_S2__S1__S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Calls actor3 once on the shared instance s; like actor2 it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S2__S1__S1__S2_Test t;
        L1_S2_S2__S1__S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Calls actor4 once on the shared instance s; like actor2 it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_S2__S1__S1__S2_Test t;
        L1_S2_S2__S1__S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs one instance through all four actors on four concurrent threads, then judges it with
     * arbiter and records one outcome, catching an actor that throws before the timed run starts.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2_S2__S1__S1__S2_Test t = new L1_S2_S2__S1__S1__S2_Test();
        III_Result r = new III_Result();
        VoidThread ct1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread ct2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread ct3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread ct4 = new EvbelixThread_APICheck_actor4(null, t, r);
        ct1.start();
        ct2.start();
        ct3.start();
        ct4.start();
        // Threads are joined in start order, and the first throwable found in that order is
        // rethrown; any thread after it is then left unjoined and unpurged.
        ct1.join();
        if (ct1.throwable() != null) throw ct1.throwable();
        ct1.purge();
        ct2.join();
        if (ct2.throwable() != null) throw ct2.throwable();
        ct2.purge();
        ct3.join();
        if (ct3.throwable() != null) throw ct3.throwable();
        ct3.purge();
        ct4.join();
        if (ct4.throwable() != null) throw ct4.throwable();
        ct4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effect on t before r is
        // recorded once with count 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the bytes AllocProfileSupport reports as
     * allocated while the loop ran.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference between two readings taken around the loop, so only
            // allocation inside the actor calls and loop is counted.
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S2__S1__S1__S2_Test s = ss[c];
            III_Result r = rs[c];
            s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measured loop as the actor1 variant, but calling actor2, which takes no result object.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S2__S1__S1__S2_Test s = ss[c];
            s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measured loop as the actor1 variant, but calling actor3 with no result object.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S2__S1__S1__S2_Test s = ss[c];
            s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measured loop as the actor1 variant, but calling actor4 with no result object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S2__S1__S1__S2_Test s = ss[c];
            s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Runs one full batch of size instances through all four actors so their allocation and run
     * time can be measured. Every outcome it produces is also recorded into the counter it was
     * built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] objectBytes) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // Instances and results are built before the threads start, so their allocation shows
            // in the outer byte total but not in any thread's own reading.
            L1_S2_S2__S1__S1__S2_Test[] ss = new L1_S2_S2__S1__S1__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2_S2__S1__S1__S2_Test s = new L1_S2_S2__S1__S1__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread ct1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread ct2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread ct3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread ct4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            ct1.start();
            ct2.start();
            ct3.start();
            ct4.start();
            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // but the remaining threads are still joined.
            try {
                ct1.join();
                objectBytes[0] += ct1.result();
                ct1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                ct2.join();
                objectBytes[0] += ct2.result();
                ct2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                ct3.join();
                objectBytes[0] += ct3.result();
                ct3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                ct4.join();
                objectBytes[0] += ct4.result();
                ct4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Judging waits until every join above has returned, so each arbiter call sees all
            // four actors' effects on its instance.
            for (int c = 0; c < size; c++) {
                L1_S2_S2__S1__S1__S2_Test s = ss[c];
                III_Result r = rs[c];
                s.arbiter(r);
            }
            // Each of the size results is recorded with count 1; with size 0 both loops are
            // skipped and only the time and byte totals change.
            for (int c = 0; c < size; c++) {
                III_Result r = rs[c];
                this.counter.record(r, 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // Index 0 therefore receives the four per-thread sums plus the whole window's total;
            // index 1 receives the elapsed nanoseconds of the whole batch.
            objectBytes[0] += (endBytes - startBytes);
            objectBytes[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The resource check is handed to config.adjustStrideCount inside an estimator that
        // records into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Every thread walks the whole array, so, for example, strideSize 4 and strideCount 3 give
        // 12 instances, shared by all four actors.
        int size = config.strideSize * config.strideCount;
        L1_S2_S2__S1__S1__S2_Test[] ss = new L1_S2_S2__S1__S1__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2_S2__S1__S1__S2_Test();
            rs[c] = new III_Result();
        }

        // The first WorkerSync is built with stopping false and a party count of 4, one for each
        // actor thread.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // stopping is cleared before any thread starts, so a value left over from an earlier run
        // cannot reach the first replacement WorkerSync.
        control.stopping = false;

        // A failure to bind is ignored and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                //ignore
            }
        }

        ArrayList<CounterThread<III_Result>> result = new ArrayList<>(4);
        // The test argument is null, so each thread's ta field is null and is passed as such to
        // the consume methods.
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : result) {
            t.start();
        }

        // When time is 0 or less, stopping is set straight after the start. The first WorkerSync
        // was built with stopping false, so the first pass never breaks out, and every run
        // completes at least two passes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Whichever worker next creates a WorkerSync copies this flag into it, and the pass run
        // under that WorkerSync is the last one.
        control.stopping = true;

        // The threads are returned still running; they finish after reaching a pass whose
        // WorkerSync has stopping set.
        return result;
    }

    /**
     * Same slicing as evbelix_consume_reinit but with no reset, because no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S2__S1__S1__S2_Test t, int size, int index) {
        // Index selects a quarter with integer division; for size 10 the quarters are [0,2),
        // [2,5), [5,7) and [7,10), which together cover every entry once.
        int c0 = (size * index) / 4;
        int c1 = (size * (index + 1)) / 4;


            for (int c = c0; c < c1; c++) {
                III_Result r = rs[c];
                L1_S2_S2__S1__S1__S2_Test s = ss[c];
                s.arbiter(r);
                counter.record(r, 1);
            }
    }

    /**
     * Judges and records this thread's quarter, then zeroes the instance fields and result fields
     * so the next pass starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S2__S1__S1__S2_Test t, int size, int index) {
        int c0 = (size * index) / 4;
        int c1 = (size * (index + 1)) / 4;


            for (int c = c0; c < c1; c++) {
                III_Result r = rs[c];
                L1_S2_S2__S1__S1__S2_Test s = ss[c];
                s.arbiter(r);
                // x1 and x2 are zeroed after arbiter has read the finished state, ready for the
                // actors' next pass over this instance.
                s.x1 = 0;
                s.x2 = 0;
                counter.record(r, 1);
                // Results are zeroed only after record, since resetting first would count zeros
                // instead of the observed values.
                r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
            }
    }

    /**
     * Inner, not static, class so the thread can read config, control and the shared workerSync of
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S2__S1__S1__S2_Test ta;

        public EvbelixThread_actor1(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.ta = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes. Each pass runs actor1 across every stride, then either exits or
         * consumes quarter 0 and helps install the next WorkerSync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            WorkerSync sync;
            int checkpoint = 0;
            int c0, c1;

            Counter<III_Result> result = new Counter<>();

            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to actor1; the other actors use slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Re-read at the start of every pass, so a WorkerSync published by any thread at
                // the end of the previous pass is picked up here.
                sync = workerSync;
                checkpoint = 0;

            // c1 lands exactly on totalSize because totalSize is a multiple of strideSize; with
            // strideSize 3 and strideCount 2 the strides are [0,3) and [3,6), awaited at
            // checkpoints 4 and 8.
            for (c0 = 0; c0 < totalSize; c0 = c1) {
                c1 = c0 + strideSize;
                evbelix_stride_actor1(c0, c1);
                // The checkpoint grows by 4 per stride, the same count given to WorkerSync, and is
                // reset to 0 for each new WorkerSync.
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

                // The flag tested is the one copied into this pass's WorkerSync when it was
                // created, not the live control.stopping.
                if (sync.stopping) break;
                // Consuming relies on the pass's final awaitCheckpoint having held this thread
                // until the other actors finished the last stride.
                evbelix_consume_reinit(result, ss, rs, ta, totalSize, 0);
                // Only the thread for which tryStartUpdate returns true builds the replacement,
                // copying control.stopping as it reads at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every thread calls postUpdate on the old WorkerSync, whether or not it built the
                // replacement.
                sync.postUpdate();
            }

            // Reached only when the pass that just finished had stopping set. Its results are
            // consumed here instead of by evbelix_consume_reinit.
            evbelix_ni_consume_final(result, ss, rs, ta, totalSize, 0);

            return result;
        }

        /**
         * Runs actor1 on entries c0 up to c1, passing each entry's own result object.
         */
        private void evbelix_stride_actor1(int c0, int c1) {
            L1_S2_S2__S1__S1__S2_Test t;
            L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            III_Result r;
            int trap;

            for (int c = c0; c < c1; c++) {
                t = ss[c];
                r = rs[c];
                trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Clears this thread's references to the shared arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            ta = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S2__S1__S1__S2_Test ta;

        public EvbelixThread_actor2(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.ta = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as actor1, but the thread runs actor2, binds to affinity slot 1 and
         * consumes quarter 1.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            WorkerSync sync;
            int checkpoint = 0;
            int c0, c1;

            Counter<III_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;

            for (c0 = 0; c0 < totalSize; c0 = c1) {
                c1 = c0 + strideSize;
                evbelix_stride_actor2(c0, c1);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

                if (sync.stopping) break;
                // Judges, records and resets quarter 1, the entries from size/4 up to size/2 after
                // integer division.
                evbelix_consume_reinit(result, ss, rs, ta, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Reached only when the finished pass had stopping set; quarter 1 is judged and
            // recorded without a reset.
            evbelix_ni_consume_final(result, ss, rs, ta, totalSize, 1);

            return result;
        }

        private void evbelix_stride_actor2(int c0, int c1) {
            L1_S2_S2__S1__S1__S2_Test t;
            L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            // actor2 receives no result object, so rs is not read in this loop.
            for (int c = c0; c < c1; c++) {
                t = ss[c];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            ta = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S2__S1__S1__S2_Test ta;

        public EvbelixThread_actor3(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.ta = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as actor1, but the thread runs actor3, binds to affinity slot 2 and
         * consumes quarter 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            WorkerSync sync;
            int checkpoint = 0;
            int c0, c1;

            Counter<III_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;

            for (c0 = 0; c0 < totalSize; c0 = c1) {
                c1 = c0 + strideSize;
                evbelix_stride_actor3(c0, c1);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

                if (sync.stopping) break;
                evbelix_consume_reinit(result, ss, rs, ta, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Reached only after a pass with stopping set; quarter 2 is judged and recorded
            // without a reset.
            evbelix_ni_consume_final(result, ss, rs, ta, totalSize, 2);

            return result;
        }

        private void evbelix_stride_actor3(int c0, int c1) {
            L1_S2_S2__S1__S1__S2_Test t;
            L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            // actor3 receives no result object, so rs is not read in this loop.
            for (int c = c0; c < c1; c++) {
                t = ss[c];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            ta = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2_S2__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S2__S1__S1__S2_Test ta;

        public EvbelixThread_actor4(L1_S2_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.ta = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as actor1, but the thread runs actor4, binds to affinity slot 3 and
         * consumes quarter 3, which ends at totalSize.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            WorkerSync sync;
            int checkpoint = 0;
            int c0, c1;

            Counter<III_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                sync = workerSync;
                checkpoint = 0;

            for (c0 = 0; c0 < totalSize; c0 = c1) {
                c1 = c0 + strideSize;
                evbelix_stride_actor4(c0, c1);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

                if (sync.stopping) break;
                evbelix_consume_reinit(result, ss, rs, ta, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Reached only after a pass with stopping set; the last quarter is judged and recorded
            // without a reset.
            evbelix_ni_consume_final(result, ss, rs, ta, totalSize, 3);

            return result;
        }

        private void evbelix_stride_actor4(int c0, int c1) {
            L1_S2_S2__S1__S1__S2_Test t;
            L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            // actor4 receives no result object, so rs is not read in this loop.
            for (int c = c0; c < c1; c++) {
                t = ss[c];
                t.actor4();
            }
        }

        /**
         * Clears this thread's references to the shared arrays and to ta.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            ta = null;
        }
    }

}
