/*
 * Drives a four-actor concurrency stress run over instances of L1_S2__S1__S2__S2_S1_Test and
 * tallies each III_Result that its arbiter produces in a Counter. sanityCheck first runs every
 * actor once on a single instance, then passes an estimator to config.adjustStrideCount that times
 * a run of a given size and measures its allocation. internalRun then allocates stride instances
 * and results, starts four workers that share one WorkerSync, sleeps for config.time milliseconds
 * and raises control.stopping. Each worker runs its actor over every instance in chunks, meeting
 * the others at checkpoints, then arbitrates, records and resets its own quarter of the arrays
 * before the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

public final class L1_S2__S1__S2__S2_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {
    /**
     * Volatile because any worker may replace it between passes, and the others must see the new
     * object when they read it at the start of their next pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    
    
    public L1_S2__S1__S2__S2_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance actor check before the resource check, so an exception thrown by an
     * actor or the arbiter surfaces before stride sizing starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<III_Result> cnt) throws Throwable {
        this.evbelix_sanityCheck_API(cnt);
        this.evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once for the API check, handing it the shared result; the three classes below
     * differ only in calling actor2, actor3 or actor4, which take no result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread{
    
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        III_Result r;
    
        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, III_Result r) {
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
         * Drops the held references so the test instance and result can be collected once the
         * thread has been joined.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread{
    
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        III_Result r;
    
        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, III_Result r) {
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
    
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread{
    
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        III_Result r;
    
        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, III_Result r) {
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
    
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread{
    
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        III_Result r;
    
        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, III_Result r) {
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
     * Puts all four actors on one instance and one result, so they race once, with no stride
     * arrays and no checkpoints; the arbiter then fills in the outcome and it is counted once in
     * cnt.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> cnt) throws Throwable {
    
        L1_S2__S1__S2__S2_S1_Test s = new L1_S2__S1__S2__S2_S1_Test();
        III_Result r = new III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
    
        // Every thread is started before any is joined, so the actors can overlap rather than run
        // one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
    
        // Joins in actor order and rethrows the first throwable found in that order; threads after
        // a failing one are then neither joined nor purged here.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
    
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
    
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
    
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
    
        // The arbiter runs only after all four joins, so it sees every write the actors made.
        s.arbiter(r);
    
        
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every instance of a sized batch and reports how many bytes the calling
     * thread allocated while doing so; the next three classes do the same for actors 2 to 4.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            // Copies the fields into locals so the measured loop reads only locals, not fields of
            // this thread object.
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int size = this.size;
    
            // The difference of the two counter readings is the allocation done by the actor loop
            // alone, since array setup happened in runWith before the thread started.
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
    
        private void evbelix_check_actor1(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[c];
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
    
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int size = this.size;
    
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
    
        private void evbelix_check_actor2(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[c];
                s.actor2();
            }
        }
    
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
    
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int size = this.size;
    
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
    
        private void evbelix_check_actor3(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[c];
                s.actor3();
            }
        }
    
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
    
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            int size = this.size;
    
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
    
        private void evbelix_check_actor4(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[c];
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
     * Gives config.adjustStrideCount a way to run the test once at a chosen batch size and learn
     * its cost, while every outcome it produces is also recorded in the same counter as the API
     * check.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    
        final org.openjdk.evbelix.util.Counter<III_Result> cnt;
    
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> cnt) {
            this.cnt = cnt;
        }
    
        /**
         * Adds to res rather than assigning, so a caller can sum several runs: res[0] gets bytes
         * allocated and res[1] elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
    
            // Each index gets its own instance and result, so actors on different indices share no
            // state and one arbiter call per index reads only that index's run.
            L1_S2__S1__S2__S2_S1_Test[] ss = new L1_S2__S1__S2__S2_S1_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S2__S2_S1_Test s = new L1_S2__S1__S2__S2_S1_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }
    
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
    
            t1.start();
            t2.start();
            t3.start();
            t4.start();
    
            // A join interrupted here is swallowed, which also skips adding that thread's byte
            // count and purging it.
            try {
                t1.join();
                // The per-thread allocation counts are summed into res[0] before the whole-run
                // allocation is added at the end, so res[0] carries both figures.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }
    
            // Arbitration waits until all four joins are done, so each result reflects every
            // actor's writes.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
    
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }
    
            // The end readings cover setup, the four threads, arbitration and recording, so res[1]
            // is the wall time of the whole call.
            long endTime = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            res[0] += endAlloc - startAlloc;
            res[1] += endTime - startTime;
        }
    
    }
    
    /**
     * Hands the estimator to the config, which uses its measurements to adjust strideCount; the
     * stride used by internalRun is read from the config afterwards.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
    
    /**
     * Starts the workers, lets them run for the configured time, raises the stop flag and returns
     * the running threads without joining them, so whoever calls this must collect their counters.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // stride is the full array length; the workers walk it in strideSize chunks, so with
        // strideSize 5 and strideCount 4 each pass covers 20 instances in four chunks.
        final int stride = config.strideSize * config.strideCount;
        L1_S2__S1__S2__S2_S1_Test[] ss = new L1_S2__S1__S2__S2_S1_Test[stride];
        III_Result[] rs = new III_Result[stride];
    
        for (int c = 0; c < stride; c++) {
            ss[c] = new L1_S2__S1__S2__S2_S1_Test();
            rs[c] = new III_Result();
        }
    
        // The first WorkerSync is built with false and four parties, one per worker; later ones
        // are built by the workers themselves.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a flag left raised by an earlier run cannot carry
        // over into the new sync objects they build.
        control.stopping = false;
        // A failed bind attempt is ignored, so the run goes on without pinning.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) { }
        }
    
        // The workers receive null as their test argument and work only on the shared arrays.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
    
        for (CounterThread<III_Result> thread : threads) thread.start();
    
        // With time at zero or below there is no sleep, so stopping is raised at once and the
        // workers end after their first pass.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing, exit early
            }
        }
        // Workers do not read this flag during a pass; it reaches them only through the next
        // WorkerSync built by a worker, so each keeps going until it finishes a pass on a sync
        // built after this point.
        control.stopping = true;
    
        return threads;
    }

    /**
     * Arbitrates and records the quarter of the arrays owned by worker off without resetting it,
     * since no pass follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<III_Result> cnt,
                                                 L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs,
                                                 L1_S2__S1__S2__S2_S1_Test test, int stride, int off) {
        // The bounds use integer division so the four quarters tile the array without gaps or
        // overlap: with stride 10, off 0 to 3 get [0,2), [2,5), [5,7) and [7,10); the last end is
        // always stride.
        int be = off * stride / 4;
        int en = (off + 1) * stride / 4;
        for (int c = be; c < en; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }
    
    /**
     * Same quarter as evbelix_ni_consume_final, but after recording it zeroes the instance's x1
     * and x2 and the result's r1 to r3 so the next pass starts from zero values.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<III_Result> cnt,
                                               L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs,
                                               L1_S2__S1__S2__S2_S1_Test test, int stride, int off) {
        int be = off * stride / 4;
        int en = (off + 1) * stride / 4;
        for (int c = be; c < en; c++) {
            III_Result r = rs[c];
            L1_S2__S1__S2__S2_S1_Test s = ss[c];
            s.arbiter(r);
            // These resets come after the arbiter, which must read the state the actors left.
            s.x1 = 0;
            s.x2 = 0;
            cnt.record(r, 1);
            // The result is cleared only after cnt.record, so the count reflects this pass's
            // values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * An inner class, not static, because its loop reads the runner's config, control and
     * workerSync; the other three workers are the same apart from the actor called, the affinity
     * slot and the quarter they consume.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats passes over the whole array until a pass ends on a stopping sync, then returns
         * the outcomes this worker recorded for its own quarter.
         */
        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor1() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            // Slot 0 of localAffinityMap belongs to this worker; the others use slots 1 to 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so every checkpoint, the stop test and the update in this
                // pass use the same sync even if another worker publishes a new one meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int cp = 0;
                // Chunk boundaries step by strideSize up to stride, so the last chunk ends exactly
                // at stride.
                for (int s = 0; s < stride; s += strideSize) {
                    evbelix_stride_actor1(s, s + strideSize);
                    // cp grows by 4, the worker count, per chunk, giving a rising target per
                    // chunk; with four chunks the targets are 4, 8, 12 and 16.
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                // Each worker consumes only its quarter, indexed by its off value, so the four
                // together record every index exactly once per pass.
                if (sync.stopping) {
                L1_S2__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, stride, 0);
                    break;
                }
                // Consuming here touches indices the other workers' actors will use next pass; the
                // update step below comes after it in every worker.
                L1_S2__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, stride, 0);
                // Only the worker for which tryStartUpdate returns true builds the replacement,
                // passing control.stopping as read now; the sync this pass used is then left for
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, including the one that built the new sync, before it
                // loops and reads workerSync again.
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * The arrays are copied into locals before the loop so it reads no fields per element.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S2__S2_S1_Test[] s = ss;
            III_Result[] r = rs;

            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S1_Test l = s[c];
                III_Result l1 = r[c];
                // touch the result before the actor writes to it
                int t = l1.evbelix_trap;
                l.actor1(l1);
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
     * Runs actor2 on every instance each pass, using affinity slot 1 and consuming quarter 1;
     * actor2 takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as the first worker, differing only in the actor, affinity slot and
         * quarter index.
         */
        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor2() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int cp = 0;
                for (int s = 0; s < stride; s += strideSize) {
                    evbelix_stride_actor2(s, s + strideSize);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                L1_S2__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, stride, 1);
                    break;
                }
                // Quarter 1 spans stride/4 up to 2*stride/4; with stride 10 that is indices 2 to
                // 4.
                L1_S2__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, stride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Only the instance is read; actor2 takes no result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S2__S2_S1_Test[] s = ss;
            III_Result[] r = rs;

            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S1_Test l = s[c];
                l.actor2();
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
     * Runs actor3 on every instance each pass, using affinity slot 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as the first worker; with stride 10 its quarter is indices 5 and 6.
         */
        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor3() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int cp = 0;
                for (int s = 0; s < stride; s += strideSize) {
                    evbelix_stride_actor3(s, s + strideSize);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                L1_S2__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, stride, 2);
                    break;
                }
                L1_S2__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, stride, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S2__S2_S1_Test[] s = ss;
            III_Result[] r = rs;

            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S1_Test l = s[c];
                l.actor3();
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
     * Runs actor4 on every instance each pass, using affinity slot 3 and consuming the last
     * quarter, which always ends at stride.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as the first worker; with stride 10 its quarter is indices 7 to 9.
         */
        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor4() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int cp = 0;
                for (int s = 0; s < stride; s += strideSize) {
                    evbelix_stride_actor4(s, s + strideSize);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                L1_S2__S1__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, stride, 3);
                    break;
                }
                L1_S2__S1__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, stride, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S2__S2_S1_Test[] s = ss;
            III_Result[] r = rs;

            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S1_Test l = s[c];
                l.actor4();
            }
        }

        /**
         * Clears the array references once the thread's run is done, letting the instances and
         * results be collected.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
