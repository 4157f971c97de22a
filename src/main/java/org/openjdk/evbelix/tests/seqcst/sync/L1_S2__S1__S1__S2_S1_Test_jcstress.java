/*
 * Runs a four-thread concurrency test over an array of L1_S2__S1__S1__S2_S1_Test instances and
 * tallies each III_Result outcome in a Counter. sanityCheck first runs the four actors once on a
 * single instance, then hands a ResourceEstimator that times and measures allocation for a batch
 * to config.adjustStrideCount. internalRun allocates strideSize * strideCount instances and
 * results, starts four CounterThread workers that each call one actor on every instance stride by
 * stride, sleeps for config.time milliseconds, then sets control.stopping. In each round the
 * workers pass a WorkerSync checkpoint after every stride, then each arbitrates, records and
 * resets its own quarter of the array, and one of them swaps in a fresh WorkerSync, until a round
 * sees stopping.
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

/**
 * Runner specialised to III_Result; the config passed to the superclass drives stride sizes,
 * timing and affinity, and the inherited control object carries the stop flag.
 */
public final class L1_S2__S1__S1__S2_S1_Test_jcstress extends Runner<III_Result> {

    public L1_S2__S1__S1__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Shared by all four workers: each reads it into a local at the start of a round, and only the
     * worker whose tryStartUpdate succeeds replaces it; volatile makes the new instance visible to
     * the others for the next round.
     */
    volatile WorkerSync workerSync;

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails sanityCheck
        // before any batch is measured.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; actor1 is the only actor that takes the result object,
     * the other three take no arguments.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S2_S1_Test t; L1_S2__S1__S1__S2_S1_Test s; III_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_S1_Test t, L1_S2__S1__S1__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }
        @Override
        public void purge() {
            // Dropping the references lets the joined thread object stop holding the test instance
            // and result.
            this.t = null; this.s = null; this.r = null;
        }
    }

    /**
     * Runs actor2 once for the API check; r is stored but not passed to the actor.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S2_S1_Test t; L1_S2__S1__S1__S2_S1_Test s; III_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_S1_Test t, L1_S2__S1__S1__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor2();
        }
        @Override
        public void purge() {
            this.t = null; this.s = null; this.r = null;
        }
    }

    /**
     * Runs actor3 once for the API check, on the same shared instance as the other three.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S2_S1_Test t; L1_S2__S1__S1__S2_S1_Test s; III_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_S1_Test t, L1_S2__S1__S1__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3();
        }
        @Override
        public void purge() {
            this.t = null; this.s = null; this.r = null;
        }
    }

    /**
     * Runs actor4 once for the API check, on the same shared instance as the other three.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S2_S1_Test t; L1_S2__S1__S1__S2_S1_Test s; III_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_S1_Test t, L1_S2__S1__S1__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor4();
        }
        @Override
        public void purge() {
            this.t = null; this.s = null; this.r = null;
        }
    }

    /**
     * Starts all four actors on one fresh instance and result, so they race on it exactly once.
     * Threads are joined in order 1 to 4; the first throwable found in that order is rethrown at
     * once and later threads are left unjoined. Only after all four finish does arbiter run, and
     * the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2__S1__S1__S2_S1_Test s = new L1_S2__S1__S1__S2_S1_Test();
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
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures allocation by actor1 across a whole batch: getAllocatedBytes is read before and
     * after the loop and the difference is the thread's result, e.g. readings of 1000 and 1640
     * give 640.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S2_S1_Test[] ss; III_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long newBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            newBytes = AllocProfileSupport.getAllocatedBytes() - newBytes;
            return newBytes;
        }
        /**
         * Calls actor1 on instances 0 to size-1 in order, each with its matching result; ss and rs
         * must hold at least size elements.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        };
        @Override
        public void purge() {
            this.ss = null; this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 thread, but actor2 takes no result, so rs only travels along.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S2_S1_Test[] ss; III_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long newBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            newBytes = AllocProfileSupport.getAllocatedBytes() - newBytes;
            return newBytes;
        }
        private void evbelix_check_actor2(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        };
        @Override
        public void purge() {
            this.ss = null; this.rs = null;
        }
    }

    /**
     * Same measurement for actor3, walking the full batch that the other three threads also walk.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S2_S1_Test[] ss; III_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long newBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            newBytes = AllocProfileSupport.getAllocatedBytes() - newBytes;
            return newBytes;
        }
        private void evbelix_check_actor3(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        };
        @Override
        public void purge() {
            this.ss = null; this.rs = null;
        }
    }

    /**
     * Same measurement for actor4, walking the full batch that the other three threads also walk.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S2_S1_Test[] ss; III_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        @Override
        public long internalRun() {
            long newBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            newBytes = AllocProfileSupport.getAllocatedBytes() - newBytes;
            return newBytes;
        }
        private void evbelix_check_actor4(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        };
        @Override
        public void purge() {
            this.ss = null; this.rs = null;
        }
    }

    /**
     * Used through config.adjustStrideCount; runWith adds to res rather than overwriting it, so
     * res[0] gathers bytes and res[1] elapsed nanoseconds across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] res) {
            // Time and the allocation counter are read before the arrays are built, so the figures
            // cover allocation, all four threads, arbitration and recording.
            long nanos = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();

            // One fresh instance and result per iteration; every actor thread walks the whole
            // batch, not a slice of it.
            L1_S2__S1__S1__S2_S1_Test[] ss = new L1_S2__S1__S1__S2_S1_Test[iters];
            III_Result[] rs = new III_Result[iters];
            for (int c = 0; c < iters; c++) {
                L1_S2__S1__S1__S2_S1_Test s = new L1_S2__S1__S1__S2_S1_Test();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);

            // All four start before any join so the actors race over the same instances; each
            // thread's byte count is added to res[0] as it is joined, in thread order.
            t1.start(); t2.start(); t3.start(); t4.start();
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {          
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Arbitration waits until every thread has been joined, so each instance has seen all
            // four actors before its outcome is fixed.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each outcome counts once, into the counter given at construction, the same one the
            // API check records into.
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }

            nanos = System.nanoTime() - nanos;
            bytes = AllocProfileSupport.getAllocatedBytes() - bytes;
            // res[0] gets this whole-run byte count on top of the per-thread counts added above.
            res[0] += bytes;
            res[1] += nanos;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator estiamtor = new TestResourceEstimator(counter);
        // The estimator is created here and handed to config.adjustStrideCount, the only place
        // this file uses it.
        config.adjustStrideCount(estiamtor);
    }    
  

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Counts instances rather than threads: strideSize 4 and strideCount 3 give 12 instances
        // and 12 results, walked by each worker in 3 strides of 4.
        int totalThreadsToStart = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S2_S1_Test[] ss = new L1_S2__S1__S1__S2_S1_Test[totalThreadsToStart];
        III_Result[] rs = new III_Result[totalThreadsToStart];
        for (int c = 0; c < totalThreadsToStart; c++) {
            ss[c] = new L1_S2__S1__S1__S2_S1_Test();
            rs[c] = new III_Result();
        }

        // Built with stopping false and 4 parties, one per worker, before any worker starts, since
        // each worker reads workerSync at the top of its loop; control.stopping is cleared so
        // later WorkerSyncs, which copy it, start out not stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binds the launching thread when local affinity is on; a failed bind is ignored and the
        // run goes on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        
        // List order matches the index 0 to 3 each worker uses for its affinity entry and for the
        // quarter it consumes.
        ArrayList<CounterThread<III_Result>> ts = new ArrayList<>(4);
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : ts) {
            t.start();
        }

        // With time 0 or less the flag is raised at once; at least one full round still runs,
        // since the first WorkerSync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
               
            }
        }


        // Workers don't read this flag directly; it reaches them when the next WorkerSync is built
        // from it, so they stop at the end of the round that uses that instance.
        control.stopping = true;

        // The threads are returned without being joined; each worker's Counter is the result of
        // its internalRun.
        return ts;
    }

    /**
     * index*total/4 to (index+1)*total/4 splits the array into four contiguous, non-overlapping
     * quarters that cover it even when total isn't a multiple of 4; e.g. total 10 gives 0-2, 2-5,
     * 5-7 and 7-10. Unlike evbelix_consume_reinit this leaves the state untouched, since no round
     * follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S1_Test t, int totalThreadsToStart, int index) {
        int strideStart = index * totalThreadsToStart / 4;
        int strideEnd = (index + 1) * totalThreadsToStart / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }

    }

    /**
     * Same quarter split as evbelix_ni_consume_final, plus a reset so the instances and results
     * can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S1_Test t, int totalThreadsToStart, int index) {
        int strideStart = index * totalThreadsToStart / 4;
        int strideEnd = (index + 1) * totalThreadsToStart / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            III_Result r = rs[c];
            L1_S2__S1__S1__S2_S1_Test s = ss[c];
            // arbiter runs before x1 and x2 are cleared and record before r1, r2 and r3 are
            // cleared, so the reset never touches values those two calls use.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }

    }

    /**
     * Worker for index 0: calls actor1 on every instance, one stride at a time, and owns quarter 0
     * of the array for arbitration and reset. As an inner class it reads config, workerSync and
     * control of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S1_Test test) {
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
            int totalThreadsToStart = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Each worker binds to its own entry of localAffinityMap, here entry 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {

                // The round uses this snapshot throughout, even after another worker replaces
                // workerSync.
                WorkerSync ws = workerSync;
                int lastStrideItem = 0;

                for (int strideStart = 0; strideStart < totalThreadsToStart; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    
                    evbelix_stride_actor1(strideStart, strideEnd);

                    // The checkpoint target grows by 4 per stride, one per worker, matching the 4
                    // parties the WorkerSync was built with; after the third stride it is 12.
                    lastStrideItem += 4;
                    ws.awaitCheckpoint(lastStrideItem);
                }

                // All four workers check the same ws instance here, the one they used for every
                // stride of this round.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalThreadsToStart, 0);
                    return counter;
                }

                // Each worker handles only its own quarter, so the four calls together arbitrate
                // and record every instance once per round.
                evbelix_consume_reinit(counter, ss, rs, test, totalThreadsToStart, 0);

                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync,
                // copying control.stopping into it; every worker then calls postUpdate on the old
                // instance before reading workerSync again.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        /**
         * Reads the arrays into locals once per stride; actor1 is the only actor that gets its
         * result object.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S2__S1__S1__S2_S1_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Clears the array references after the worker is done so it no longer holds the
            // instances or results.
            this.ss = null; this.rs = null; this.test = null;
        }

    }

    /**
     * Worker for index 1: calls actor2 on every instance and owns quarter 1 for arbitration and
     * reset; the round structure matches the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S1_Test test) {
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
            int totalThreadsToStart = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to affinity entry 1.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {

                WorkerSync ws = workerSync;
                int lastStrideItem = 0;

                for (int strideStart = 0; strideStart < totalThreadsToStart; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    
                    evbelix_stride_actor2(strideStart, strideEnd);

                    lastStrideItem += 4;
                    ws.awaitCheckpoint(lastStrideItem);
                }

                if (ws.stopping) {
                    // Index 1 here must match this worker's quarter in the reinit call below so
                    // the four workers never consume the same slice.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalThreadsToStart, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalThreadsToStart, 1);

                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the instance array is indexed.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S2__S1__S1__S2_S1_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.test = null;
        }

    }

    /**
     * Worker for index 2: calls actor3 on every instance and owns quarter 2 for arbitration and
     * reset.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S1_Test test) {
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
            int totalThreadsToStart = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to affinity entry 2.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {

                WorkerSync ws = workerSync;
                int lastStrideItem = 0;

                for (int strideStart = 0; strideStart < totalThreadsToStart; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    
                    evbelix_stride_actor3(strideStart, strideEnd);

                    lastStrideItem += 4;
                    ws.awaitCheckpoint(lastStrideItem);
                }

                if (ws.stopping) {
                    // Final consume of quarter 2 without reset, then the counter is returned as
                    // this thread's result.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalThreadsToStart, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalThreadsToStart, 2);

                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only the instance array is indexed.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S2__S1__S1__S2_S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.test = null;
        }

    }

    /**
     * Worker for index 3: calls actor4 on every instance and owns the last quarter, which ends at
     * totalThreadsToStart.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2__S1__S1__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S1_Test test) {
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
            int totalThreadsToStart = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to affinity entry 3, so localAffinityMap must hold at least four entries
                // when local affinity is on.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {

                WorkerSync ws = workerSync;
                int lastStrideItem = 0;

                for (int strideStart = 0; strideStart < totalThreadsToStart; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    
                    evbelix_stride_actor4(strideStart, strideEnd);

                    lastStrideItem += 4;
                    ws.awaitCheckpoint(lastStrideItem);
                }

                if (ws.stopping) {
                    // Final consume of quarter 3 without reset, then the counter is returned as
                    // this thread's result.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalThreadsToStart, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalThreadsToStart, 3);

                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        /**
         * actor4 takes no result, so only the instance array is indexed.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_S2__S1__S1__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S2__S1__S1__S2_S1_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.test = null;
        }

    }

}
