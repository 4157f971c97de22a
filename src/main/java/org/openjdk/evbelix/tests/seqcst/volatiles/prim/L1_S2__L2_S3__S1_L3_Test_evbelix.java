/*
 * Drives the three-actor test class in a forked run: three worker threads each apply one actor
 * across a shared array of instances and result holders, stride by stride, meeting at WorkerSync
 * checkpoints. After a full pass each worker runs the arbiter on its third of the slots, counts
 * the outcomes, and either resets its slots for another round or, once a stopping WorkerSync is
 * seen, returns its counter. Before the timed run, sanityCheck races the actors once on a single
 * instance and then lets the config size strides by timing real batches. The workerSync field is
 * the only state the workers replace while running.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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
 * Runs the three actors of the test class at the same time over arrays of test instances and
 * results, then counts the outcomes. Each array slot is one independent trial.
 */
public final class L1_S2__L2_S3__S1_L3_Test_evbelix extends Runner<IIIIII_Result> {
   /**
    * Volatile because a worker replaces it between rounds, and the other workers must then read
    * the new instance.
    */
   volatile WorkerSync workerSync;

   /**
    * Hands the forked config to Runner; config is then read by internalRun, the workers and the
    * resource check for stride, time, affinity and spin settings.
    */
   public L1_S2__L2_S3__S1_L3_Test_evbelix(ForkedTestConfig config) {
       super(config);
   }

