/*
 * Drives L1_L2_S2__S1__S2_Test as a three-thread race. sanityCheck first runs each actor once on
 * its own thread against one shared instance, then sizes strides through a resource estimator.
 * internalRun allocates strideSize*strideCount instance/result pairs that all three CounterThreads
 * share, and each thread applies its own actor to every element, stride by stride, meeting the
 * others at checkpoints on the current WorkerSync. After each full pass, each thread runs the
 * arbiter on its own third of the elements, records the results and resets them, and the thread
 * that wins tryStartUpdate installs a fresh WorkerSync. The main thread sleeps config.time
 * milliseconds, sets control.stopping and returns the threads while they are still running.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_L2_S2__S1__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Volatile because the worker that wins tryStartUpdate replaces it mid-run, and every worker
     * re-reads it at the start of each pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on instance s with result r; the constructor receives t as null
     * from the sanity check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S2__S1__S2_Test t;
        L1_L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S2__S1__S2_Test t, L1_L2_S2__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S2__S1__S2_Test t;
        L1_L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S2__S1__S2_Test t, L1_L2_S2__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_S2__S1__S2_Test t;
        L1_L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S2__S1__S2_Test t, L1_L2_S2__S1__S2_Test s, IIII_Result r) {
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
     * All three threads share one instance and one result, and all are started before any join, so
     * the actors really overlap. Joins go in actor order, and each join rethrows that thread's
     * throwable, so the first failing actor in that order aborts the check. The arbiter runs only
     * after all three joins, so it sees every actor's write; the single result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2_S2__S1__S2_Test t = new L1_L2_S2__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread c1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread c2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread c3 = new EvbelixThread_APICheck_actor3(null, t, r);
        c1.start();
        c2.start();
        c3.start();
        c1.join();
        if (c1.throwable() != null) {
            throw c1.throwable();
        }
        c1.purge();
        c2.join();
        if (c2.throwable() != null) {
            throw c2.throwable();
        }
        c2.purge();
        c3.join();
        if (c3.throwable() != null) {
            throw c3.throwable();
        }
        c3.purge();
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over all size elements and returns the difference in
     * AllocProfileSupport.getAllocatedBytes measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        /**
         * Instance and result are paired by index, so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        /**
         * actor2 takes no result, so rs is only carried along for purge to clear.
         */
        private void evbelix_check_actor2(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor3(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial run for stride sizing: runWith allocates size fresh pairs, races the three actors over
     * them, applies the arbiter and records every outcome in counter. It adds bytes to res[0] and
     * nanoseconds to res[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Both start readings are taken before the arrays are allocated, so that allocation
            // counts toward res[0] and res[1].
            long startTime = System.nanoTime();
            long startMem  = AllocProfileSupport.getAllocatedBytes();

            L1_L2_S2__S1__S2_Test[] ss = new L1_L2_S2__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2_S2__S1__S2_Test s = new L1_L2_S2__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread c1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread c2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread c3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            c1.start();
            c2.start();
            c3.start();
            // An interrupted join is ignored: that worker's byte count is not added and its purge
            // is skipped, and the next join proceeds.
            try {
                c1.join();
                res[0] += c1.result();
                c1.purge();
            } catch (InterruptedException e) { }
            try {
                c2.join();
                res[0] += c2.result();
                c2.purge();
            } catch (InterruptedException e) { }
            try {
                c3.join();
                res[0] += c3.result();
                c3.purge();
            } catch (InterruptedException e) { }
            // The arbiter pass starts only after every join, so each element's final x1 and x2
            // reflect all three actors; recording happens in a separate loop.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long stopTime = System.nanoTime();
            long stopMem  = AllocProfileSupport.getAllocatedBytes();
            // res[0] ends up as the three worker deltas plus the delta measured on the calling
            // thread around the whole run. Both slots use +=, so repeated calls accumulate.
            res[0] += stopMem - startMem;
            res[1] += stopTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The counter given to the estimator also receives every outcome produced by these trial
        // runs.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 256 and strideCount 40 give 10240 pairs; every worker visits all of
        // them, and this product must match the one each worker recomputes.
        int count = config.strideSize * config.strideCount;
        L1_L2_S2__S1__S2_Test[] ss = new L1_L2_S2__S1__S2_Test[count];
        IIII_Result[] rs = new IIII_Result[count];
        for (int c = 0; c < count; c++) {
            ss[c] = new L1_L2_S2__S1__S2_Test();
            rs[c] = new IIII_Result();
        }

        // Built before any worker starts because each worker reads workerSync at the top of its
        // first pass. The 3 is the number of workers and matches the checkpoint step.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, so a WorkerSync that an earlier run had marked
        // stopping cannot be recreated from it.
        control.stopping = false;
        if (config.localAffinity){
            // A failure to bind the main thread is swallowed; the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads =
                new ArrayList<CounterThread<IIII_Result>>(3);

        // null is passed as the per-thread instance; each worker keeps it in its test field.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIII_Result> ct : threads) {
            ct.start();
        }

        // With time 0 or less there is no sleep, and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // Workers never read control.stopping directly. It reaches them only when the next
        // WorkerSync is built from it, and the pass under that sync ends their loop.
        control.stopping = true;
        // Returned without joining; the caller collects each thread's counter.
        return threads;
    }

    /**
     * Final harvest with no reset. Each index takes the slice [index*count/3, (index+1)*count/3).
     * For count 10 that gives [0,3), [3,6) and [6,10), so the three slices cover every element
     * exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
            L1_L2_S2__S1__S2_Test[] ss,
            IIII_Result[] rs,
            L1_L2_S2__S1__S2_Test _in,
            int count,
            int index) {
        int start = (index + 0) * count / 3;
        int end = (index + 1) * count / 3;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_L2_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Applies the same three-way slicing as the final harvest, so each thread judges and clears
     * only its own elements, with no overlap.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
            L1_L2_S2__S1__S2_Test[] ss,
            IIII_Result[] rs,
            L1_L2_S2__S1__S2_Test _in,
            int count,
            int index) {
        int start = (index + 0) * count / 3;
        int end = (index + 1) * count / 3;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_L2_S2__S1__S2_Test s = ss[c];
            // The arbiter must read x1 and x2 before they are zeroed below.
            s.arbiter(r);
            // Zeroing restores the initial state so the next pass starts from 0, 0, just like a
            // freshly built instance.
            s.x1 = 0;
            s.x2 = 0;
            // Recorded before r1..r4 are cleared; swapping these steps would record all zeros.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * An inner class, so it can read the runner's config, control and workerSync fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2_Test _in) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = _in;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
          int count        = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2_S2__S1__S2_Test_jcstress.this.config.strideCount;
          int strideSize   = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize;
          Counter<IIII_Result> counter = new Counter<IIII_Result>();
          // Each worker binds to its own slot of localAffinityMap (0 here, 1 and 2 for the
          // others).
          if (L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinity){
              AffinitySupport.bind(L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
          }

          while (true) {
              // Read once per pass, so every checkpoint in this pass uses the same sync even if
              // another thread replaces the field.
              WorkerSync ws = L1_L2_S2__S1__S2_Test_jcstress.this.workerSync;
              int checkpoint = 0;
              // The target passed to awaitCheckpoint rises by 3, the party count given to
              // WorkerSync, after each stride: 3, 6, 9 for three strides.
              for (int c = 0; c < count; c += strideSize) {
                  evbelix_stride_actor1(c, c + strideSize);
                  checkpoint += 3;
                  ws.awaitCheckpoint(checkpoint);
              }
              // Stopping is checked only after a full pass. When it is set, the pass's results go
              // to the final harvest instead of being reset for reuse.
              if (ws.stopping) break;

              evbelix_consume_reinit(counter, ss, rs, null, count, 0);

              // Only the thread for which tryStartUpdate succeeds builds the replacement, taking
              // the current control.stopping. Every thread, including that one, still calls
              // postUpdate on the old sync.
              if (ws.tryStartUpdate()) {
                  WorkerSync newWS = new WorkerSync(L1_L2_S2__S1__S2_Test_jcstress.this.control.stopping, 3, L1_L2_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                  L1_L2_S2__S1__S2_Test_jcstress.this.workerSync = newWS;
              }
              ws.postUpdate();
          }

          // Slice index 0 matches the one used in the per-pass harvest above.
          evbelix_ni_consume_final(counter, ss, rs, null, count, 0);
          return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Runs the same pass loop as EvbelixThread_actor1, but uses affinity slot 1, harvest slice 1
     * and actor2 for each element.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2_Test _in) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = _in;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
          int count        = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2_S2__S1__S2_Test_jcstress.this.config.strideCount;
          int strideSize   = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize;
          Counter<IIII_Result> counter = new Counter<IIII_Result>();
          if (L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinity){
              AffinitySupport.bind(L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
          }

          while (true) {
              WorkerSync ws = L1_L2_S2__S1__S2_Test_jcstress.this.workerSync;
              int checkpoint = 0;
              for (int c = 0; c < count; c += strideSize) {
                  evbelix_stride_actor2(c, c + strideSize);
                  checkpoint += 3;
                  ws.awaitCheckpoint(checkpoint);
              }
              // Breaking here skips both the reset and the sync update for the last pass.
              if (ws.stopping) break;

              evbelix_consume_reinit(counter, ss, rs, null, count, 1);

              if (ws.tryStartUpdate()) {
                  WorkerSync newWS = new WorkerSync(L1_L2_S2__S1__S2_Test_jcstress.this.control.stopping, 3, L1_L2_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                  L1_L2_S2__S1__S2_Test_jcstress.this.workerSync = newWS;
              }
              ws.postUpdate();
          }

          evbelix_ni_consume_final(counter, ss, rs, null, count, 1);
          return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Runs the same pass loop as EvbelixThread_actor1, but uses affinity slot 2, harvest slice 2
     * and actor3 for each element.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2_Test _in) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = _in;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
          int count        = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2_S2__S1__S2_Test_jcstress.this.config.strideCount;
          int strideSize   = L1_L2_S2__S1__S2_Test_jcstress.this.config.strideSize;
          Counter<IIII_Result> counter = new Counter<IIII_Result>();
          if (L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinity){
              AffinitySupport.bind(L1_L2_S2__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
          }

          while (true) {
              WorkerSync ws = L1_L2_S2__S1__S2_Test_jcstress.this.workerSync;
              int checkpoint = 0;
              for (int c = 0; c < count; c += strideSize) {
                  evbelix_stride_actor3(c, c + strideSize);
                  checkpoint += 3;
                  ws.awaitCheckpoint(checkpoint);
              }
              if (ws.stopping) break;

              evbelix_consume_reinit(counter, ss, rs, null, count, 2);

              // The replacement sync carries the same party count of 3 that the checkpoint step
              // relies on.
              if (ws.tryStartUpdate()) {
                  WorkerSync newWS = new WorkerSync(L1_L2_S2__S1__S2_Test_jcstress.this.control.stopping, 3, L1_L2_S2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                  L1_L2_S2__S1__S2_Test_jcstress.this.workerSync = newWS;
              }
              ws.postUpdate();
          }

          evbelix_ni_consume_final(counter, ss, rs, null, count, 2);
          return counter;
        }

        /**
         * Touches only x2 of each instance; the result array is not used by this actor.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        /**
         * Clears the shared arrays so this thread no longer holds references to them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
