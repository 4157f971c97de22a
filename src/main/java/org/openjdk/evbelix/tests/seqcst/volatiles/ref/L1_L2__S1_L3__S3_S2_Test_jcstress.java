/*
 * Drives the three-actor test on many state/result pairs at once and tallies the outcomes in
 * Counter objects. internalRun allocates size = strideSize * strideCount pairs, starts one
 * CounterThread per actor, sleeps config.time milliseconds and then raises control.stopping. Each
 * actor thread runs its actor over every stride in order and waits on the shared WorkerSync after
 * each stride. After a full pass, each thread runs the arbiter on its own third of the array,
 * records it and resets it. One thread then installs a fresh WorkerSync that carries the current
 * stopping flag. sanityCheck first runs each actor once on its own thread, then lets a resource
 * estimator set the stride count.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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

public final class L1_L2__S1_L3__S3_S2_Test_jcstress extends Runner<LLLLLL_Result> {
  /**
   * Read afresh at the top of every pass by all three actor threads and replaced by whichever one
   * wins tryStartUpdate; volatile makes the new object visible to the other two.
   */
  volatile WorkerSync workerSync;

  public L1_L2__S1_L3__S3_S2_Test_jcstress(ForkedTestConfig config) {
     super(config);
  }

  @Override
  public void sanityCheck(Counter<LLLLLL_Result> counter) throws Throwable {
     // The API check runs first, so an actor that throws fails the test before any sizing run
     // starts.
     this.evbelix_sanityCheck_API(counter);
     this.evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs each actor once on its own thread against one shared state and result. It joins the
   * threads in actor order and rethrows the first Throwable it finds. Only when all three finish
   * cleanly does it run the arbiter and record the one result.
   */
  private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> counter) throws Throwable {
     L1_L2__S1_L3__S3_S2_Test test = new L1_L2__S1_L3__S3_S2_Test();
     LLLLLL_Result result = new LLLLLL_Result();
     // The state goes in the second constructor slot, the one internalRun calls; the first slot is
     // passed null here.
     VoidThread thread1 = new L1_L2__S1_L3__S3_S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, test, result);
     VoidThread thread2 = new L1_L2__S1_L3__S3_S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, test, result);
     VoidThread thread3 = new L1_L2__S1_L3__S3_S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, test, result);
     thread1.start();
     thread2.start();
     thread3.start();
     thread1.join();
     if(thread1.throwable() != null) {
        throw thread1.throwable();
     } else {
        thread1.purge();
        thread2.join();
        if(thread2.throwable() != null) {
           throw thread2.throwable();
        } else {
           thread2.purge();
           thread3.join();
           if(thread3.throwable() != null) {
              throw thread3.throwable();
           } else {
              thread3.purge();
              // The arbiter runs only after all three joins, so it reads the fields after every
              // actor write has completed.
              test.arbiter(result);
              counter.record(result, 1L);
           }
        }
     }
  }

  private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> counter) throws Throwable {
     // The estimator records into the same counter, so the outcomes of its sizing runs are tallied
     // too.
     this.config.adjustStrideCount(new L1_L2__S1_L3__S3_S2_Test_jcstress.TestResourceEstimator(counter));
  }

  // Each of the three actors consumes its own third of the results.
  public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> counter, L1_L2__S1_L3__S3_S2_Test[] tests, LLLLLL_Result[] results, L1_L2__S1_L3__S3_S2_Test test, int size, int actorIndex) {
     // Integer division splits [0, size) into three contiguous slices that together cover every
     // index once; for size = 10, actor 0 gets 0..3, actor 1 gets 3..6 and actor 2 gets 6..10, so
     // the last slice takes the remainder.
     int from = actorIndex * size / 3;
     int to = (actorIndex + 1) * size / 3;

     for(int index = from; index < to; ++index) {
        LLLLLL_Result result = results[index];
        // This is the last pass, so the state and result are left as they are rather than reset.
        tests[index].arbiter(result);
        counter.record(result, 1L);
     }

  }

  /**
   * Same slice as the final consume, but after the arbiter reads the fields and the counter
   * records the result, both are put back to null so the next pass starts from the initial state.
   * The arbiter must run before the fields are cleared, and record must run before the result
   * slots are cleared.
   */
  public static void evbelix_consume_reinit(Counter<LLLLLL_Result> counter, L1_L2__S1_L3__S3_S2_Test[] tests, LLLLLL_Result[] results, L1_L2__S1_L3__S3_S2_Test test, int size, int actorIndex) {
     int from = actorIndex * size / 3;
     int to = (actorIndex + 1) * size / 3;

     for(int index = from; index < to; ++index) {
        LLLLLL_Result result = results[index];
        L1_L2__S1_L3__S3_S2_Test current = tests[index];
        current.arbiter(result);
        current.x1 = null;
        current.x2 = null;
        current.x3 = null;
        counter.record(result, 1L);
        result.r1 = null;
        result.r2 = null;
        result.r3 = null;
        result.r4 = null;
        result.r5 = null;
        result.r6 = null;
     }

  }

  @Override
  public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
     // One state/result pair per index; strides cut this array into strideCount blocks of
     // strideSize entries each.
     int size = this.config.strideSize * this.config.strideCount;
     L1_L2__S1_L3__S3_S2_Test[] tests = new L1_L2__S1_L3__S3_S2_Test[size];
     LLLLLL_Result[] results = new LLLLLL_Result[size];

     for(int index = 0; index < size; ++index) {
        tests[index] = new L1_L2__S1_L3__S3_S2_Test();
        results[index] = new LLLLLL_Result();
     }

     // The worker count of 3 matches the three actor threads, and each one adds 3 to its
     // checkpoint per stride. The sync starts with stopping false.
     this.workerSync = new WorkerSync(false, 3, this.config.spinLoopStyle);
     this.control.stopping = false;
     if(this.config.localAffinity) {
        try {
           // If binding fails, the exception is dropped and the run goes on without affinity.
           AffinitySupport.tryBind();
        } catch (Exception e) {
           ;
        }
     }

     ArrayList<CounterThread<LLLLLL_Result>> threads = new ArrayList<>(3);
     threads.add(new L1_L2__S1_L3__S3_S2_Test_jcstress.EvbelixThread_actor1(tests, results, null));
     threads.add(new L1_L2__S1_L3__S3_S2_Test_jcstress.EvbelixThread_actor2(tests, results, null));
     threads.add(new L1_L2__S1_L3__S3_S2_Test_jcstress.EvbelixThread_actor3(tests, results, null));
     Iterator<CounterThread<LLLLLL_Result>> iterator = threads.iterator();

     while(iterator.hasNext()) {
        CounterThread<LLLLLL_Result> thread = iterator.next();
        thread.start();
     }

     // With time 0 or less there is no sleep, and stopping is raised right after the threads
     // start.
     if(this.config.time > 0) {
        try {
           TimeUnit.MILLISECONDS.sleep(this.config.time);
        } catch (InterruptedException e) {
           ;
        }
     }

     // Threads do not read this flag directly. It reaches them through the next WorkerSync a
     // thread builds from control.stopping, so they stop after finishing the pass that follows.
     this.control.stopping = true;
     return threads;
  }

  /**
   * Runner thread for actor1; it owns slice 0 of the arrays and affinity slot 0.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
     L1_L2__S1_L3__S3_S2_Test[] ss;
     LLLLLL_Result[] rs;
     L1_L2__S1_L3__S3_S2_Test test;

     public EvbelixThread_actor1(L1_L2__S1_L3__S3_S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_L3__S3_S2_Test test) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
     }

     @Override
     public Counter<LLLLLL_Result> internalRun() {
        return this.evbelix_iteration_actor1();
     }

     /**
      * Each loop turn is one pass over all strides with a single WorkerSync. The thread leaves the
      * loop only when that sync says stopping, and it then returns its counter.
      */
     private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
        int size = L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.strideSize * L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.strideCount;
        int strideSize = L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.strideSize;
        Counter<LLLLLL_Result> counter = new Counter<>();
        if(L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.localAffinity) {
           AffinitySupport.bind(L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.localAffinityMap[0]);
        }

        while(true) {
           // Taken once per pass, so the whole pass waits on one sync object even if another
           // thread swaps the field midway.
           WorkerSync sync = L1_L2__S1_L3__S3_S2_Test_jcstress.this.workerSync;
           int checkpoint = 0;

           // Since size is strideSize * strideCount, the strides tile the array exactly. With
           // strideCount 4, the thread waits at checkpoints 3, 6, 9 and 12.
           for(int start = 0; start < size; start += strideSize) {
              this.evbelix_stride_actor1(start, start + strideSize);
              checkpoint += 3;
              sync.awaitCheckpoint(checkpoint);
           }

           // The stop decision comes from the sync of this pass, so all three threads take the
           // same branch for the same pass.
           if(sync.stopping) {
              L1_L2__S1_L3__S3_S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 0);
              return counter;
           }

           // Each thread resets only its own third, so the three resets touch disjoint indices.
           L1_L2__S1_L3__S3_S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 0);
           // Only the thread whose tryStartUpdate succeeds builds the next sync; it copies
           // control.stopping into it.
           if(sync.tryStartUpdate()) {
              L1_L2__S1_L3__S3_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1_L3__S3_S2_Test_jcstress.this.control.stopping, 3, L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.spinLoopStyle);
           }

           // Every thread calls postUpdate on the old sync, whether or not it built the new one.
           sync.postUpdate();
        }
     }

     /**
      * Runs actor1 on each index in [from, to), writing its reads into that index's result.
      */
     private void evbelix_stride_actor1(int from, int to) {
        L1_L2__S1_L3__S3_S2_Test[] ss = this.ss;
        LLLLLL_Result[] rs = this.rs;

        for(int index = from; index < to; ++index) {
           L1_L2__S1_L3__S3_S2_Test current = ss[index];
           LLLLLL_Result result = rs[index];
           int evbelix_trap = result.evbelix_trap;
           current.actor1(result);
        }

     }

     /**
      * Drops the array references so the thread object no longer holds them.
      */
     @Override
     public void purge() {
        this.ss = null;
        this.rs = null;
        this.test = null;
     }
  }

  /**
   * Runner thread for actor2; it is the same as actor1's runner but owns slice 1 and affinity slot
   * 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
     L1_L2__S1_L3__S3_S2_Test[] ss;
     LLLLLL_Result[] rs;
     L1_L2__S1_L3__S3_S2_Test test;

     public EvbelixThread_actor2(L1_L2__S1_L3__S3_S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_L3__S3_S2_Test test) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
     }

     @Override
     public Counter<LLLLLL_Result> internalRun() {
        return this.evbelix_iteration_actor2();
     }

     /**
      * Same pass, checkpoint and update cycle as actor1's loop, with actor index 1.
      */
     private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
        int size = L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.strideSize * L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.strideCount;
        int strideSize = L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.strideSize;
        Counter<LLLLLL_Result> counter = new Counter<>();
        if(L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.localAffinity) {
           AffinitySupport.bind(L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.localAffinityMap[1]);
        }

        while(true) {
           WorkerSync sync = L1_L2__S1_L3__S3_S2_Test_jcstress.this.workerSync;
           int checkpoint = 0;

           for(int start = 0; start < size; start += strideSize) {
              this.evbelix_stride_actor2(start, start + strideSize);
              checkpoint += 3;
              sync.awaitCheckpoint(checkpoint);
           }

           // Stopping on this pass: actor2's runner consumes slice 1 without resetting it and
           // returns.
           if(sync.stopping) {
              L1_L2__S1_L3__S3_S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 1);
              return counter;
           }

           L1_L2__S1_L3__S3_S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 1);
           if(sync.tryStartUpdate()) {
              L1_L2__S1_L3__S3_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1_L3__S3_S2_Test_jcstress.this.control.stopping, 3, L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.spinLoopStyle);
           }

           sync.postUpdate();
        }
     }

     /**
      * Runs actor2 on each index in [from, to); it stores x1 and reads x3 into r1.
      */
     private void evbelix_stride_actor2(int from, int to) {
        L1_L2__S1_L3__S3_S2_Test[] ss = this.ss;
        LLLLLL_Result[] rs = this.rs;

        for(int index = from; index < to; ++index) {
           L1_L2__S1_L3__S3_S2_Test current = ss[index];
           LLLLLL_Result result = rs[index];
           int evbelix_trap = result.evbelix_trap;
           current.actor2(result);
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
   * Runner thread for actor3; it owns slice 2 and affinity slot 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
     L1_L2__S1_L3__S3_S2_Test[] ss;
     LLLLLL_Result[] rs;
     L1_L2__S1_L3__S3_S2_Test test;

     public EvbelixThread_actor3(L1_L2__S1_L3__S3_S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__S1_L3__S3_S2_Test test) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
     }

     @Override
     public Counter<LLLLLL_Result> internalRun() {
        return this.evbelix_iteration_actor3();
     }

     /**
      * Same pass, checkpoint and update cycle as the other runners, with actor index 2.
      */
     private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
        int size = L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.strideSize * L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.strideCount;
        int strideSize = L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.strideSize;
        Counter<LLLLLL_Result> counter = new Counter<>();
        if(L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.localAffinity) {
           AffinitySupport.bind(L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.localAffinityMap[2]);
        }

        while(true) {
           WorkerSync sync = L1_L2__S1_L3__S3_S2_Test_jcstress.this.workerSync;
           int checkpoint = 0;

           for(int start = 0; start < size; start += strideSize) {
              this.evbelix_stride_actor3(start, start + strideSize);
              checkpoint += 3;
              sync.awaitCheckpoint(checkpoint);
           }

           if(sync.stopping) {
              L1_L2__S1_L3__S3_S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 2);
              return counter;
           }

           L1_L2__S1_L3__S3_S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 2);
           if(sync.tryStartUpdate()) {
              L1_L2__S1_L3__S3_S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1_L3__S3_S2_Test_jcstress.this.control.stopping, 3, L1_L2__S1_L3__S3_S2_Test_jcstress.this.config.spinLoopStyle);
           }

           sync.postUpdate();
        }
     }

     /**
      * actor3 takes no result, so only the state array is indexed here.
      */
     private void evbelix_stride_actor3(int from, int to) {
        L1_L2__S1_L3__S3_S2_Test[] ss = this.ss;
        LLLLLL_Result[] rs = this.rs;

        for(int index = from; index < to; ++index) {
           ss[index].actor3();
        }

     }

     /**
      * Clears the same three references as the other runners.
      */
     @Override
     public void purge() {
        this.ss = null;
        this.rs = null;
        this.test = null;
     }
  }

  /**
   * Sizing run used to adjust the stride count. It measures one full pass over size fresh pairs,
   * with each actor on its own thread.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
     final Counter<LLLLLL_Result> counter;

     public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
        this.counter = counter;
     }

     @Override
     public void runWith(int size, long[] totals) {
        long startTime = System.nanoTime();
        long startBytes = AllocProfileSupport.getAllocatedBytes();
        L1_L2__S1_L3__S3_S2_Test[] tests = new L1_L2__S1_L3__S3_S2_Test[size];
        LLLLLL_Result[] results = new LLLLLL_Result[size];

        for(int index = 0; index < size; ++index) {
           L1_L2__S1_L3__S3_S2_Test test = new L1_L2__S1_L3__S3_S2_Test();
           results[index] = new LLLLLL_Result();
           tests[index] = test;
        }

        LongThread thread1 = new L1_L2__S1_L3__S3_S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(tests, results, size);
        LongThread thread2 = new L1_L2__S1_L3__S3_S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(tests, results, size);
        LongThread thread3 = new L1_L2__S1_L3__S3_S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(tests, results, size);
        thread1.start();
        thread2.start();
        thread3.start();

        // If a join is interrupted, the exception is swallowed and that worker's bytes are not
        // added to totals[0].
        try {
           thread1.join();
           totals[0] += thread1.result();
           thread1.purge();
        } catch (InterruptedException e) {
           ;
        }

        try {
           thread2.join();
           totals[0] += thread2.result();
           thread2.purge();
        } catch (InterruptedException e) {
           ;
        }

        try {
           thread3.join();
           totals[0] += thread3.result();
           thread3.purge();
        } catch (InterruptedException e) {
           ;
        }

        // The arbiter runs for every index only after all three workers have been joined.
        for(int index = 0; index < size; ++index) {
           tests[index].arbiter(results[index]);
        }

        // Recorded in a separate loop, after every arbiter call has finished.
        for(int index = 0; index < size; ++index) {
           this.counter.record(results[index], 1L);
        }

        long endTime = System.nanoTime();
        long endBytes = AllocProfileSupport.getAllocatedBytes();
        totals[0] += endBytes - startBytes;
        totals[1] += endTime - startTime;
     }
  }

  /**
   * Runs actor1 over all size indices on one thread and reports the bytes allocated during that
   * loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
     L1_L2__S1_L3__S3_S2_Test[] ss;
     LLLLLL_Result[] rs;
     int size;

     public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L3__S3_S2_Test[] ss, LLLLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
     }

     @Override
     public long internalRun() {
        long startBytes = AllocProfileSupport.getAllocatedBytes();
        this.evbelix_check_actor1(this.ss, this.rs, this.size);
        // The result is the allocated-byte count after the loop minus the count before it, which
        // the estimator adds to totals[0].
        return AllocProfileSupport.getAllocatedBytes() - startBytes;
     }

     private void evbelix_check_actor1(L1_L2__S1_L3__S3_S2_Test[] tests, LLLLLL_Result[] results, int size) {
        for(int index = 0; index < size; ++index) {
           tests[index].actor1(results[index]);
        }

     }

     @Override
     public void purge() {
        this.ss = null;
        this.rs = null;
     }
  }

  /**
   * Same as the actor1 resource thread, but it runs actor2 on each index.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
     L1_L2__S1_L3__S3_S2_Test[] ss;
     LLLLLL_Result[] rs;
     int size;

     public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L3__S3_S2_Test[] ss, LLLLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
     }

     @Override
     public long internalRun() {
        long startBytes = AllocProfileSupport.getAllocatedBytes();
        this.evbelix_check_actor2(this.ss, this.rs, this.size);
        return AllocProfileSupport.getAllocatedBytes() - startBytes;
     }

     private void evbelix_check_actor2(L1_L2__S1_L3__S3_S2_Test[] tests, LLLLLL_Result[] results, int size) {
        for(int index = 0; index < size; ++index) {
           tests[index].actor2(results[index]);
        }

     }

     @Override
     public void purge() {
        this.ss = null;
        this.rs = null;
     }
  }

  /**
   * Same as the actor1 resource thread, but it runs actor3, which uses only the state array.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
     L1_L2__S1_L3__S3_S2_Test[] ss;
     LLLLLL_Result[] rs;
     int size;

     public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L3__S3_S2_Test[] ss, LLLLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
     }

     @Override
     public long internalRun() {
        long startBytes = AllocProfileSupport.getAllocatedBytes();
        this.evbelix_check_actor3(this.ss, this.rs, this.size);
        return AllocProfileSupport.getAllocatedBytes() - startBytes;
     }

     private void evbelix_check_actor3(L1_L2__S1_L3__S3_S2_Test[] tests, LLLLLL_Result[] results, int size) {
        for(int index = 0; index < size; ++index) {
           tests[index].actor3();
        }

     }

     @Override
     public void purge() {
        this.ss = null;
        this.rs = null;
     }
  }

  /**
   * One-shot thread for the API check; it runs actor3 once on s.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
     L1_L2__S1_L3__S3_S2_Test t;
     L1_L2__S1_L3__S3_S2_Test s;
     LLLLLL_Result r;

     public EvbelixThread_APICheck_actor3(L1_L2__S1_L3__S3_S2_Test t, L1_L2__S1_L3__S3_S2_Test s, LLLLLL_Result r) {
        super("EvbelixThread_APICheck_actor3");
        this.t = t;
        this.s = s;
        this.r = r;
     }

     @Override
     public void internalRun() {
        this.s.actor3();
     }

     /**
      * Clears all three references so the checked state and result can be collected.
      */
     @Override
     public void purge() {
        this.t = null;
        this.s = null;
        this.r = null;
     }
  }

  /**
   * One-shot thread for the API check; it runs actor2 once on s, writing into r.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
     L1_L2__S1_L3__S3_S2_Test t;
     L1_L2__S1_L3__S3_S2_Test s;
     LLLLLL_Result r;

     public EvbelixThread_APICheck_actor2(L1_L2__S1_L3__S3_S2_Test t, L1_L2__S1_L3__S3_S2_Test s, LLLLLL_Result r) {
        super("EvbelixThread_APICheck_actor2");
        this.t = t;
        this.s = s;
        this.r = r;
     }

     @Override
     public void internalRun() {
        this.s.actor2(this.r);
     }

     @Override
     public void purge() {
        this.t = null;
        this.s = null;
        this.r = null;
     }
  }

  /**
   * One-shot thread for the API check; it runs actor1 once on s, writing into r.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
     L1_L2__S1_L3__S3_S2_Test t;
     L1_L2__S1_L3__S3_S2_Test s;
     LLLLLL_Result r;

     public EvbelixThread_APICheck_actor1(L1_L2__S1_L3__S3_S2_Test t, L1_L2__S1_L3__S3_S2_Test s, LLLLLL_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t;
        this.s = s;
        this.r = r;
     }

     @Override
     public void internalRun() {
        this.s.actor1(this.r);
     }

     /**
      * Clears all three references; sanityCheck calls this after the join and before joining the
      * next thread.
      */
     @Override
     public void purge() {
        this.t = null;
        this.s = null;
        this.r = null;
     }
  }
}
