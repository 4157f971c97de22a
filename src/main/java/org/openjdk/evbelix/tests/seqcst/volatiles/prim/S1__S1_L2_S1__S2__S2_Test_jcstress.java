/*
 * Runs a four-actor concurrency test on a shared pool of test objects and tallies the outcomes. A
 * sanity check runs first: one pass calls each actor once on a single instance, then a resource
 * pass times each actor over an array of instances and counts allocated bytes. The main run
 * allocates strideSize*strideCount instance/result pairs and starts four worker threads, which
 * sweep the whole array in strides and meet at checkpoints on a shared WorkerSync. After each full
 * sweep, each worker judges and records its quarter of the results. When the run time has passed,
 * control.stopping is set, and the workers finish one last sweep and return their counters.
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

public final class S1__S1_L2_S1__S2__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Shared by the four workers, who each read it at the start of a sweep. After a sweep, one
     * worker replaces it with a fresh instance. It is volatile so that the replacement written by
     * one worker is visible to the others when they next read it.
     */
    volatile WorkerSync workerSync;
    public S1__S1_L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-call API check before the resource check, so any exception thrown by an
     * actor comes out of the simple one-shot run first.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the shared instance for the API check. The owner argument is passed as
     * null by the only caller shown.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test owner;
        S1__S1_L2_S1__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_L2_S1__S2__S2_Test owner, S1__S1_L2_S1__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        /**
         * Drops the references once the thread has finished, so the test object and result can be
         * collected.
         */
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Unlike the other three API-check threads, this one hands the shared result to its actor,
     * because actor2 is the only actor that takes an III_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test owner;
        S1__S1_L2_S1__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_L2_S1__S2__S2_Test owner, S1__S1_L2_S1__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Runs actor3 once on the shared instance for the API check.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test owner;
        S1__S1_L2_S1__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_L2_S1__S2__S2_Test owner, S1__S1_L2_S1__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Runs actor4 once on the shared instance for the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test owner;
        S1__S1_L2_S1__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_L2_S1__S2__S2_Test owner, S1__S1_L2_S1__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Builds one instance and one result and runs all four actors on them at the same time. It
     * then applies the arbiter and records a single outcome. This checks that each actor method
     * can be called and completes, before the heavier runs start.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L2_S1__S2__S2_Test test = new S1__S1_L2_S1__S2__S2_Test();
        III_Result result = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads are started before any join, so the actors can overlap instead of
        // running one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order 1 to 4. The first failure found in that order is rethrown,
        // and later threads are then not joined or purged. A thread is purged only after it is
        // known to have finished without error.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
         t1.purge();
        }
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
         t2.purge();
        }
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
         t3.purge();
        }
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        } else {
         t4.purge();
        }
        // The arbiter runs only after all four joins, so it sees every write the actors made.
        test.arbiter(result);

        // Records exactly one outcome, with a count of 1.
        counter.record(result, 1);
    }
    /**
     * Resource-check worker for actor1. It calls actor1 on every element from 0 to size, and its
     * result is the number of bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
         S1__S1_L2_S1__S2__S2_Test[] ss;
         III_Result[] rs;
         int size;

         public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
             super("EvbelixThread_ResourceCheck_actor1");
             this.ss = ss;
             this.rs = rs;
             this.size = size;
         }

         @Override
         public long internalRun() {
             // The allocation reading is taken just before and just after the loop, so thread
             // setup and teardown are left out of the byte count.
             long startAllocation = AllocProfileSupport.getAllocatedBytes();
             evbelix_check_actor1(ss, rs, size);
             long endAllocation = AllocProfileSupport.getAllocatedBytes();
             return endAllocation - startAllocation;
         }

         private void evbelix_check_actor1( S1__S1_L2_S1__S2__S2_Test[] ss,  III_Result[] rs, int size) {
             for (int c = 0; c < size; c++) {
                 ss[c].actor1();
             }
         }

         /**
          * Only the arrays are cleared. The int size needs no release.
          */
         @Override
         public void purge() {
             ss = null;
             rs = null;
         }
     }
     /**
      * Resource-check worker for actor2. It matches element c with result c, so each actor2 call
      * writes into its own result slot.
      */
     private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
         S1__S1_L2_S1__S2__S2_Test[] ss;
         III_Result[] rs;
         int size;

         public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
             super("EvbelixThread_ResourceCheck_actor2");
             this.ss = ss;
             this.rs = rs;
             this.size = size;
         }

         @Override
         public long internalRun() {
             long startAllocation = AllocProfileSupport.getAllocatedBytes();
             evbelix_check_actor2(ss, rs, size);
             long endAllocation = AllocProfileSupport.getAllocatedBytes();
             return endAllocation - startAllocation;
         }

         private void evbelix_check_actor2( S1__S1_L2_S1__S2__S2_Test[] ss,  III_Result[] rs, int size) {
             for (int c = 0; c < size; c++) {
                 ss[c].actor2(rs[c]);
             }
         }

         @Override
         public void purge() {
             ss = null;
             rs = null;
         }
     }
     /**
      * Resource-check worker for actor3. Like the others, it walks the whole array, not a slice of
      * it.
      */
     private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
         S1__S1_L2_S1__S2__S2_Test[] ss;
         III_Result[] rs;
         int size;

         public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
             super("EvbelixThread_ResourceCheck_actor3");
             this.ss = ss;
             this.rs = rs;
             this.size = size;
         }

         @Override
         public long internalRun() {
             long startAllocation = AllocProfileSupport.getAllocatedBytes();
             evbelix_check_actor3(ss, rs, size);
             long endAllocation = AllocProfileSupport.getAllocatedBytes();
             return endAllocation - startAllocation;
         }

         private void evbelix_check_actor3( S1__S1_L2_S1__S2__S2_Test[] ss,  III_Result[] rs, int size) {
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
      * Resource-check worker for actor4. Its returned byte count is added to res[0] by
      * TestResourceEstimator.runWith.
      */
     private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
         S1__S1_L2_S1__S2__S2_Test[] ss;
         III_Result[] rs;
         int size;

         public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
             super("EvbelixThread_ResourceCheck_actor4");
             this.ss = ss;
             this.rs = rs;
             this.size = size;
         }

         @Override
         public long internalRun() {
             long startAllocation = AllocProfileSupport.getAllocatedBytes();
             evbelix_check_actor4(ss, rs, size);
             long endAllocation = AllocProfileSupport.getAllocatedBytes();
             return endAllocation - startAllocation;
         }

         private void evbelix_check_actor4( S1__S1_L2_S1__S2__S2_Test[] ss,  III_Result[] rs, int size) {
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
      * Measures what one round of StrideCount instances costs. It records the outcomes it produces
      * into the counter given at construction.
      */
     private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

         public TestResourceEstimator(Counter<III_Result> counter) {
             this.counter = counter;
         }

        /**
         * Adds to res and never overwrites it: res[0] gains bytes allocated and res[1] gains
         * elapsed nanoseconds. Several calls can therefore add up into the same array. For
         * example, with StrideCount 100, four threads each run their actor 100 times over the same
         * 100 instances.
         */
        @Override
        public void runWith(int StrideCount, long[] res) {
            long startNanos = System.nanoTime();
            long startAllocation = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L2_S1__S2__S2_Test[] ss = new S1__S1_L2_S1__S2__S2_Test[StrideCount];
            III_Result[] rs = new III_Result[StrideCount];
            // All instances and results are allocated before any thread starts. Their allocation
            // falls inside the outer byte count, but not inside any thread's count.
            for (int c = 0; c < StrideCount; c++) {
                 S1__S1_L2_S1__S2__S2_Test s = new S1__S1_L2_S1__S2__S2_Test();
                 III_Result r = new III_Result();
                 ss[c] = s;
                 rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, StrideCount);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, StrideCount);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, StrideCount);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, StrideCount);
            // All four threads are started before any join, so the actors run at the same time
            // over the same array.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If the join is interrupted, that thread's bytes are not added and it is not purged.
            // The method then moves on to the next thread.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch(InterruptedException ie) {
                // skip
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch(InterruptedException ie) {
               // skip
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch(InterruptedException ie) {
               // skip
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch(InterruptedException ie) {
               // skip
            }
            // Every element is judged only after all joins have been tried, so each arbiter call
            // sees the finished actor writes for its index.
            for (int c = 0; c < StrideCount; c++) {
                 ss[c].arbiter(rs[c]);
            }
            // Each of the StrideCount results is recorded once, so the counter gains exactly
            // StrideCount entries per call.
            for (int c = 0; c < StrideCount; c++) {
                counter.record(rs[c], 1);
            }
            // The end readings come after the recording loop, so res[1] also includes the time
            // spent on arbitration and recording.
            long endNanos = System.nanoTime();
            long endAllocation = AllocProfileSupport.getAllocatedBytes();
            // This adds the outer allocation on top of the per-thread sums already added to res[0]
            // by the joins.
            res[0] += endAllocation - startAllocation;
            res[1] += endNanos - startNanos;
        }
     }

    /**
     * Hands a TestResourceEstimator to config.adjustStrideCount. Any runWith call that this
     * triggers records its outcomes into the given counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared arrays and the first WorkerSync, then starts the four workers. It sleeps
     * for config.time milliseconds and then raises control.stopping. It returns the started
     * threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give totalSize 12, which means three strides
        // of four elements each per sweep.
        int totalSize = config.strideSize * config.strideCount;
        S1__S1_L2_S1__S2__S2_Test[] ss = new S1__S1_L2_S1__S2__S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new S1__S1_L2_S1__S2__S2_Test();
            rs[c] = new III_Result();
        }
        /**
         * Synchronization with workers:
         *
         * They do a fixed number of iterations first, then we let them know to stop,
         * and they would report back the final iteration to consume the result.
         */
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // This must be cleared before the workers start, because any WorkerSync they create copies
        // control.stopping at creation time.
        control.stopping = false;
        // A failure to bind is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Suppress further
            }
        }
        // Worker i is given the same index both in localAffinityMap[i-1] and in its consume slice,
        // threadId i-1. All four get the same arrays and a null test.
        ArrayList<CounterThread<III_Result>> iteratingThreads = new ArrayList<>(4);
        iteratingThreads.add(new EvbelixThread_actor1(ss, rs, null));
        iteratingThreads.add(new EvbelixThread_actor2(ss, rs, null));
        iteratingThreads.add(new EvbelixThread_actor3(ss, rs, null));
        iteratingThreads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> iteratingThread : iteratingThreads) {
            iteratingThread.start();
        }
        // A config.time of zero or less skips the sleep, so stopping is raised right away and the
        // workers end after their current sweep plus at most one more.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Just fall through
            }
        }
        // The workers do not read this flag directly. It reaches them through the next WorkerSync
        // a worker creates, whose stopping flag then ends the sweep loop.
        control.stopping = true;
        return iteratingThreads;
    }
    /**
     * Judges and records one quarter of the results, with no reset, because this is called only on
     * the last sweep. The bounds are computed with integer division. For totalSize 10, threadIds 0
     * to 3 get [0,2), [2,5), [5,7) and [7,10). Each end equals the next start and the last end
     * equals totalSize, so every index is handled once.
     */
    static public void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test, int totalSize, int threadId) {
        int start = threadId * totalSize / 4;
        int end = (threadId + 1) * totalSize / 4;
        for (int index = start; index < end; index++) {
          III_Result r = rs[index];
          ss[index].arbiter(r);
          counter.record(r, 1);
       }
    }
    /**
     * Judges and records this worker's quarter, using the same bounds as evbelix_ni_consume_final.
     * It then zeroes the test fields and result fields so that the next sweep starts from a known
     * state on the same objects.
     */
    static public void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test, int totalSize, int threadId) {
        int start = threadId * totalSize / 4;
        int end = (threadId + 1) * totalSize / 4;
        for(int index = start; index < end; index++) {
           III_Result r = rs[index];
           S1__S1_L2_S1__S2__S2_Test s = ss[index];
           s.arbiter(r);
           // Zeroed only after the arbiter has read the state, so the judged outcome reflects this
           // sweep's actor writes.
           s.x1 = 0;
           s.x2 = 0;
           counter.record(r, 1);
           // The result is cleared after counter.record, so the recorded entry is the one taken
           // from this sweep's values.
           r.r1 = 0;
           r.r2 = 0;
           r.r3 = 0;
        }
    }public class EvbelixThread_actor1 extends CounterThread<III_Result> {
         /**
          * Holds the whole shared array. This worker runs actor1 on every element, but during
          * consume it handles only slice 0.
          */
         S1__S1_L2_S1__S2__S2_Test[] ss;
         III_Result[] rs;
         S1__S1_L2_S1__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test) {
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
         * Sweeps all elements stride by stride, stopping at a checkpoint after each stride. After
         * each full sweep it either judges slice 0 and exits, if the sync in use is stopping, or
         * judges and resets slice 0, helps install a new sync and sweeps again.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int currentStride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
        while(true) {
        // Read once per sweep, so all checkpoints and the stopping test within a sweep use the
        // same sync object, even if another worker replaces the field.
        WorkerSync workerSync = S1__S1_L2_S1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;
          // The checkpoint target grows by 4 after each stride, which matches the four workers
          // given to WorkerSync. With totalSize 12 and strideSize 4, the targets are 4, 8 and 12.
          // No worker starts the next stride until that checkpoint is reached.
          for (int index = 0; index < totalSize; index += currentStride) {
              evbelix_stride_actor1(index, index + currentStride);
              checkpoint = checkpoint + 4;
              workerSync.awaitCheckpoint(checkpoint);
          }
          // The stopping flag comes from the sync used for this whole sweep, so all four workers
          // reach the same decision after the same sweep.
          if (workerSync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
            break;
         } else {
             // The results are reset here because the same arrays are swept again on the next
             // pass.
             evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
             // Only the worker for which tryStartUpdate succeeds creates the replacement sync. It
             // copies the current control.stopping into it, which is how a stop request reaches
             // the next sweep.
             if (workerSync.tryStartUpdate()) {
                 S1__S1_L2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
             }
             // Called by every worker, whether or not it created the new sync, before the loop
             // reads the field again.
             workerSync.postUpdate();
         }
        }
            return counter;
        }

        /**
         * Runs actor1 on elements from StrideIndexStart up to StrideIndexEnd. The end index is
         * never larger than totalSize, because totalSize is a multiple of the stride.
         */
        private void evbelix_stride_actor1(int StrideIndexStart, int StrideIndexEnd) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = StrideIndexStart; index < StrideIndexEnd; index++) {
              ss[index].actor1();
          }
        }

        /**
         * Clears the arrays and test so the thread no longer keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
/**
 * Same sweep-and-checkpoint loop as the actor1 worker, but it uses affinity entry 1 and consume
 * slice 1, and it passes each element's result to actor2.
 */
