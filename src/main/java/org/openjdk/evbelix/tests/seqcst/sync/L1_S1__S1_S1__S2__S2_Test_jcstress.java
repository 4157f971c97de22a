/*
 * Runs a four-actor concurrency test on arrays of L1_S1__S1_S1__S2__S2_Test objects and tallies
 * each III_Result outcome into Counter objects. sanityCheck first runs each actor once on a single
 * instance, then hands a TestResourceEstimator to config so batched runs can be timed and measured
 * for allocation before the stride count is adjusted. internalRun allocates strideSize *
 * strideCount instances and starts four CounterThread workers, each calling one actor over every
 * instance stride by stride and meeting at WorkerSync checkpoints. After config.time milliseconds
 * it sets control.stopping, which reaches the workers only through the next WorkerSync built at a
 * round's end. At each round's end every worker arbitrates, records and resets its own quarter of
 * the arrays.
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

public final class L1_S1__S1_S1__S2__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Volatile because workers re-read it at the start of each round while one of them may be
     * storing a replacement; each worker copies it to a local so one round uses one instance
     * throughout.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The single-instance API run comes first, so any throwable from an actor or arbiter is
        // rethrown from here before the batched estimator runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance; actor1 is the only actor method here that takes the
     * result object, while actor2 to actor4 take no arguments.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S1__S1_S1__S2__S2_Test t;
        L1_S1__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1_S1__S2__S2_Test t, L1_S1__S1_S1__S2__S2_Test s, III_Result r) {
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
            // Dropping the references after the thread is joined lets the test object and result
            // be collected even while the thread object is still referenced.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S1__S1_S1__S2__S2_Test t;
        L1_S1__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1_S1__S2__S2_Test t, L1_S1__S1_S1__S2__S2_Test s, III_Result r) {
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

        L1_S1__S1_S1__S2__S2_Test t;
        L1_S1__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1_S1__S2__S2_Test t, L1_S1__S1_S1__S2__S2_Test s, III_Result r) {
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

        L1_S1__S1_S1__S2__S2_Test t;
        L1_S1__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1_S1__S2__S2_Test t, L1_S1__S1_S1__S2__S2_Test s, III_Result r) {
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
     * All four threads are started before any join, so the actors can overlap on the one instance
     * s. Joins then go in actor order, and a non-null throwable from a thread is rethrown right
     * after that thread's join, ahead of arbiter and record.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1__S1_S1__S2__S2_Test s = new L1_S1__S1_S1__S2__S2_Test();
        III_Result r = new III_Result();
        VoidThread t1, t2, t3, t4;
        t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so it sees the state every actor left behind;
        // the outcome is recorded once with weight 1.
        s.arbiter(r);
        counter.record(r, 1L);
    }


    /**
     * Runs actor1 over indexes 0 to size-1 and returns the difference between two
     * AllocProfileSupport.getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - c1;
        }

       /**
        * Index c pairs ss[c] with rs[c], so size must not exceed either array's length.
        */
       private void evbelix_check_actor1(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same measurement as the actor1 variant, but it calls actor2, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - c1;
        }

       private void evbelix_check_actor2(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same measurement as the actor1 variant, for actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - c1;
        }

       private void evbelix_check_actor3(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same measurement as the actor1 variant, for actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - c1;
        }

       private void evbelix_check_actor4(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Handed to config.adjustStrideCount by evbelix_sanityCheck_Resource. runWith adds to
     * result[0] (bytes) and result[1] (nanoseconds) rather than overwriting them, so whoever
     * passes the array decides whether totals build up across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            // Both start readings are taken before the arrays are built, so the totals also cover
            // allocation, thread start-up, arbitration and recording, not only the actor calls.
            long t1 = System.nanoTime();
            long c1 = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1_S1__S2__S2_Test[] ss = new L1_S1__S1_S1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__S1_S1__S2__S2_Test s = new L1_S1__S1_S1__S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads get the same arrays and size, so every instance is touched by every
            // actor.
            LongThread t1_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2_1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3_1 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4_1 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1_1.start();
            t2_1.start();
            t3_1.start();
            t4_1.start();
            // An InterruptedException on a join skips only that thread's result and purge; the
            // remaining joins still run.
            try {
                t1_1.join();
                // Each thread's own byte delta is added here, and the whole-span delta is added
                // again at the end. For example, thread results of 100, 100, 0 and 0 plus a span
                // delta of 500 raise result[0] by 700.
                result[0] += t1_1.result();
                t1_1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2_1.join();
                result[0] += t2_1.result();
                t2_1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3_1.join();
                result[0] += t3_1.result();
                t3_1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4_1.join();
                result[0] += t4_1.result();
                t4_1.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration waits until all joins have returned, and then each of the size results
            // is recorded once into the shared counter.
            for (int c = 0; c < size; c++) ss[c].arbiter(rs[c]);
            for (int c = 0; c < size; c++) counter.record(rs[c], 1L);
            long t2 = System.nanoTime();
            long c2 = AllocProfileSupport.getAllocatedBytes();
            result[0] += (c2 - c1);
            result[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // Outcomes from the estimator's runs are recorded into the same counter that sanityCheck
        // received.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {

        // Every worker walks all size instances in steps of strideSize. For example, strideSize
        // 256 and strideCount 40 give 10240 instances and 40 checkpoints per round.
        int size = config.strideSize * config.strideCount;
        L1_S1__S1_S1__S2__S2_Test[] ss = new L1_S1__S1_S1__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
          ss[c] = new L1_S1__S1_S1__S2__S2_Test();
          rs[c] = new III_Result();
        }

        // The 4 matches the four workers added below, and each worker raises its checkpoint target
        // by 4 per stride. This first WorkerSync is built with false, while later ones are built
        // from control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any worker starts, so a WorkerSync rebuilt at a round's end carries false
        // until the timed sleep has finished.
        this.control.stopping = false;
        if (config.localAffinity) {
           try {
              AffinitySupport.tryBind();
           } catch (Exception e) {
              // ignore errors
           }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // The list order fixes the tid each worker passes to the consume methods, 0 to 3, and so
        // which quarter of the arrays it arbitrates and records.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // When time is zero or negative there is no sleep and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing.
            }
        }
        // Workers never read control.stopping directly; it reaches them only when a worker builds
        // the next WorkerSync from it after a round.
        this.control.stopping = true;
        // The threads are returned while they may still be finishing their last round.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test s, int size, int tid) {
        // Same slicing as evbelix_consume_reinit, but nothing is reset, because this runs only on
        // the last round before the worker returns its counter.
        int slice_base = tid * size / 4;
        // Multiplying before dividing makes the four slices meet with no gap or overlap, even when
        // size is not a multiple of 4.
        int slice_lim  = (tid + 1) * size / 4;
        for (int c = slice_base; c < slice_lim; c++) {
             III_Result r = rs[c];
             ss[c].arbiter(r);
             counter.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test s, int size, int tid) {
        // For example, size 10 gives slices [0,2), [2,5), [5,7) and [7,10) for tid 0 to 3, so each
        // index is consumed by exactly one worker.
        int slice_base = (tid * size) / 4;
        int slice_lim  = ((tid + 1) * size) / 4;
        // Each worker calls this after its own final awaitCheckpoint of the round, and it touches
        // only its own slice of the arrays.
        for (int c = slice_base; c < slice_lim; c++) {
                III_Result r = rs[c];
                L1_S1__S1_S1__S2__S2_Test s1 = ss[c];
                // arbiter runs before the test object's fields are zeroed, and record runs while r
                // still holds this round's values; reversing either order would hand zeros to the
                // arbiter or the counter.
                s1.arbiter(r);
                // The instance and its result are zeroed so the same objects can be reused in the
                // next round.
                s1.x1 = 0;
                s1.x2 = 0;
                counter.record(r, 1L);
                r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
        }
    }


    /**
     * Inner, not static, so it reads config, control and the runner's workerSync. Its counter
     * collects outcomes from slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
                return evbelix_iteration_actor1();
        }

       /**
        * Each pass of the outer loop is one round over all N_testz instances. After every stride
        * syncMe rises by 4 and awaitCheckpoint is called with it, so with strideCount 3 the
        * targets are 4, 8 and 12, and syncMe restarts at 0 each round.
        */
       private Counter<III_Result> evbelix_iteration_actor1() {
          final int N_testz = config.strideSize * config.strideCount;
          final int _strideSize = config.strideSize;
          Counter<III_Result> counter = new Counter<>();

          if (config.localAffinity) {
             // Worker k binds to localAffinityMap[k-1]; this one uses entry 0.
             AffinitySupport.bind(config.localAffinityMap[0]);
          }
          while (true) {
             // Taken once per round, so all strides and the stopping check use the same WorkerSync
             // even if another worker has already stored the next one.
             WorkerSync sync = workerSync;
             int syncMe = 0;
              for (int c = 0; c < N_testz; c+= _strideSize) {
                   evbelix_stride_actor1(c, c + _strideSize);
                   syncMe += 4;
                   sync.awaitCheckpoint(syncMe);
            }
            // A stopping WorkerSync ends the loop after a final consume without resets, returning
            // this thread's counter; otherwise the slice is consumed and reset for another round.
            if (sync.stopping) {
                   evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, N_testz, 0);
                   return counter;
              } else {
                   evbelix_consume_reinit(counter, this.ss, this.rs, this.test, N_testz, 0);
                   // Only the worker for which tryStartUpdate returns true builds the next
                   // WorkerSync from the current control.stopping, but every worker calls
                   // postUpdate before re-reading workerSync.
                   if (sync.tryStartUpdate()) {
                     workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                   }
                   sync.postUpdate();
              }
          }
       }

       /**
        * end is start + strideSize, and N_testz is an exact multiple of strideSize, so the last
        * stride ends exactly at the array's end.
        */
       private void evbelix_stride_actor1(int start, int end) {
          L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
          III_Result[] rs = this.rs;
          for (int c = start; c < end; c++) {
             L1_S1__S1_S1__S2__S2_Test s = ss[c];
             III_Result r = rs[c];
             int trap = r.evbelix_trap;
             s.actor1(r);
          }
       }

        /**
         * Called once the worker is done; clearing the arrays lets them be collected while the
         * thread object is still held.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as actor1, using tid 1 and affinity entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
                return evbelix_iteration_actor2();
        }

       /**
        * Apart from the actor call, this matches the actor1 loop. A different slice index here
        * would leave a quarter of the results unrecorded or record it twice.
        */
       private Counter<III_Result> evbelix_iteration_actor2() {
          final int N_testz = config.strideSize * config.strideCount;
          final int _strideSize = config.strideSize;
          Counter<III_Result> counter = new Counter<>();

          if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[1]);
          }
          while (true) {
             WorkerSync sync = workerSync;
             int syncMe = 0;
              for (int c = 0; c < N_testz; c+= _strideSize) {
                   evbelix_stride_actor2(c, c + _strideSize);
                   syncMe += 4;
                   sync.awaitCheckpoint(syncMe);
            }
            if (sync.stopping) {
                   evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, N_testz, 1);
                   return counter;
              } else {
                   evbelix_consume_reinit(counter, this.ss, this.rs, this.test, N_testz, 1);
                   if (sync.tryStartUpdate()) {
                     workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                   }
                   sync.postUpdate();
              }
          }
       }

       private void evbelix_stride_actor2(int start, int end) {
          L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
          III_Result[] rs = this.rs;
          for (int c = start; c < end; c++) {
             L1_S1__S1_S1__S2__S2_Test s = ss[c];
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
     * Same round structure as actor1, using tid 2 and affinity entry 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
                return evbelix_iteration_actor3();
        }

       /**
        * Apart from the actor call, this matches the actor1 loop. All four workers must make the
        * same number of checkpoint calls per round, because each one computes N_testz from the
        * same config values.
        */
       private Counter<III_Result> evbelix_iteration_actor3() {
          final int N_testz = config.strideSize * config.strideCount;
          final int _strideSize = config.strideSize;
          Counter<III_Result> counter = new Counter<>();

          if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[2]);
          }
          while (true) {
             WorkerSync sync = workerSync;
             int syncMe = 0;
              for (int c = 0; c < N_testz; c+= _strideSize) {
                   evbelix_stride_actor3(c, c + _strideSize);
                   syncMe += 4;
                   sync.awaitCheckpoint(syncMe);
            }
            if (sync.stopping) {
                   evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, N_testz, 2);
                   return counter;
              } else {
                   evbelix_consume_reinit(counter, this.ss, this.rs, this.test, N_testz, 2);
                   if (sync.tryStartUpdate()) {
                     workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                   }
                   sync.postUpdate();
              }
          }
       }

       private void evbelix_stride_actor3(int start, int end) {
          L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
          III_Result[] rs = this.rs;
          for (int c = start; c < end; c++) {
             L1_S1__S1_S1__S2__S2_Test s = ss[c];
             s.actor3();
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
     * Same round structure as actor1, using tid 3 and affinity entry 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
                return evbelix_iteration_actor4();
        }

       /**
        * Apart from the actor call, this matches the actor1 loop. With tid 3 the final slice ends
        * at N_testz itself, so the last instance is consumed here.
        */
       private Counter<III_Result> evbelix_iteration_actor4() {
          final int N_testz = config.strideSize * config.strideCount;
          final int _strideSize = config.strideSize;
          Counter<III_Result> counter = new Counter<>();

          if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[3]);
          }
          while (true) {
             WorkerSync sync = workerSync;
             int syncMe = 0;
              for (int c = 0; c < N_testz; c+= _strideSize) {
                   evbelix_stride_actor4(c, c + _strideSize);
                   syncMe += 4;
                   sync.awaitCheckpoint(syncMe);
            }
            if (sync.stopping) {
                   evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, N_testz, 3);
                   return counter;
              } else {
                   evbelix_consume_reinit(counter, this.ss, this.rs, this.test, N_testz, 3);
                   if (sync.tryStartUpdate()) {
                     workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                   }
                   sync.postUpdate();
              }
          }
       }

       private void evbelix_stride_actor4(int start, int end) {
          L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
          III_Result[] rs = this.rs;
          for (int c = start; c < end; c++) {
             L1_S1__S1_S1__S2__S2_Test s = ss[c];
             s.actor4();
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
