/*
 * Runs a four-actor concurrency test on L1_L2__S2__S2__S2_S1_Test instances and tallies each
 * LLLL_Result outcome in a Counter. sanityCheck first runs every actor once on a single instance,
 * then hands a resource estimator to config.adjustStrideCount. internalRun allocates
 * strideSize*strideCount instance/result pairs shared by four CounterThreads, lets them run for
 * config.time milliseconds, then raises control.stopping. Each worker calls its actor across all
 * strides, meeting the others through the volatile workerSync, then arbitrates and records its own
 * quarter of the pairs. The stopping flag of each new WorkerSync is copied from control.stopping,
 * so workers leave only after a round whose sync was created with stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class L1_L2__S2__S2__S2_S1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Read by every worker at the start of each round and replaced between rounds by whichever
     * worker wins tryStartUpdate; volatile so the replacement is seen by all four threads.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> result) throws Throwable {
        // The API check runs before the resource check, so a throwing actor aborts sanityCheck
        // before any estimator run.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on s, passing the shared result r; t is stored but internalRun reads only s
     * and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S2__S2__S2_S1_Test t;
        L1_L2__S2__S2__S2_S1_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, LLLL_Result r){
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun(){
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references after join lets the test instance and result be collected
            // while the thread object lives on.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S2__S2__S2_S1_Test t;
        L1_L2__S2__S2__S2_S1_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, LLLL_Result r){
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun(){
            // actor2 takes no result argument, so only actor1 writes into r here.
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
        L1_L2__S2__S2__S2_S1_Test t;
        L1_L2__S2__S2__S2_S1_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, LLLL_Result r){
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun(){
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
        L1_L2__S2__S2__S2_S1_Test t;
        L1_L2__S2__S2__S2_S1_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, LLLL_Result r){
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun(){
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
     * Starts all four actors on one shared instance and one result, joins them in order, rethrows
     * the first failure found in that join order, then arbitrates and records the single outcome
     * with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> result) throws Throwable {
        L1_L2__S2__S2__S2_S1_Test t = new L1_L2__S2__S2__S2_S1_Test();
        LLLL_Result r = new LLLL_Result();
        // t is passed as null; each check thread acts on the shared instance through its s field.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); } t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); } t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); } t3.purge();
        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); } t4.purge();
        // arbiter runs only after all four joins, so it sees every actor's completed writes.
        t.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Times nothing itself; it reports the bytes AllocProfileSupport counts as allocated while
     * actor1 runs over all size pairs.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun(){
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The difference of the two readings is the thread's allocation during the loop, e.g.
            // readings 5000 and 5800 give 800.
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor1(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            // Index c pairs ss[c] with rs[c]; both arrays must hold at least size entries.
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
     * Same as the actor1 check thread but calls actor2, which takes no result; rs is held only so
     * purge can release it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun(){
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor2(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Same measuring pattern, calling actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun(){
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor3(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Same measuring pattern, calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun(){
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor4(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Estimates the cost of one run of a given size; every outcome it produces is also recorded
     * into the counter passed to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * result[0] accumulates bytes and result[1] nanoseconds; both are added to, never reset,
         * so the caller owns their starting values.
         */
        public void runWith(int size, long[] result) {
            long t1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S2__S2__S2_S1_Test[] ss = new L1_L2__S2__S2__S2_S1_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            // Each index gets a fresh instance and result so the four actors meet only on matching
            // pairs.
            for (int c = 0; c < size; c++) {
                L1_L2__S2__S2__S2_S1_Test s = new L1_L2__S2__S2__S2_S1_Test();
                LLLL_Result r = new LLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread t1I = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2I = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3I = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4I = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1I.start();
            t2I.start();
            t3I.start();
            t4I.start();
            // An interrupted join skips both the result addition and the purge for that thread;
            // the next thread is still joined.
            try {
                t1I.join();
                result[0] += t1I.result();
                t1I.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                t2I.join();
                result[0] += t2I.result();
                t2I.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                t3I.join();
                result[0] += t3I.result();
                t3I.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                t4I.join();
                result[0] += t4I.result();
                t4I.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            // Arbitration waits until every actor thread has been joined, so each arbiter sees
            // finished actor writes.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long t2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            // b2 - b1 spans the whole method, including the per-thread allocations already added
            // above, so result[0] counts those bytes twice.
            result[0] += b2 - b1;
            result[1] += t2 - t1;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> result) throws Throwable {
        // The stride count the runs below will use is settled here, through repeated runWith calls
        // made by config.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Allocates the shared arrays, starts the four workers and returns them still running; the
     * caller collects their counters.
     */
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int stride = config.strideSize;
        // len is an exact multiple of stride, so the stride loops below never step past the array
        // end, e.g. stride 100 and strideCount 3 give len 300.
        int len = stride * config.strideCount;

        L1_L2__S2__S2__S2_S1_Test[] ss = new L1_L2__S2__S2__S2_S1_Test[len];
        LLLL_Result[] rs = new LLLL_Result[len];
        L1_L2__S2__S2__S2_S1_Test t = null;
        for (int c = 0; c < len; c++) {
            ss[c] = new L1_L2__S2__S2__S2_S1_Test();
            rs[c] = new LLLL_Result();
        }
        // The first sync is built with stopping false, so at least one round ends in reinit even
        // when config.time is zero.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start because each new WorkerSync copies this flag.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored; the test still runs without affinity here.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<CounterThread<LLLL_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, t));
        threads.add(new EvbelixThread_actor2(ss, rs, t));
        threads.add(new EvbelixThread_actor3(ss, rs, t));
        threads.add(new EvbelixThread_actor4(ss, rs, t));
        for (CounterThread<LLLL_Result> runnable : threads) {
            runnable.start();
        }
        // With time zero or negative, stopping is raised right after the threads start, yet the
        // current round still finishes and a final round follows.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Used both to split the arrays into quarters and to step checkpoint values; it must match the
     * four workers created and the count given to the first WorkerSync.
     */
    final static int THREADS = 4;

    // Each actor thread consumes its own quarter of the results.
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> cnt, L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S2__S2__S2_S1_Test t, int len, int tidx) {
        // Integer division makes the quarters meet exactly, e.g. len 10 gives [0,2), [2,5), [5,7),
        // [7,10), so every index is consumed once.
        int start = (tidx + 0) * len / THREADS;
        int end   = (tidx + 1) * len / THREADS;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Unlike the final variant, this also nulls the instance fields and the result fields so the
     * next round starts from null state.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> cnt, L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S2__S2__S2_S1_Test t, int len, int tidx) {
        int start = (tidx + 0) * len / THREADS;
        int end   = (tidx + 1) * len / THREADS;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            L1_L2__S2__S2__S2_S1_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            // record runs before the result fields are nulled; clearing first would hand the
            // counter a result of nulls.
            cnt.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;

        }
    }

    /**
     * Worker for tidx 0; it alone passes a result object to its actor.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor1(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<LLLL_Result> internalRun(){
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // Recomputed from config rather than taken from internalRun; both use the same
            // product.
            int len = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
            int tidx = 0;
            if (config.localAffinity) {
                // Each worker binds to the entry of localAffinityMap at its own tidx.
                AffinitySupport.bind(config.localAffinityMap[tidx]);
            }
            while (true) {
                // The sync is cached once per round so the stopping check after the loop reads the
                // same object every worker met, even if workerSync is replaced meanwhile.
                WorkerSync s = workerSync;
                int checkStride = 0;
                for (int c = 0; c < len; c += stride) {
                    int end = c + stride;
                    evbelix_stride_actor1(c, end);
                    // The value grows by THREADS per stride, e.g. 4, 8 and 12 after the first
                    // three strides.
                    checkStride += THREADS;
                    s.awaitCheckpoint(checkStride);
                }
                if (s.stopping) {
                    // Stopping round: arbitrate and record this worker's quarter without
                    // resetting, then leave the loop.
                    evbelix_ni_consume_final(cnt, ss, rs, t, len, tidx);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, t, len, tidx);
                    // Only the worker whose tryStartUpdate returns true publishes the next sync;
                    // its stopping flag is whatever control.stopping holds at that moment.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
                    }
                    // Called by every worker, including the one that published the new sync.
                    s.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * Copies the fields to locals before the loop; each index uses the instance and result at
         * the same position.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
                LLLL_Result r = rs[c];
                // touch the result object before the actor writes to it
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Worker for tidx 1; its actor takes no result, and its counter holds only outcomes from its
     * own quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor2(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<LLLL_Result> internalRun(){
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int len = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
            // tidx selects both this worker's affinity entry and which quarter it arbitrates and
            // records.
            int tidx = 1;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[tidx]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkStride = 0;
                for (int c = 0; c < len; c += stride) {
                    int end = c + stride;
                    evbelix_stride_actor2(c, end);
                    checkStride += THREADS;
                    s.awaitCheckpoint(checkStride);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, len, tidx);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, t, len, tidx);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * rs is loaded but not read, since actor2 writes no result here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
                s.actor2();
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
     * Worker for tidx 2, running actor3 under the same round and checkpoint protocol as the
     * others.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor3(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<LLLL_Result> internalRun(){
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int len = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
            // Third quarter: with len 300 it covers indexes 150 through 224.
            int tidx = 2;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[tidx]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkStride = 0;
                for (int c = 0; c < len; c += stride) {
                    int end = c + stride;
                    evbelix_stride_actor3(c, end);
                    checkStride += THREADS;
                    s.awaitCheckpoint(checkStride);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, len, tidx);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, t, len, tidx);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * Calls actor3 on each instance in [start, end), passing no result.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
                s.actor3();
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
     * Worker for tidx 3, running actor4; it handles the last quarter, which always ends at len.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor4(L1_L2__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<LLLL_Result> internalRun(){
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int len = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
            // Fourth quarter: with len 10 it covers indexes 7 through 9.
            int tidx = 3;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[tidx]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkStride = 0;
                for (int c = 0; c < len; c += stride) {
                    int end = c + stride;
                    evbelix_stride_actor4(c, end);
                    checkStride += THREADS;
                    s.awaitCheckpoint(checkStride);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, len, tidx);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, t, len, tidx);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * Calls actor4 on each instance in [start, end), passing no result.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            // Releases the shared arrays once the thread's work is collected.
            ss = null;
            rs = null;
            t = null;
        }
    }
}
