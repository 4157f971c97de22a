/*
 * Runs a four-thread concurrency test over a test class defined elsewhere, whose four actor
 * methods share the state of each instance, and tallies the III_Result outcomes after an arbiter
 * step. Before the timed run, sanityCheck calls each actor once on real threads and then drives a
 * resource estimator that measures allocation and elapsed time for a batch. internalRun allocates
 * strideSize*strideCount instance/result pairs, starts one CounterThread per actor, sleeps for the
 * configured time and raises the stop flag. Each worker walks the whole array stride by stride and
 * meets the others at WorkerSync checkpoints. After each pass it judges, records and resets its
 * own quarter, and the threads then agree on a fresh WorkerSync until one reports stopping.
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
 * Runner over III_Result outcomes; one instance holds the config, the control flag and the current
 * WorkerSync that all four worker threads read.
 */
public final class L1_S2__S1__S1__S1_S2_Test_jcstress extends Runner<III_Result> {



    /**
     * Each worker reads this field at the start of every pass, and the worker that wins
     * tryStartUpdate writes a replacement; being volatile makes that write visible to the other
     * workers' next read.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S1_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * If the API check throws, the resource check is never reached.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on its own thread against the shared instance s and result r; field t is
     * only stored and cleared.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S1_S2_Test t;
        L1_S2__S1__S1__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S1_S2_Test t, L1_S2__S1__S1__S1_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor handed the result object; actors 2 to 4 take no argument.
            s.actor1(r);
        }

        /**
         * Clearing the references lets a finished thread object stop holding the instance and
         * result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S1_S2_Test t;
        L1_S2__S1__S1__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S1_S2_Test t, L1_S2__S1__S1__S1_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Same shape as the actor1 check thread, but this actor writes no result.
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S1_S2_Test t;
        L1_S2__S1__S1__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S1_S2_Test t, L1_S2__S1__S1__S1_S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S1_S2_Test t;
        L1_S2__S1__S1__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S1_S2_Test t, L1_S2__S1__S1__S1_S2_Test s, III_Result r) {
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
     * All four threads start before any is joined, so the actors can overlap on one instance s and
     * one result r. Joins go in order 1 to 4, and the first non-null throwable found is rethrown.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2__S1__S1__S1_S2_Test s = new L1_S2__S1__S1__S1_S2_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); }
        t4.purge();
        // Runs only after all four joins have returned, so every actor has finished before the
        // arbiter reads the instance; the single outcome is then recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every pair in a batch and returns the bytes allocated meanwhile, as
     * AllocProfileSupport reports them.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The readings before and after bracket only the actor loop, so building the arrays is
            // not part of this thread's figure.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, calling actor2 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same measurement as the actor1 resource thread, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same measurement as the actor1 resource thread, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int size) {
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
     * Measures one batch of the given size from end to end: res[0] gains bytes allocated and
     * res[1] gains elapsed nanoseconds. Both slots are added to, never overwritten, so a caller
     * can sum several calls into one array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Start readings are taken before any allocation, so the overall figures include
            // building the arrays and every instance/result pair.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S1__S1_S2_Test[] ss = new L1_S2__S1__S1__S1_S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1__S1_S2_Test s = new L1_S2__S1__S1__S1_S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before the first join, so actors on the same index can
            // overlap as in the real run.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's result and purge, and the method carries on
            // with the remaining threads.
            try {
                t1.join();
                // res[0] receives each thread's own allocation delta here, and the overall delta
                // is added again at the end.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {}
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {}
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {}
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {}
            // Arbitration waits until all joins are done, and recording happens in a separate loop
            // after every index has been judged.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            // Stop readings are taken after recording, so the elapsed time covers allocation,
            // actors, arbitration and counting.
            long stopTime = System.nanoTime();
            long stopMem = AllocProfileSupport.getAllocatedBytes();
            res[0] += (stopMem - startMem);
            res[1] += (stopTime - startTime);
        }
    }

    /**
     * Every outcome produced while the config drives the estimator goes into the same counter the
     * API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator re = new TestResourceEstimator(counter);
        config.adjustStrideCount(re);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 64 and strideCount 4 give 256 pairs; the workers recompute the
        // same product, so it must match the array length.
        int size = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S1_S2_Test[] ss = new L1_S2__S1__S1__S1_S2_Test[size];
        III_Result[] rs = new III_Result[size];
        // Index c pairs ss[c] with rs[c] for every actor, so the four threads meet on the same
        // instance at each index.
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2__S1__S1__S1_S2_Test();
            rs[c] = new III_Result();
        }
        // Start the runner threads.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so any sync built during this run carries false until
        // it is set again below.
        control.stopping = false;
        // A bind failure is ignored and the run continues on unbound threads.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Do not bother blowing up
            }
        }
        ArrayList<CounterThread<III_Result>> as = new ArrayList<CounterThread<III_Result>>(4);
        // Every worker gets the same two arrays; offsets 0 to 3 inside the workers decide which
        // quarter each one judges.
        as.add(new EvbelixThread_actor1(ss, rs, null));
        as.add(new EvbelixThread_actor2(ss, rs, null));
        as.add(new EvbelixThread_actor3(ss, rs, null));
        as.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread a : as) {
            a.start();
        }
        // config.time is in milliseconds; zero or a negative value skips the sleep, so the stop
        // flag is raised right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // Should not be awaken
            }
        }
        // Workers test workerSync.stopping, not this flag, so the value reaches them only through
        // a WorkerSync built after this write.
        control.stopping = true;
        // The threads are returned still running; each one's counter comes from its own
        // internalRun.
        return as;
    }

    /**
     * Same quarter split as evbelix_consume_reinit, but nothing is reset because no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> cnt, L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S1_S2_Test ss_pad, int size, int offset) {
        // For size 10, offsets 0 to 3 give the index ranges [0,2), [2,5), [5,7) and [7,10). Each
        // quarter starts where the previous one ends, so all ten indices are covered once even
        // when size is not a multiple of 4.
        int from = size*offset / 4;
        int to = size*(offset+1) / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            L1_S2__S1__S1__S1_S2_Test s = ss[c];
            // The arbiter runs before recording, so what is recorded includes the arbiter's work
            // on r.
            s.arbiter(r);
            cnt.record(r, 1L);
        }
    }

    /**
     * Each worker calls this for its own quarter after a full pass, so the four calls touch
     * disjoint index ranges.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> cnt, L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S1_S2_Test ss_pad, int size, int offset) {
        int from = size*offset / 4;
        int to = size*(offset+1) / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            L1_S2__S1__S1__S1_S2_Test s = ss[c];
            s.arbiter(r);
            // Resets the shared fields to 0 so the next pass on this instance does not start from
            // the last pass's values.
            s.x1 = 0;
            s.x2 = 0;
            cnt.record(r, 1L);
            // The result fields are zeroed only after record, so the next pass writes into a
            // zeroed result.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Non-static inner class, so it reads the outer runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

    private Counter<III_Result> evbelix_iteration_actor1() {
        // Must equal the array length built in internalRun, or the stride loop would run past the
        // arrays or leave indices untouched.
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<III_Result> cnt = new Counter<III_Result>();
        if (config.localAffinity) {
            // Uses map slot 0; the actor2 to actor4 workers use slots 1 to 3.
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // The local copy keeps a whole pass on one sync object even if another worker replaces
            // the field during it.
            WorkerSync workerSync = L1_S2__S1__S1__S1_S2_Test_jcstress.this.workerSync;
            // Counting restarts at 0 because each pass uses the sync object just read.
            int lastSync = 0;
            // Stay in the hot loop as much as possible.
            // Break out of the test loop occasionally to catch up on synchronization.
            for (int a = 0; a < totalSize; a += strideSize) {
                // Covers [a, a+strideSize); since totalSize is strideSize times strideCount, the
                // last stride ends exactly at totalSize.
                evbelix_stride_actor1(a, a + strideSize);
                // Checkpoint after each stride.
                // The coordination involves incrementing our stage, and spinning until
                // the other worker thread catches up.
                // These serve as an embedded memory barrier as well,
                // which is enough to make sure each thread has finished its row.
                lastSync += 4;
                // The target grows by 4 per stride, the party count given to WorkerSync; with
                // strideSize 64 and strideCount 4 the targets are 4, 8, 12 and 16.
                workerSync.awaitCheckpoint(lastSync);
            }
            // The stop test comes only after a full pass, so the last pass's results are judged
            // after the loop.
            if (workerSync.stopping) {
                break;
            } else {
                // Offset 0 means this worker judges and resets the first quarter.
                evbelix_consume_reinit(cnt, ss, rs, test, totalSize, 0);
            }
            // Coordinate with others who are ready to finalize.
            // Sometime during this stage, somebody will prepare a new worker sync,
            // so we need to listen for that.
            if (workerSync.tryStartUpdate()) {
                // The next sync takes control.stopping as its first argument, which carries the
                // stop raised by internalRun into the workers' next pass.
                L1_S2__S1__S1__S1_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S1_S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1__S1_S2_Test_jcstress.this.config.spinLoopStyle);
            }
            // Every worker, the winner included, calls postUpdate on the old sync before it loops
            // back to read the field again.
            workerSync.postUpdate();
        }
        // The final quarter is judged and recorded without a reset, since no further pass reuses
        // it.
        evbelix_ni_consume_final(cnt, ss, rs, test, totalSize, 0);
        return cnt;
    }

        private void evbelix_stride_actor1(int a, int min) {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = a; c < min; c++) {
                L1_S2__S1__S1__S1_S2_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                // Each call works on pair c, the same index the other three workers reach in their
                // own strides.
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same pass structure as the actor1 worker, running actor2 and owning quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

    private Counter<III_Result> evbelix_iteration_actor2() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<III_Result> cnt = new Counter<III_Result>();
        if (config.localAffinity) {
            // Slot 1 of the affinity map belongs to this worker.
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            WorkerSync workerSync = L1_S2__S1__S1__S1_S2_Test_jcstress.this.workerSync;
            int lastSync = 0;
            // Stay in the hot loop as much as possible.
            // Break out of the test loop occasionally to catch up on synchronization.
            for (int a = 0; a < totalSize; a += strideSize) {
                evbelix_stride_actor2(a, a + strideSize);
                // Checkpoint after each stride.
                // The coordination involves incrementing our stage, and spinning until
                // the other worker thread catches up.
                // These serve as an embedded memory barrier as well,
                // which is enough to make sure each thread has finished its row.
                lastSync += 4;
                // Same target sequence as the other workers, so all four meet at each stride
                // boundary.
                workerSync.awaitCheckpoint(lastSync);
            }
            if (workerSync.stopping) {
                break;
            } else {
                // Offset 1 selects the second quarter, for example [2,5) when totalSize is 10.
                evbelix_consume_reinit(cnt, ss, rs, test, totalSize, 1);
            }
            // Coordinate with others who are ready to finalize.
            // Sometime during this stage, somebody will prepare a new worker sync,
            // so we need to listen for that.
            if (workerSync.tryStartUpdate()) {
                L1_S2__S1__S1__S1_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S1_S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1__S1_S2_Test_jcstress.this.config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
        // Final judgement of quarter 1, with no reset.
        evbelix_ni_consume_final(cnt, ss, rs, test, totalSize, 1);
        return cnt;
    }

        private void evbelix_stride_actor2(int a, int min) {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = a; c < min; c++) {
                L1_S2__S1__S1__S1_S2_Test s = ss[c];
                // actor2 takes no result argument, so rs is not read in this stride.
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same pass structure as the actor1 worker, running actor3 and owning quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

    private Counter<III_Result> evbelix_iteration_actor3() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<III_Result> cnt = new Counter<III_Result>();
        if (config.localAffinity) {
            // Slot 2 of the affinity map belongs to this worker.
            AffinitySupport.bind(config.localAffinityMap[2]);
        }
        while (true) {
            WorkerSync workerSync = L1_S2__S1__S1__S1_S2_Test_jcstress.this.workerSync;
            int lastSync = 0;
            // Stay in the hot loop as much as possible.
            // Break out of the test loop occasionally to catch up on synchronization.
            for (int a = 0; a < totalSize; a += strideSize) {
                evbelix_stride_actor3(a, a + strideSize);
                // Checkpoint after each stride.
                // The coordination involves incrementing our stage, and spinning until
                // the other worker thread catches up.
                // These serve as an embedded memory barrier as well,
                // which is enough to make sure each thread has finished its row.
                lastSync += 4;
                workerSync.awaitCheckpoint(lastSync);
            }
            if (workerSync.stopping) {
                break;
            } else {
                // Offset 2 selects the third quarter, for example [5,7) when totalSize is 10.
                evbelix_consume_reinit(cnt, ss, rs, test, totalSize, 2);
            }
            // Coordinate with others who are ready to finalize.
            // Sometime during this stage, somebody will prepare a new worker sync,
            // so we need to listen for that.
            if (workerSync.tryStartUpdate()) {
                L1_S2__S1__S1__S1_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S1_S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1__S1_S2_Test_jcstress.this.config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
        // Final judgement of quarter 2, with no reset.
        evbelix_ni_consume_final(cnt, ss, rs, test, totalSize, 2);
        return cnt;
    }

        private void evbelix_stride_actor3(int a, int min) {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = a; c < min; c++) {
                L1_S2__S1__S1__S1_S2_Test s = ss[c];
                // actor3 also takes no result argument.
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same pass structure as the actor1 worker, running actor4 and owning the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

    private Counter<III_Result> evbelix_iteration_actor4() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<III_Result> cnt = new Counter<III_Result>();
        if (config.localAffinity) {
            // Slot 3 of the affinity map belongs to this worker.
            AffinitySupport.bind(config.localAffinityMap[3]);
        }
        while (true) {
            WorkerSync workerSync = L1_S2__S1__S1__S1_S2_Test_jcstress.this.workerSync;
            int lastSync = 0;
            // Stay in the hot loop as much as possible.
            // Break out of the test loop occasionally to catch up on synchronization.
            for (int a = 0; a < totalSize; a += strideSize) {
                evbelix_stride_actor4(a, a + strideSize);
                // Checkpoint after each stride.
                // The coordination involves incrementing our stage, and spinning until
                // the other worker thread catches up.
                // These serve as an embedded memory barrier as well,
                // which is enough to make sure each thread has finished its row.
                lastSync += 4;
                workerSync.awaitCheckpoint(lastSync);
            }
            if (workerSync.stopping) {
                break;
            } else {
                // Offset 3 ends at size*4/4, so this quarter always reaches the last index, for
                // example [7,10) when totalSize is 10.
                evbelix_consume_reinit(cnt, ss, rs, test, totalSize, 3);
            }
            // Coordinate with others who are ready to finalize.
            // Sometime during this stage, somebody will prepare a new worker sync,
            // so we need to listen for that.
            if (workerSync.tryStartUpdate()) {
                L1_S2__S1__S1__S1_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S1_S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1__S1_S2_Test_jcstress.this.config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
        // Final judgement of the last quarter, with no reset.
        evbelix_ni_consume_final(cnt, ss, rs, test, totalSize, 3);
        return cnt;
    }

        private void evbelix_stride_actor4(int a, int min) {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = a; c < min; c++) {
                L1_S2__S1__S1__S1_S2_Test s = ss[c];
                // actor4 takes no result argument; the outcome comes from the arbiter in the
                // consume step.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