    /**
     * The API check runs first; if it throws, the resource check and stride sizing never run.
     */
    @Override
    public void sanityCheck(final Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a single shared instance. The actor2 and actor3 classes below do the
     * same for their actors.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S3__S1_L3_Test owner;
        /**
         * The one instance shared by all three API-check threads, so their actors race on the same
         * fields.
         */
        L1_S2__L2_S3__S1_L3_Test test;
        IIIIII_Result result;

        /**
         * Stores the references only; nothing runs until start.
         */
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S3__S1_L3_Test owner, L1_S2__L2_S3__S1_L3_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        /**
         * Runs actor1 exactly once; anything it throws is read later through throwable() after
         * join.
         */
        @Override
        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Drops the references so the test state can be collected after the thread ends.
         */
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same as the actor1 API thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S3__S1_L3_Test owner;
        L1_S2__L2_S3__S1_L3_Test test;
        IIIIII_Result result;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S3__S1_L3_Test owner, L1_S2__L2_S3__S1_L3_Test test, IIIIII_Result result) {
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
     * Same as the actor1 API thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S3__S1_L3_Test owner;
        L1_S2__L2_S3__S1_L3_Test test;
        IIIIII_Result result;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S3__S1_L3_Test owner, L1_S2__L2_S3__S1_L3_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs one trial with all three actors racing on one instance, so an actor that throws fails
     * here before the timed run.
     */
    private void evbelix_sanityCheck_API(final Counter<IIIIII_Result> counter) throws Throwable {
        // A fresh instance, so all fields start at 0 as in the timed run's first round.
        L1_S2__L2_S3__S1_L3_Test test = new L1_S2__L2_S3__S1_L3_Test();
        IIIIII_Result result = new IIIIII_Result();
        // All three threads write into the same result holder.
        VoidThread thread_actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread thread_actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread thread_actor3 = new EvbelixThread_APICheck_actor3(null, test, result);
        // All threads start before any join, so the actors overlap in time.
        thread_actor1.start();
        thread_actor2.start();
        thread_actor3.start();
        // Joins in actor order; a throwable from an earlier actor is rethrown before later threads
        // are joined, leaving them unpurged.
        thread_actor1.join();
        // throwable() is checked only after join, so the thread has finished when it is read.
        if (thread_actor1.throwable() != null) {
            throw thread_actor1.throwable();
        }
        // purge runs only after a clean join, releasing the thread's references to test and
        // result.
        thread_actor1.purge();
        thread_actor2.join();
        if (thread_actor2.throwable() != null) {
            throw thread_actor2.throwable();
        }
        thread_actor2.purge();
        thread_actor3.join();
        if (thread_actor3.throwable() != null) {
            throw thread_actor3.throwable();
        }
        thread_actor3.purge();
        // The arbiter reads state only after every actor thread has been joined.
        test.arbiter(result);
        // Counts this single trial into the same counter as the resource check's batches.
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 across every slot and returns the bytes allocated while that loop ran.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Shared with the other two resource threads; each slot i pairs tests[i] with results[i].
         */
        L1_S2__L2_S3__S1_L3_Test[] tests;
        IIIIII_Result[] results;
        /**
         * runWith passes the length of both arrays.
         */
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S3__S1_L3_Test[] tests, IIIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference of two readings taken around the loop; result() returns it after
            // join.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_S2__L2_S3__S1_L3_Test[] tests, IIIIII_Result[] results, int size) {
            // Runs slots in ascending order with no checkpoints, so the three actor loops are only
            // loosely aligned in time.
            for (int i = 0; i < size; i++) {
                tests[i].actor1(results[i]);
            }
        }

        /**
         * size is kept, since it is a primitive; only the array references are dropped.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L2_S3__S1_L3_Test[] tests;
        IIIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S3__S1_L3_Test[] tests, IIIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_S2__L2_S3__S1_L3_Test[] tests, IIIIII_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2(results[i]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L2_S3__S1_L3_Test[] tests;
        IIIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S3__S1_L3_Test[] tests, IIIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_S2__L2_S3__S1_L3_Test[] tests, IIIIII_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor3(results[i]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Measures one batch of the given size. Bytes are added to results[0] and nanoseconds to
     * results[1]; both are accumulated, not overwritten.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Every batch records its outcomes here, so sizing runs also add to the counts.
         */
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Each call builds its own arrays, so separate batches share no state. Example: with size
         * 1000 it makes 1000 instances and 1000 holders, runs each actor over all 1000, then
         * records 1000 outcomes.
         */
        @Override
        public void runWith(int size, long[] results) {
            // Both readings are taken before allocation, so the time and bytes added at the end
            // include building the arrays and instances.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // Each slot gets fresh instances, so no trial sees another trial's writes.
            L1_S2__L2_S3__S1_L3_Test[] tests = new L1_S2__L2_S3__S1_L3_Test[size];
            IIIIII_Result[] works = new IIIIII_Result[size];
            // With size 0 the arrays are empty; the actor loops, arbiters and recording then do
            // nothing, and only time and allocation are added.
            for (int i = 0; i < size; i++) {
                L1_S2__L2_S3__S1_L3_Test test = new L1_S2__L2_S3__S1_L3_Test();
                IIIIII_Result work = new IIIIII_Result();
                tests[i] = test;
                works[i] = work;
            }
            // Each thread walks every slot from 0 to size, so all three actors apply to each
            // instance.
            LongThread thread_actor1 = new EvbelixThread_ResourceCheck_actor1(tests, works, size);
            LongThread thread_actor2 = new EvbelixThread_ResourceCheck_actor2(tests, works, size);
            LongThread thread_actor3 = new EvbelixThread_ResourceCheck_actor3(tests, works, size);
            // All three are started before the first join so the actors overlap.
            thread_actor1.start();
            thread_actor2.start();
            thread_actor3.start();
            // If a join is interrupted, that actor's allocation figure is left out and the thread
            // is not purged.
            try {
                thread_actor1.join();
                results[0] += thread_actor1.result();
                thread_actor1.purge();
            } catch (InterruptedException e) {}
            try {
                thread_actor2.join();
                results[0] += thread_actor2.result();
                thread_actor2.purge();
            } catch (InterruptedException e) {}
            try {
                thread_actor3.join();
                results[0] += thread_actor3.result();
                thread_actor3.purge();
            } catch (InterruptedException e) {}

            // Arbiters run only after all three actors are joined, so they see the final values.
            for (int i = 0; i < size; i++) {
                tests[i].arbiter(works[i]);
            }
            // Recording happens in slot order on this thread, after all arbiters have run.
            for (int i = 0; i < size; i++) {
                counter.record(works[i], 1L);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation of the whole batch, including the arrays, on top of the
            // per-actor figures added above.
            results[0] += stopAlloc - startAlloc;
            results[1] += stopTime - startTime;
        }
    }

    /**
     * The counter passed in receives every outcome produced while strides are being sized.
     */
    private void evbelix_sanityCheck_Resource(final Counter<IIIIII_Result> counter) throws Throwable {
        // adjustStrideCount receives an estimator that runs real batches through all three actors.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

   /**
    * Builds the shared arrays and WorkerSync, starts the workers, sleeps for the run time, then
    * raises stopping.
    */
   @Override
   public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
       // Every worker walks all size slots in strides. Because size is strideSize * strideCount,
       // the last stride ends exactly at size.
       final int size = config.strideSize * config.strideCount;
       // Shared by all three workers: each applies its actor to every slot, then consumes only its
       // own third.
       final L1_S2__L2_S3__S1_L3_Test[] tests = new L1_S2__L2_S3__S1_L3_Test[size];
       final IIIIII_Result[] results = new IIIIII_Result[size];
       // Slots start with every field 0, the same state evbelix_consume_reinit restores between
       // rounds.
       for (int i = 0; i < size; i++) {
           tests[i] = new L1_S2__L2_S3__S1_L3_Test();
           results[i] = new IIIIII_Result();
       }

       // Three parties. It is built with false, so the first round never ends in the final branch.
       workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

       // Cleared before the workers start, and set again after the run time below.
       control.stopping = false;

       // A failure to bind is ignored, and the run goes on without affinity.
       if (config.localAffinity) {
           try {
               AffinitySupport.tryBind();
           } catch (Exception e) {
           }
       }

       // Capacity 3 matches the three parties given to WorkerSync.
       ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(3);
       // Workers are added in actor order, so list position k holds the worker with share index k.
       threads.add(new EvbelixThread_actor1(tests, results, null));
       threads.add(new EvbelixThread_actor2(tests, results, null));
       threads.add(new EvbelixThread_actor3(tests, results, null));
       // Workers start only after control.stopping is cleared and the first WorkerSync is
       // published, so their first read of the field sees it.
       for (CounterThread<IIIIII_Result> thread : threads) {
           thread.start();
       }

       // With a time of zero or less there is no wait and stopping is set at once. Workers still
       // finish the first round, because its WorkerSync was built with false.
       if (config.time > 0) {
           // An interrupted sleep ends the wait early; stopping is still set below.
           try {
               TimeUnit.MILLISECONDS.sleep(config.time);
           } catch (InterruptedException e) {}
       }

       // Workers see this only through the next WorkerSync built in a reinit branch. A round that
       // has already started always runs to completion.
       control.stopping = true;

       // The threads are returned still running; this method does not join them.
       return threads;
   }

   /**
    * Final pass: runs each slot's arbiter and records the outcome, with no reset because no round
    * follows.
    */
   public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_S2__L2_S3__S1_L3_Test[] oobj, IIIIII_Result[] results, L1_S2__L2_S3__S1_L3_Test iobj, int size, int threadIndex) {
       // Each worker handles a disjoint share of the slots. With size 10, index 0 gets [0,3), 1
       // gets [3,6) and 2 gets [6,10), so the last share takes the remainder.
       int startIndex = threadIndex * size / 3;
       // With size 9 the shares are equal, [0,3), [3,6) and [6,9); shares never overlap because
       // each stop index equals the next start index.
       int stopIndex = (threadIndex + 1) * size / 3;
       for (int i = startIndex; i < stopIndex; i++) {
            // The arbiter runs on the holder in place, so results[i] keeps the final values after
            // the run.
            IIIIII_Result r = results[i];
            oobj[i].arbiter(r);
            // Records into the worker's own counter, which the worker then returns.
            counter.record(r, 1L);
        }
   }

