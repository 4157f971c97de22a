/*
 * Runs a four-actor concurrency test over many L1_L1__S1_L1__S2__S2_Test instances and tallies
 * their LLLLL_Result outcomes in Counter objects. sanityCheck first runs each actor once on a
 * single shared instance. It then hands a TestResourceEstimator to the config, which runs the
 * actors over arrays of instances and adds up allocated bytes and elapsed nanoseconds. internalRun
 * allocates strideSize * strideCount instance pairs, starts four CounterThreads that sweep them
 * stride by stride, pacing each stride through a shared WorkerSync checkpoint, then sleeps
 * config.time milliseconds and raises control.stopping. After every full pass each thread
 * arbitrates and records its own quarter of the instances, and one thread swaps in a fresh
 * WorkerSync for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L1__S1_L1__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Volatile because all four threads read it at the start of each round, while the thread for
     * which tryStartUpdate succeeds replaces it mid-run.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

   // --- Sanity testing goes below ---

   @Override
   public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
       // The API check runs first; if it throws, the resource estimation below is never reached.
       evbelix_sanityCheck_API(counter);
       evbelix_sanityCheck_Resource(counter);
   }

   // --- Single API test goes below ---

   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
       /**
        * evbelix_sanityCheck_API passes null for parent; test and result are the one shared
        * instance pair every API-check thread works on.
        */
       L1_L1__S1_L1__S2__S2_Test parent, test;
       LLLLL_Result result;

       public EvbelixThread_APICheck_actor1(L1_L1__S1_L1__S2__S2_Test parent, L1_L1__S1_L1__S2__S2_Test test, LLLLL_Result result) {
           super("EvbelixThread_APICheck_actor1");
           this.parent = parent;
           this.test = test;
           this.result = result;
       }

       @Override
       public void internalRun() {
           // actor1 and actor2 receive the shared result, while actor3 and actor4 are called
           // without one.
           test.actor1(result);
       }

       @Override
       public void purge() {
           // Dropping the references lets the test and result be collected once the thread has
           // been joined.
           parent = null;
           test = null;
           result = null;
       }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
       L1_L1__S1_L1__S2__S2_Test parent, test;
       LLLLL_Result result;

       public EvbelixThread_APICheck_actor2(L1_L1__S1_L1__S2__S2_Test parent, L1_L1__S1_L1__S2__S2_Test test, LLLLL_Result result) {
           super("EvbelixThread_APICheck_actor2");
           this.parent = parent;
           this.test = test;
           this.result = result;
       }

       @Override
       public void internalRun() {
           test.actor2(result);
       }

       @Override
       public void purge() {
           parent = null;
           test = null;
           result = null;
       }
   }

   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
       L1_L1__S1_L1__S2__S2_Test parent, test;
       LLLLL_Result result;

       public EvbelixThread_APICheck_actor3(L1_L1__S1_L1__S2__S2_Test parent, L1_L1__S1_L1__S2__S2_Test test, LLLLL_Result result) {
           super("EvbelixThread_APICheck_actor3");
           this.parent = parent;
           this.test = test;
           this.result = result;
       }

       @Override
       public void internalRun() {
           // Unlike actor1 and actor2, this actor is called without a result argument.
           test.actor3();
       }

       @Override
       public void purge() {
           parent = null;
           test = null;
           result = null;
       }
   }

   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
       L1_L1__S1_L1__S2__S2_Test parent, test;
       LLLLL_Result result;

       public EvbelixThread_APICheck_actor4(L1_L1__S1_L1__S2__S2_Test parent, L1_L1__S1_L1__S2__S2_Test test, LLLLL_Result result) {
           super("EvbelixThread_APICheck_actor4");
           this.parent = parent;
           this.test = test;
           this.result = result;
       }

       @Override
       public void internalRun() {
           test.actor4();
       }

       @Override
       public void purge() {
           parent = null;
           test = null;
           result = null;
       }
   }

   /**
    * Starts all four actors on one instance at once, then joins them in order 1 to 4. A throwable
    * stored by a thread is rethrown as soon as that thread is joined, so later threads are then
    * neither joined nor purged here.
    */
   private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
       L1_L1__S1_L1__S2__S2_Test test = new L1_L1__S1_L1__S2__S2_Test();
       LLLLL_Result result = new LLLLL_Result();

       VoidThread t1_actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
       VoidThread t2_actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
       VoidThread t3_actor3 = new EvbelixThread_APICheck_actor3(null, test, result);
       VoidThread t4_actor4 = new EvbelixThread_APICheck_actor4(null, test, result);

       t1_actor1.start();
       t2_actor2.start();
       t3_actor3.start();
       t4_actor4.start();

       t1_actor1.join();
       if (t1_actor1.throwable() != null) {
           throw t1_actor1.throwable();
       }
       t1_actor1.purge();
       t2_actor2.join();
       if (t2_actor2.throwable() != null) {
           throw t2_actor2.throwable();
       }
       t2_actor2.purge();
       t3_actor3.join();
       if (t3_actor3.throwable() != null) {
           throw t3_actor3.throwable();
       }
       t3_actor3.purge();
       t4_actor4.join();
       if (t4_actor4.throwable() != null) {
           throw t4_actor4.throwable();
       }
       t4_actor4.purge();

       // arbiter runs only after every join, so it sees the effects of all four actors before the
       // outcome is recorded once.
       test.arbiter(result);

       counter.record(result, 1);
   }

   // --- Resource estimation tests goes below ---

   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
       /**
        * Loops over the first size entries of both arrays, so each array must hold at least size
        * elements.
        */
       L1_L1__S1_L1__S2__S2_Test[] tests;
       LLLLL_Result[] results;
       int size;

       public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, int size) {
           super("EvbelixThread_ResourceCheck_actor1");
           this.tests = tests;
           this.results = results;
           this.size = size;
       }

       @Override
       public long internalRun() {
           // The difference between two readings taken around the loop becomes this thread's
           // result(), which TestResourceEstimator adds into objects[0].
           long before = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor1(tests, results, size);
           long after = AllocProfileSupport.getAllocatedBytes();
           return (after - before);
       }

       private void evbelix_check_actor1(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, int size) {
           for (int c = 0; c < size; c++) {
               L1_L1__S1_L1__S2__S2_Test t = tests[c];
               LLLLL_Result r = results[c];
               t.actor1(r);
           }
       }

       @Override
       public void purge() {
           tests = null;
           results = null;
       }
   }

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
       L1_L1__S1_L1__S2__S2_Test[] tests;
       LLLLL_Result[] results;
       int size;

       public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, int size) {
           super("EvbelixThread_ResourceCheck_actor2");
           this.tests = tests;
           this.results = results;
           this.size = size;
       }

       @Override
       public long internalRun() {
           long before = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor2(tests, results, size);
           long after = AllocProfileSupport.getAllocatedBytes();
           return (after - before);
       }

       private void evbelix_check_actor2(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, int size) {
           for (int c = 0; c < size; c++) {
               L1_L1__S1_L1__S2__S2_Test t = tests[c];
               LLLLL_Result r = results[c];
               t.actor2(r);
           }
       }

       @Override
       public void purge() {
           tests = null;
           results = null;
       }
   }

   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
       L1_L1__S1_L1__S2__S2_Test[] tests;
       LLLLL_Result[] results;
       int size;

       public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, int size) {
           super("EvbelixThread_ResourceCheck_actor3");
           this.tests = tests;
           this.results = results;
           this.size = size;
       }

       @Override
       public long internalRun() {
           long before = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor3(tests, results, size);
           long after = AllocProfileSupport.getAllocatedBytes();
           return (after - before);
       }

       /**
        * Only the tests array is read here, because actor3 takes no result.
        */
       private void evbelix_check_actor3(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, int size) {
           for (int c = 0; c < size; c++) {
               L1_L1__S1_L1__S2__S2_Test t = tests[c];
               t.actor3();
           }
       }

       @Override
       public void purge() {
           tests = null;
           results = null;
       }
   }

   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
       L1_L1__S1_L1__S2__S2_Test[] tests;
       LLLLL_Result[] results;
       int size;

       public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, int size) {
           super("EvbelixThread_ResourceCheck_actor4");
           this.tests = tests;
           this.results = results;
           this.size = size;
       }

       @Override
       public long internalRun() {
           long before = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor4(tests, results, size);
           long after = AllocProfileSupport.getAllocatedBytes();
           return (after - before);
       }

       /**
        * Like actor3, this loop passes no result; the results field is kept only so purge can
        * clear it.
        */
       private void evbelix_check_actor4(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, int size) {
           for (int c = 0; c < size; c++) {
               L1_L1__S1_L1__S2__S2_Test t = tests[c];
               t.actor4();
           }
       }

       @Override
       public void purge() {
           tests = null;
           results = null;
       }
   }

   /**
    * Passed to config.adjustStrideCount. Each runWith call adds allocated bytes to objects[0] and
    * elapsed nanoseconds to objects[1], and also records every outcome into the sanity-check
    * counter.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
       final Counter<LLLLL_Result> counter;

       public TestResourceEstimator(Counter<LLLLL_Result> counter) {
           this.counter = counter;
       }

       @Override
       public void runWith(int size, long[] objects) {
           // t is the start time. dt is taken once at the end, so it covers allocation, the four
           // threads, arbitration and recording together.
           long t = System.nanoTime();
           long dt = 0;

           // These readings on the calling thread bracket the whole run, including the array
           // allocation below. The delta is added to objects[0] on top of the four per-thread
           // deltas.
           long before = AllocProfileSupport.getAllocatedBytes();
           L1_L1__S1_L1__S2__S2_Test[] tests = new L1_L1__S1_L1__S2__S2_Test[size];
           LLLLL_Result[] results = new LLLLL_Result[size];
           for (int c = 0; c < size; c++) {
               L1_L1__S1_L1__S2__S2_Test t1 = new L1_L1__S1_L1__S2__S2_Test();
               LLLLL_Result r = new LLLLL_Result();
               tests[c] = t1;
               results[c] = r;
           }

           // Each thread walks the full arrays of size entries, so every instance receives all
           // four actors.
           LongThread t1_actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
           LongThread t2_actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
           LongThread t3_actor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
           LongThread t4_actor4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);

           t1_actor1.start();
           t2_actor2.start();
           t3_actor3.start();
           t4_actor4.start();

           // If a join is interrupted, that thread's bytes are not added and it is not purged, so
           // the estimate just comes out lower instead of failing.
           try {
               t1_actor1.join();
               objects[0] += t1_actor1.result();
               t1_actor1.purge();
           } catch (InterruptedException e) {
               // do nothing at this point, since we are estimating resources
           }
           try {
               t2_actor2.join();
               objects[0] += t2_actor2.result();
               t2_actor2.purge();
           } catch (InterruptedException e) {
               // do nothing at this point, since we are estimating resources
           }
           try {
               t3_actor3.join();
               objects[0] += t3_actor3.result();
               t3_actor3.purge();
           } catch (InterruptedException e) {
               // do nothing at this point, since we are estimating resources
           }
           try {
               t4_actor4.join();
               objects[0] += t4_actor4.result();
               t4_actor4.purge();
           } catch (InterruptedException e) {
               // do nothing at this point, since we are estimating resources
           }

           // Arbitration waits until all four joins have been attempted, so each instance is
           // judged after its actors ran.
           for (int c = 0; c < size; c++) {
               tests[c].arbiter(results[c]);
           }

           // Outcomes go into the same counter the sanity check was given, so estimator runs add
           // to its tallies.
           for (int c = 0; c < size; c++) {
               LLLLL_Result r = results[c];
               counter.record(r, 1);
           }

           dt += System.nanoTime() - t;
           long after = AllocProfileSupport.getAllocatedBytes();
           objects[0] += (after - before);
           objects[1] += dt;
       }

   }

   private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
      // The config decides which sizes runWith is called with and how the returned totals shape
      // strideCount.
      config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   // --- Concurrency testing goes below ---

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // For example, strideSize 256 and strideCount 40 give 10240 instance pairs, and each
        // thread later consumes a quarter of them, 2560.
        int size = config.strideSize * config.strideCount;
        L1_L1__S1_L1__S2__S2_Test[] tests = new L1_L1__S1_L1__S2__S2_Test[size];
        LLLLL_Result[] results = new LLLLL_Result[size];
        for (int c = 0; c < size; c++) {
            tests[c] = new L1_L1__S1_L1__S2__S2_Test();
            results[c] = new LLLLL_Result();
        }

        // The first round's sync is built with stopping false, and its count of 4 matches the four
        // threads added below and the step of 4 in each thread's checkpoint.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any thread starts, so a value left from an earlier run cannot end this
        // one early.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding is optional: any exception is ignored and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not care
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        // The single-test argument is null; every thread works only on the shared arrays.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));

        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }

        // With config.time of zero or less there is no sleep, and stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Stop. Do not care.
            }
        }

        // Threads see this flag only through the stopping value of a WorkerSync created after this
        // store. They keep running rounds until they finish one on such an instance.
        control.stopping = true;

        // The threads may still be running when returned; their counters come from their
        // internalRun results.
        return threads;
    }

    /**
     * An inner class, because it reads config, control and the workerSync field of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
       L1_L1__S1_L1__S2__S2_Test[] tests;
       LLLLL_Result[] results;
       L1_L1__S1_L1__S2__S2_Test test;

       public EvbelixThread_actor1(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, L1_L1__S1_L1__S2__S2_Test test) {
           super("EvbelixThread_actor1");
           this.tests = tests;
           this.results = results;
           this.test = test;
       }

       @Override
       public Counter<LLLLL_Result> internalRun() {
           return evbelix_iteration_actor1();
       }

       private Counter<LLLLL_Result> evbelix_iteration_actor1() {
           // Since size is strideSize * strideCount, the stride loop below runs exactly
           // strideCount times and every slice [c, c + stride) lies within the arrays.
           int size = config.strideSize * config.strideCount;
           int stride = config.strideSize;

           // The counter below is local to the current thread.
           Counter<LLLLL_Result> counter = new Counter<>();

           if (config.localAffinity) {
               // Each actor thread binds to its own entry of localAffinityMap: index 0 here, and
               // 1, 2 and 3 for the other actors.
               AffinitySupport.bind(config.localAffinityMap[0]);
           }

           for (int e = 0; ; e++) {
               // Kept in a local, so every stride and the end-of-round steps of this round use the
               // same WorkerSync, even after another thread replaces the field.
               WorkerSync sync = workerSync;

               int checkpoint = 0;
               for (int c = 0; c < size; c += stride) {
                   evbelix_stride_actor1(c, c + stride);
                   // The checkpoint grows by the thread count per stride, so after the k-th stride
                   // it is 4k; for strideCount 3 the values passed are 4, 8 and 12.
                   checkpoint += 4;
                   sync.awaitCheckpoint(checkpoint);
               }

               // The decision comes from this round's sync rather than from control.stopping, so
               // all threads that share this sync decide from the same object.
               final boolean evbelix_is_stopping = sync.stopping;
               if (evbelix_is_stopping) {
                   // Thread 0 consumes indices [0, size / 4) a final time, with no reset, and then
                   // leaves the loop.
                   evbelix_ni_consume_final(counter, tests, results, null, size, 0);
                   break;
               } else {
                    // Arbitrates and records this thread's quarter, then nulls the fields so the
                    // instances can be reused in the next round.
                    evbelix_consume_reinit(counter, tests, results, null, size, 0);
               }

               // Only the thread for which tryStartUpdate returns true installs a new WorkerSync,
               // which copies the current control.stopping. The other threads skip straight to
               // postUpdate.
               if (sync.tryStartUpdate()) {
                   workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
               } else {
                   // Lost the race, force reload to complete its own job.
               }

               // Called on the old sync by every thread, whether or not it installed the
               // replacement.
               sync.postUpdate();
           }

           return counter;
       }

       private void evbelix_stride_actor1(int from, int to) {
           L1_L1__S1_L1__S2__S2_Test[] tests = this.tests;
           LLLLL_Result[] results = this.results;

           for (int c = from; c < to; c++) {
               L1_L1__S1_L1__S2__S2_Test test = tests[c];
               LLLLL_Result r = results[c];
               int evbelix_trap = r.evbelix_trap;
               test.actor1(r);
           }
       }

       @Override
       public void purge() {
           tests = null;
           results = null;
           test = null;
       }
   }

   public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
       L1_L1__S1_L1__S2__S2_Test[] tests;
       LLLLL_Result[] results;
       L1_L1__S1_L1__S2__S2_Test test;

       public EvbelixThread_actor2(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, L1_L1__S1_L1__S2__S2_Test test) {
           super("EvbelixThread_actor2");
           this.tests = tests;
           this.results = results;
           this.test = test;
       }

       @Override
       public Counter<LLLLL_Result> internalRun() {
           return evbelix_iteration_actor2();
       }

       private Counter<LLLLL_Result> evbelix_iteration_actor2() {
           int size = config.strideSize * config.strideCount;
           int stride = config.strideSize;

           // The counter below is local to the current thread.
           Counter<LLLLL_Result> counter = new Counter<>();

           if (config.localAffinity) {
               // Thread index 1: binds to the second affinity entry and, below, consumes the
               // second quarter of the arrays.
               AffinitySupport.bind(config.localAffinityMap[1]);
           }

           for (int e = 0; ; e++) {
               WorkerSync sync = workerSync;

               int checkpoint = 0;
               for (int c = 0; c < size; c += stride) {
                   evbelix_stride_actor2(c, c + stride);
                   checkpoint += 4;
                   sync.awaitCheckpoint(checkpoint);
               }

               final boolean evbelix_is_stopping = sync.stopping;
               if (evbelix_is_stopping) {
                   // For tid 1 the final chunk is [size / 4, 2 * size / 4).
                   evbelix_ni_consume_final(counter, tests, results, null, size, 1);
                   break;
               } else {
                    evbelix_consume_reinit(counter, tests, results, null, size, 1);
               }

               if (sync.tryStartUpdate()) {
                   workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
               } else {
                   // Lost the race, force reload to complete its own job.
               }

               sync.postUpdate();
           }

           return counter;
       }

       private void evbelix_stride_actor2(int from, int to) {
           L1_L1__S1_L1__S2__S2_Test[] tests = this.tests;
           LLLLL_Result[] results = this.results;

           for (int c = from; c < to; c++) {
               L1_L1__S1_L1__S2__S2_Test test = tests[c];
               LLLLL_Result r = results[c];
               int evbelix_trap = r.evbelix_trap;
               test.actor2(r);
           }
       }

       @Override
       public void purge() {
           tests = null;
           results = null;
           test = null;
       }
   }

   public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
       L1_L1__S1_L1__S2__S2_Test[] tests;
       LLLLL_Result[] results;
       L1_L1__S1_L1__S2__S2_Test test;

       public EvbelixThread_actor3(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, L1_L1__S1_L1__S2__S2_Test test) {
           super("EvbelixThread_actor3");
           this.tests = tests;
           this.results = results;
           this.test = test;
       }

       @Override
       public Counter<LLLLL_Result> internalRun() {
           return evbelix_iteration_actor3();
       }

       private Counter<LLLLL_Result> evbelix_iteration_actor3() {
           int size = config.strideSize * config.strideCount;
           int stride = config.strideSize;

           // The counter below is local to the current thread.
           Counter<LLLLL_Result> counter = new Counter<>();

           if (config.localAffinity) {
               // Thread index 2 takes the third affinity entry and the third quarter of the arrays
               // at each round's end.
               AffinitySupport.bind(config.localAffinityMap[2]);
           }

           for (int e = 0; ; e++) {
               WorkerSync sync = workerSync;

               int checkpoint = 0;
               for (int c = 0; c < size; c += stride) {
                   evbelix_stride_actor3(c, c + stride);
                   checkpoint += 4;
                   sync.awaitCheckpoint(checkpoint);
               }

               final boolean evbelix_is_stopping = sync.stopping;
               if (evbelix_is_stopping) {
                   evbelix_ni_consume_final(counter, tests, results, null, size, 2);
                   break;
               } else {
                    evbelix_consume_reinit(counter, tests, results, null, size, 2);
               }

               if (sync.tryStartUpdate()) {
                   workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
               } else {
                   // Lost the race, force reload to complete its own job.
               }

               sync.postUpdate();
           }

           return counter;
       }

       private void evbelix_stride_actor3(int from, int to) {
           L1_L1__S1_L1__S2__S2_Test[] tests = this.tests;
           LLLLL_Result[] results = this.results;

           for (int c = from; c < to; c++) {
               // actor3 runs without a result, so only the tests array is touched during a stride.
               tests[c].actor3();
           }
       }

       @Override
       public void purge() {
           tests = null;
           results = null;
           test = null;
       }
   }

   public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
       L1_L1__S1_L1__S2__S2_Test[] tests;
       LLLLL_Result[] results;
       L1_L1__S1_L1__S2__S2_Test test;

       public EvbelixThread_actor4(L1_L1__S1_L1__S2__S2_Test[] tests, LLLLL_Result[] results, L1_L1__S1_L1__S2__S2_Test test) {
           super("EvbelixThread_actor4");
           this.tests = tests;
           this.results = results;
           this.test = test;
       }

       @Override
       public Counter<LLLLL_Result> internalRun() {
           return evbelix_iteration_actor4();
       }

       private Counter<LLLLL_Result> evbelix_iteration_actor4() {
           int size = config.strideSize * config.strideCount;
           int stride = config.strideSize;

           // The counter below is local to the current thread.
           Counter<LLLLL_Result> counter = new Counter<>();

           if (config.localAffinity) {
               // Thread index 3 takes the last affinity entry and the last quarter, whose end
               // bound (4 * size) / 4 is exactly size.
               AffinitySupport.bind(config.localAffinityMap[3]);
           }

           for (int e = 0; ; e++) {
               WorkerSync sync = workerSync;

               int checkpoint = 0;
               for (int c = 0; c < size; c += stride) {
                   evbelix_stride_actor4(c, c + stride);
                   checkpoint += 4;
                   sync.awaitCheckpoint(checkpoint);
               }

               final boolean evbelix_is_stopping = sync.stopping;
               if (evbelix_is_stopping) {
                   evbelix_ni_consume_final(counter, tests, results, null, size, 3);
                   break;
               } else {
                    evbelix_consume_reinit(counter, tests, results, null, size, 3);
               }

               if (sync.tryStartUpdate()) {
                   workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
               } else {
                   // Lost the race, force reload to complete its own job.
               }

               sync.postUpdate();
           }

           return counter;
       }

       private void evbelix_stride_actor4(int from, int to) {
           L1_L1__S1_L1__S2__S2_Test[] tests = this.tests;
           LLLLL_Result[] results = this.results;

           for (int c = from; c < to; c++) {
               // As with actor3, no result is passed, so the stride loop touches only the tests
               // array.
               tests[c].actor4();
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
    * Chunk bounds tid * size / 4 and (tid + 1) * size / 4 share their rounding, so the four chunks
    * tile the arrays with no gap or overlap. For size 10 the chunks are [0,2), [2,5), [5,7) and
    * [7,10). The test parameter is not read.
    */
   public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L1__S1_L1__S2__S2_Test[] tests,
           LLLLL_Result[] results, L1_L1__S1_L1__S2__S2_Test test, int size, int tid) {
        int chunkStart = tid * size / 4;
        int chunkEnd = (tid + 1) * size / 4;

            // No fields are reset here because no round follows, and each instance is arbitrated
            // and recorded exactly once by the thread owning its chunk.
            for (int c = chunkStart; c < chunkEnd; c++) {
                L1_L1__S1_L1__S2__S2_Test t = tests[c];
                LLLLL_Result r = results[c];
                t.arbiter(r);
                counter.record(r, 1);

            }
        }

    /**
     * Uses the same chunk split as evbelix_ni_consume_final, so every instance is consumed by
     * exactly one thread per round, after all strides of that round have passed their checkpoints.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L1__S1_L1__S2__S2_Test[] tests,
            LLLLL_Result[] results, L1_L1__S1_L1__S2__S2_Test test, int size, int tid) {
            int chunkStart = tid * size / 4;
            int chunkEnd = (tid + 1) * size / 4;

                for (int c = chunkStart; c < chunkEnd; c++) {
                    LLLLL_Result r = results[c];
                    L1_L1__S1_L1__S2__S2_Test t = tests[c];
                    // arbiter and counter.record both run before r's fields are nulled, so the
                    // recorded outcome reflects what the actors wrote this round.
                    t.arbiter(r);
                    // Resetting the shared fields x1 and x2 to null means the next round's actors
                    // start from the same null state each time.
                    t.x1 = null;
                    t.x2 = null;
                    counter.record(r, 1);

                    // All five result slots are cleared, so a slot that no actor or arbiter writes
                    // next round reads as null rather than a stale value.
                    r.r1 = null;
                    r.r2 = null;
                    r.r3 = null;
                    r.r4 = null;
                    r.r5 = null;

                }
            }

}