public class EvbelixThread_actor2 extends CounterThread<III_Result> {
         S1__S1_L2_S1__S2__S2_Test[] ss;
         III_Result[] rs;
         S1__S1_L2_S1__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test) {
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
         * The control flow is the same as evbelix_iteration_actor1. The only differences are the
         * affinity index 1 and threadId 1 in both consume calls.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int currentStride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
        while(true) {
        WorkerSync workerSync = S1__S1_L2_S1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;
          for (int index = 0; index < totalSize; index += currentStride) {
              evbelix_stride_actor2(index, index + currentStride);
              checkpoint = checkpoint + 4;
              workerSync.awaitCheckpoint(checkpoint);
          }
          if (workerSync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
            break;
         } else {
             evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
             if (workerSync.tryStartUpdate()) {
                 S1__S1_L2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
             }
             workerSync.postUpdate();
         }
        }
            return counter;
        }

        private void evbelix_stride_actor2(int StrideIndexStart, int StrideIndexEnd) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = StrideIndexStart; index < StrideIndexEnd; index++) {
                // Each element is paired with the result at the same index, so the arbiter later
                // judges that instance against its own result.
                S1__S1_L2_S1__S2__S2_Test s = ss[index];
                III_Result r = rs[index];
                int idx = r.evbelix_trap;
              // actor2 is the only actor that writes into the result object.
              s.actor2(r);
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
 * Same loop as the other workers, using affinity entry 2 and consume slice 2 for actor3.
 */
public class EvbelixThread_actor3 extends CounterThread<III_Result> {
         S1__S1_L2_S1__S2__S2_Test[] ss;
         III_Result[] rs;
         S1__S1_L2_S1__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test) {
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
         * It takes part in the same checkpoints, so actor3 on a stride overlaps with the other
         * actors on that same stride.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int currentStride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
        while(true) {
        WorkerSync workerSync = S1__S1_L2_S1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;
          for (int index = 0; index < totalSize; index += currentStride) {
              evbelix_stride_actor3(index, index + currentStride);
              checkpoint = checkpoint + 4;
              workerSync.awaitCheckpoint(checkpoint);
          }
          // On the last sweep, slice 2 is judged without a reset, and the counter is returned.
          if (workerSync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
            break;
         } else {
             evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
             if (workerSync.tryStartUpdate()) {
                 S1__S1_L2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
             }
             workerSync.postUpdate();
         }
        }
            return counter;
        }

        private void evbelix_stride_actor3(int StrideIndexStart, int StrideIndexEnd) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = StrideIndexStart; index < StrideIndexEnd; index++) {
              ss[index].actor3();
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
 * Same loop as the other workers, using affinity entry 3 and consume slice 3. Slice 3 runs up to
 * totalSize and so picks up any remainder from the integer division.
 */
public class EvbelixThread_actor4 extends CounterThread<III_Result> {
         S1__S1_L2_S1__S2__S2_Test[] ss;
         III_Result[] rs;
         S1__S1_L2_S1__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L2_S1__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2_S1__S2__S2_Test test) {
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
         * It ends its loop on the same sweep as the other three workers, because they share the
         * sync read at the top of that sweep.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int currentStride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
        while(true) {
        WorkerSync workerSync = S1__S1_L2_S1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;
          for (int index = 0; index < totalSize; index += currentStride) {
              evbelix_stride_actor4(index, index + currentStride);
              checkpoint = checkpoint + 4;
              workerSync.awaitCheckpoint(checkpoint);
          }
          if (workerSync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
            break;
         } else {
             evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
             if (workerSync.tryStartUpdate()) {
                 S1__S1_L2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
             }
             workerSync.postUpdate();
         }
        }
            return counter;
        }

        /**
         * Runs actor4 on one stride. It touches only the test instances, not the results.
         */
        private void evbelix_stride_actor4(int StrideIndexStart, int StrideIndexEnd) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int index = StrideIndexStart; index < StrideIndexEnd; index++) {
              ss[index].actor4();
          }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }}