   /**
    * Between rounds: reads and records each slot, then restores the fields to 0 so the next round
    * starts from the initial state.
    */
   public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_S2__L2_S3__S1_L3_Test[] oobj, IIIIII_Result[] results, L1_S2__L2_S3__S1_L3_Test iobj, int size, int threadIndex) {
        // Same share split as evbelix_ni_consume_final, so each slot is read and reset by exactly
        // one worker per round.
        int startIndex = threadIndex * size / 3;
        int stopIndex = (threadIndex + 1) * size / 3;
        for (int i = startIndex; i < stopIndex; i++) {
            IIIIII_Result r = results[i];
            L1_S2__L2_S3__S1_L3_Test o = oobj[i];
            // The arbiter must read x1..x3 before they are zeroed.
            o.arbiter(r);
            // Zeroing the fields matches the state of a new instance, so every round starts from
            // the same values as the first.
            o.x1 = 0;
            o.x2 = 0;
            o.x3 = 0;
            // Recording comes before the result fields are zeroed, so the counted outcome holds
            // this round's values.
            counter.record(r, 1L);
            // Each result field is reset so no value from this round carries into the next round's
            // record.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }

   /**
    * An inner class rather than a static one, because it reads config, control and the shared
    * workerSync field.
    */
   public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
       /**
        * Same arrays for all three workers; this worker writes them only through actor1 and, in
        * its share, during consume.
        */
       L1_S2__L2_S3__S1_L3_Test[] tests;
       IIIIII_Result[] results;
       L1_S2__L2_S3__S1_L3_Test test;

       public EvbelixThread_actor1(L1_S2__L2_S3__S1_L3_Test[] tests, IIIIII_Result[] results, L1_S2__L2_S3__S1_L3_Test test) {
           super("EvbelixThread_actor1");
           this.tests = tests;
           this.results = results;
           this.test = test;
       }

       /**
        * The counter returned covers only share 0 of the slots, summed over every round this
        * worker ran.
        */
       @Override
       public Counter<IIIIII_Result> internalRun() {
           return evbelix_iteration_actor1();
       }

       /**
        * Runs rounds over all slots until a round ends under a stopping WorkerSync. Returns the
        * counts for this worker's share of the slots.
        */
       private Counter<IIIIII_Result> evbelix_iteration_actor1() {
           // Computed the same way as in internalRun, so the loop bounds match the array lengths.
           final int size = config.strideSize * config.strideCount;
           final int strideSize = config.strideSize;
           // Local to this worker, so recording needs no sharing with the other two.
           Counter<IIIIII_Result> counter = new Counter<>();

           // Binding happens once, before the first round, on this worker's own thread.
           if (config.localAffinity) {
               // Each actor binds to its own entry in localAffinityMap: 0, 1 and 2 for actor1 to
               // actor3.
               AffinitySupport.bind(config.localAffinityMap[0]);
           }

           while (true) {
               // Read once per round, so every checkpoint and the stopping check use the same
               // instance even after another worker replaces the field.
               final WorkerSync workerSync = L1_S2__L2_S3__S1_L3_Test_evbelix.this.workerSync;
               // Restarts at 0 for each round, matched to the WorkerSync instance read just above.
               int checkpoint = 0;
               // With strideSize 50 and strideCount 4, index takes 0, 50, 100 and 150 and each
               // stride covers 50 slots, ending at size 200.
               for (int index = 0; index < size; index += strideSize) {
                   // The same slot range is also walked by the other two workers with their own
                   // actors.
                   evbelix_stride_actor1(index, index + strideSize);
                   // The target rises by 3 per stride, one for each of the three workers. With 2
                   // strides the checkpoints are 3 and 6, which keeps the workers moving through
                   // strides together.
                   checkpoint += 3;
                   workerSync.awaitCheckpoint(checkpoint);
               }

               // Once stopping is seen, consume the last results and exit;
               // otherwise consume, reset the state and start another round.
               if (workerSync.stopping) {
                   // Passes share 0, so this worker reads and records slots [0, size/3).
                   evbelix_ni_consume_final(counter, tests, results, null, size, 0);
                   // The loop ends only here, once a round's WorkerSync reports stopping.
                   return counter;
               } else {
                   // Share index 0 here; the other workers pass 1 and 2, so together they cover
                   // every slot.
                   evbelix_consume_reinit(counter, tests, results, null, size, 0);
                   // Only the worker that wins tryStartUpdate publishes the next WorkerSync, which
                   // carries the current control.stopping. All three then call postUpdate on the
                   // old instance before reading the field again.
                   if (workerSync.tryStartUpdate()) {
                       L1_S2__L2_S3__S1_L3_Test_evbelix.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                   }
                   // Called whether or not this worker won the update, on the instance read at the
                   // start of the round.
                   workerSync.postUpdate();
               }
           }
       }

       /**
        * Runs actor1 on slots [start, end).
        */
       private void evbelix_stride_actor1(int start, int end) {
           // Copies fields into locals before the loop, so each slot access does not reread them.
           L1_S2__L2_S3__S1_L3_Test[] oobj = tests;
           IIIIII_Result[] results = this.results;
           for (int i = start; i < end; i++) {
               L1_S2__L2_S3__S1_L3_Test iobj = oobj[i];
               IIIIII_Result r = results[i];
               int token = r.evbelix_trap;
               // Each slot is visited once per round by this worker, so actor1 runs once per
               // instance per round.
               iobj.actor1(r);
           }
       }

       /**
        * Drops the array references so they can be collected once the worker is done.
        */
       @Override
       public void purge() {
           tests = null;
           results = null;
           test = null;
       }
   }

   /**
    * Same as EvbelixThread_actor1, but applies actor2 and uses share index 1 and affinity entry 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
       L1_S2__L2_S3__S1_L3_Test[] tests;
       IIIIII_Result[] results;
       L1_S2__L2_S3__S1_L3_Test test;

       public EvbelixThread_actor2(L1_S2__L2_S3__S1_L3_Test[] tests, IIIIII_Result[] results, L1_S2__L2_S3__S1_L3_Test test) {
           super("EvbelixThread_actor2");
           this.tests = tests;
           this.results = results;
           this.test = test;
       }

       @Override
       public Counter<IIIIII_Result> internalRun() {
           return evbelix_iteration_actor2();
       }

       /**
        * Returns the counts for share 1 of the slots over all rounds this worker ran.
        */
       private Counter<IIIIII_Result> evbelix_iteration_actor2() {
           final int size = config.strideSize * config.strideCount;
           final int strideSize = config.strideSize;
           Counter<IIIIII_Result> counter = new Counter<>();

           // Entry 1 of localAffinityMap is this worker's binding target.
           if (config.localAffinity) {
               AffinitySupport.bind(config.localAffinityMap[1]);
           }

           // Same round loop as actor1, using share index 1 and affinity entry 1.
           while (true) {
               // Read once per round, as in actor1.
               final WorkerSync workerSync = L1_S2__L2_S3__S1_L3_Test_evbelix.this.workerSync;
               int checkpoint = 0;
               for (int index = 0; index < size; index += strideSize) {
                   evbelix_stride_actor2(index, index + strideSize);
                   checkpoint += 3;
                   workerSync.awaitCheckpoint(checkpoint);
               }

               // Once stopping is seen, consume the last results and exit;
               // otherwise consume, reset the state and start another round.
               if (workerSync.stopping) {
                   // Share 1, the middle third of the slots.
                   evbelix_ni_consume_final(counter, tests, results, null, size, 1);
                   return counter;
               } else {
                   evbelix_consume_reinit(counter, tests, results, null, size, 1);
                   // Whichever of the three workers wins publishes the new WorkerSync; the others
                   // skip the assignment.
                   if (workerSync.tryStartUpdate()) {
                       L1_S2__L2_S3__S1_L3_Test_evbelix.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                   }
                   workerSync.postUpdate();
               }
           }
       }

       /**
        * Runs actor2 on slots [start, end).
        */
       private void evbelix_stride_actor2(int start, int end) {
           L1_S2__L2_S3__S1_L3_Test[] oobj = tests;
           IIIIII_Result[] results = this.results;
           for (int i = start; i < end; i++) {
               L1_S2__L2_S3__S1_L3_Test iobj = oobj[i];
               IIIIII_Result r = results[i];
               int token = r.evbelix_trap;
               iobj.actor2(r);
           }
       }

       @Override
       public void purge() {
           tests = null;
           results = null;
           test = null;
       }
   }

   /**
    * Same as EvbelixThread_actor1, but applies actor3 and uses share index 2 and affinity entry 2.
    */
   public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
       L1_S2__L2_S3__S1_L3_Test[] tests;
       IIIIII_Result[] results;
       L1_S2__L2_S3__S1_L3_Test test;

       public EvbelixThread_actor3(L1_S2__L2_S3__S1_L3_Test[] tests, IIIIII_Result[] results, L1_S2__L2_S3__S1_L3_Test test) {
           super("EvbelixThread_actor3");
           this.tests = tests;
           this.results = results;
           this.test = test;
       }

       @Override
       public Counter<IIIIII_Result> internalRun() {
           return evbelix_iteration_actor3();
       }

       /**
        * Returns the counts for share 2 of the slots over all rounds this worker ran.
        */
       private Counter<IIIIII_Result> evbelix_iteration_actor3() {
           final int size = config.strideSize * config.strideCount;
           final int strideSize = config.strideSize;
           Counter<IIIIII_Result> counter = new Counter<>();

           // Entry 2 of localAffinityMap.
           if (config.localAffinity) {
               AffinitySupport.bind(config.localAffinityMap[2]);
           }

           // Same round loop as actor1, using share index 2 and affinity entry 2.
           while (true) {
               final WorkerSync workerSync = L1_S2__L2_S3__S1_L3_Test_evbelix.this.workerSync;
               int checkpoint = 0;
               for (int index = 0; index < size; index += strideSize) {
                   evbelix_stride_actor3(index, index + strideSize);
                   checkpoint += 3;
                   workerSync.awaitCheckpoint(checkpoint);
               }

               // Once stopping is seen, consume the last results and exit;
               // otherwise consume, reset the state and start another round.
               if (workerSync.stopping) {
                   // Share 2, which with the integer split also takes any remainder slots.
                   evbelix_ni_consume_final(counter, tests, results, null, size, 2);
                   return counter;
               } else {
                   evbelix_consume_reinit(counter, tests, results, null, size, 2);
                   // Built with the current control.stopping, so once the main thread sets it, the
                   // round using this instance is the last one.
                   if (workerSync.tryStartUpdate()) {
                       L1_S2__L2_S3__S1_L3_Test_evbelix.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                   }
                   workerSync.postUpdate();
               }
           }
       }

       /**
        * Runs actor3 on slots [start, end).
        */
       private void evbelix_stride_actor3(int start, int end) {
           L1_S2__L2_S3__S1_L3_Test[] oobj = tests;
           IIIIII_Result[] results = this.results;
           for (int i = start; i < end; i++) {
               L1_S2__L2_S3__S1_L3_Test iobj = oobj[i];
               IIIIII_Result r = results[i];
               int token = r.evbelix_trap;
               iobj.actor3(r);
           }
       }

       /**
        * Same reference drop as the other workers.
        */
       @Override
       public void purge() {
           tests = null;
           results = null;
           test = null;
       }
   }

}
