/*
 * Runs a four-thread stress test: each worker thread calls one of four actor methods over a shared
 * array of test instances, then an arbiter turns each instance's state into an II_Result that is
 * tallied in a Counter. sanityCheck first runs the actors once on a single instance and then
 * passes a resource estimator to the config for stride sizing. internalRun allocates strideSize *
 * strideCount instances, starts the workers, sleeps for the configured time and raises the stop
 * flag. Workers advance stride by stride in lockstep through a shared WorkerSync, which is
 * replaced after every round. Each worker then consumes and resets its own quarter of the arrays.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class S1__S1_S2_S2__S2__S2_Test_jcstress extends Runner<II_Result> {

   /**
    * Replaced between rounds by whichever worker wins tryStartUpdate; it is volatile so the other
    * workers read the new instance when they start their next round.
    */
   volatile WorkerSync workerSync;


   public S1__S1_S2_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   @Override
   public void sanityCheck(Counter<II_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs actor1 once on the shared instance s; the API check always passes null for t, and r is
    * only held so purge can drop it.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      S1__S1_S2_S2__S2__S2_Test t;
      S1__S1_S2_S2__S2__S2_Test s;
      II_Result r;

       public EvbelixThread_APICheck_actor1(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
       }

       @Override
       public void internalRun() {
            s.actor1();
       }

       /**
        * Called after join so the finished thread no longer holds the test instance or the result.
        */
       @Override
       public void purge() {
            t = null;
           s = null;
           r = null;
       }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      S1__S1_S2_S2__S2__S2_Test t;
      S1__S1_S2_S2__S2__S2_Test s;
      II_Result r;

       public EvbelixThread_APICheck_actor2(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, II_Result r) {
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
      S1__S1_S2_S2__S2__S2_Test t;
      S1__S1_S2_S2__S2__S2_Test s;
      II_Result r;

       public EvbelixThread_APICheck_actor3(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, II_Result r) {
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
      S1__S1_S2_S2__S2__S2_Test t;
      S1__S1_S2_S2__S2__S2_Test s;
      II_Result r;

       public EvbelixThread_APICheck_actor4(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, II_Result r) {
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
    * Runs every actor exactly once, each on its own thread, against one instance and one result,
    * then checks them with the arbiter; the outcome is recorded as a single sample.
    */
   private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
       S1__S1_S2_S2__S2__S2_Test t = new S1__S1_S2_S2__S2__S2_Test();
       II_Result r = new II_Result();

       VoidThread thread_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
       VoidThread thread_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
       VoidThread thread_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
       VoidThread thread_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        thread_actor1.start();
        thread_actor2.start();
        thread_actor3.start();
        thread_actor4.start();

            // Threads are joined in actor order, so if several fail, the throwable of the
            // lowest-numbered actor is rethrown and later threads are left unjoined.
            thread_actor1.join();
            if (thread_actor1.throwable() != null) throw thread_actor1.throwable();
            thread_actor1.purge();

            thread_actor2.join();
            if (thread_actor2.throwable() != null) throw thread_actor2.throwable();
            thread_actor2.purge();

            thread_actor3.join();
            if (thread_actor3.throwable() != null) throw thread_actor3.throwable();
            thread_actor3.purge();

            thread_actor4.join();
            if (thread_actor4.throwable() != null) throw thread_actor4.throwable();
            thread_actor4.purge();


       // The arbiter runs only after all four joins have returned.
       t.arbiter(r);
       counter.record(r, 1);
   }

   /**
    * Runs actor1 over the first size instances and reports the change in getAllocatedBytes across
    * that loop as its long result.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
   S1__S1_S2_S2__S2__S2_Test[] ss;
   II_Result[] rs;
   int size;

       public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor1");
           this.ss = ss;
           this.rs = rs;
           this.size = size;
       }

       @Override
       public long internalRun() {
           long start = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor1(ss, rs, size);
           return AllocProfileSupport.getAllocatedBytes() - start;
       }

   /**
    * The result array is accepted but not read here; only the instances are used.
    */
   private void evbelix_check_actor1(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] r, int size) {
       for (int i = 0; i < size; i++) {
           ss[i].actor1();
       }
   }
   @Override
   public void purge() {
       ss = null;
       rs = null;
   }
}

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
   S1__S1_S2_S2__S2__S2_Test[] ss;
   II_Result[] rs;
   int size;

       public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor2");
           this.ss = ss;
           this.rs = rs;
           this.size = size;
       }

       @Override
       public long internalRun() {
           long start = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor2(ss, rs, size);
           return AllocProfileSupport.getAllocatedBytes() - start;
       }

   private void evbelix_check_actor2(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] r, int size) {
       for (int i = 0; i < size; i++) {
           ss[i].actor2();
       }
   }
   @Override
   public void purge() {
       ss = null;
       rs = null;
   }
}

   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
   S1__S1_S2_S2__S2__S2_Test[] ss;
   II_Result[] rs;
   int size;

       public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor3");
           this.ss = ss;
           this.rs = rs;
           this.size = size;
       }

       @Override
       public long internalRun() {
           long start = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor3(ss, rs, size);
           return AllocProfileSupport.getAllocatedBytes() - start;
       }

   private void evbelix_check_actor3(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] r, int size) {
       for (int i = 0; i < size; i++) {
           ss[i].actor3();
       }
   }
   @Override
   public void purge() {
       ss = null;
       rs = null;
   }
}

   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
   S1__S1_S2_S2__S2__S2_Test[] ss;
   II_Result[] rs;
   int size;

       public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor4");
           this.ss = ss;
           this.rs = rs;
           this.size = size;
       }

       @Override
       public long internalRun() {
           long start = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor4(ss, rs, size);
           return AllocProfileSupport.getAllocatedBytes() - start;
       }

   private void evbelix_check_actor4(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] r, int size) {
       for (int i = 0; i < size; i++) {
           ss[i].actor4();
       }
   }
   @Override
   public void purge() {
       ss = null;
       rs = null;
   }
}


   /**
    * Performs one full trial at a given size so the config can estimate time and memory per
    * instance.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
       final Counter<II_Result> counter;

       public TestResourceEstimator(Counter<II_Result> counter) {
           this.counter = counter;
       }

       /**
        * Accumulates with += into results[0] (bytes) and results[1] (nanoseconds), so repeated
        * calls add up instead of overwriting.
        */
       @Override
       public void runWith(int size, long[] results) {
           long t1 = System.nanoTime();
           long m1 = AllocProfileSupport.getAllocatedBytes();

           // One fresh instance and one fresh result per slot, all built before any actor thread
           // starts.
           S1__S1_S2_S2__S2__S2_Test[] ss = new S1__S1_S2_S2__S2__S2_Test[size];
           II_Result[] rs = new II_Result[size];

           for (int i = 0; i < size; i++) {
               S1__S1_S2_S2__S2__S2_Test t = new S1__S1_S2_S2__S2__S2_Test();
               II_Result r = new II_Result();
               rs[i] = r;
               ss[i] = t;
           }

       // All four threads share the same arrays and each runs its own actor over every index.
       LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
       LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
       LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
       LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);


            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();
           // An interrupted join is swallowed: that thread's byte count is then not added and it
           // is not purged, and the next join still proceeds.
           try {
                threadActor1.join();
                results[0] += threadActor1.result();
                threadActor1.purge();
           } catch (InterruptedException e){}
           try {
                threadActor2.join();
                results[0] += threadActor2.result();
                threadActor2.purge();
           } catch (InterruptedException e){}
           try {
                threadActor3.join();
                results[0] += threadActor3.result();
                threadActor3.purge();
           } catch (InterruptedException e){}
           try {
                threadActor4.join();
                results[0] += threadActor4.result();
                threadActor4.purge();
           } catch (InterruptedException e){}

           // Arbiter calls and recording happen on the calling thread after all joins, one sample
           // per instance.
           for (int i = 0; i < size; i++) {
               ss[i].arbiter(rs[i]);
           }

           for (int i = 0; i < size; i++) {
               counter.record(rs[i], 1);
           }

           // The end timestamps cover setup, the actor threads, the arbiter and the recording.
           long t2 = System.nanoTime();
           long m2 = AllocProfileSupport.getAllocatedBytes();
           // This whole-run byte delta is added on top of the per-thread deltas summed above.
           results[0] += (m2 - m1);
           results[1] += (t2 - t1);
       }
   }
   /**
    * Hands the estimator to config.adjustStrideCount, which calls runWith with sizes of its
    * choosing.
    */
   private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
       config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   @Override
   public ArrayList<CounterThread<II_Result>> internalRun() {
      // For example, strideSize 100 and strideCount 5 give 500 instances, so each worker steps
      // through five strides of 100.
      int totalSize = (config.strideSize * config.strideCount);

      S1__S1_S2_S2__S2__S2_Test[] ss = new S1__S1_S2_S2__S2__S2_Test[totalSize];
      II_Result[] rs = new II_Result[totalSize];

      for (int i = 0; i < totalSize; i++) {
         S1__S1_S2_S2__S2__S2_Test s = new S1__S1_S2_S2__S2__S2_Test();
         ss[i] = s;
         rs[i] = new II_Result();
      }

      // Created with stopping false, so the first round always ends with a reinit and never with
      // the final consume.
      workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
      control.stopping = false;

      // Binding failure is ignored and the run continues unbound.
      if (config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            // do nothing
         }
      }

      // List order fixes each worker's index 0 to 3, which selects its affinity slot and its
      // quarter of the arrays.
      ArrayList<CounterThread<II_Result>> threads = new ArrayList(4);
      threads.add(new EvbelixThread_actor1(ss, rs, null));
      threads.add(new EvbelixThread_actor2(ss, rs, null));
      threads.add(new EvbelixThread_actor3(ss, rs, null));
      threads.add(new EvbelixThread_actor4(ss, rs, null));



        for (CounterThread<II_Result> thread : threads) {
            thread.start();
        }

      // With a time of zero or less there is no sleep, and the stop flag is raised immediately.
      if (config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {
            // do nothing
         }
      }
      // Workers do not read this flag directly; it only reaches them through the next WorkerSync
      // built in tryStartUpdate, so at least one more complete round runs after this point.
      control.stopping = true;

      // The threads are returned while still running.
      return threads;
   }
   /**
    * Last-round consume: runs the arbiter on this worker's slice and records each result without
    * resetting anything.
    */
   public static void evbelix_ni_consume_final(Counter<II_Result> consumer, S1__S1_S2_S2__S2__S2_Test[] insts, II_Result[] results, S1__S1_S2_S2__S2__S2_Test ref, int sz, int thread) {
      // Integer division splits sz into four contiguous, non-overlapping slices; for sz 10 the
      // bounds are 0, 2, 5, 7, 10, so threads 0 to 3 take 2, 3, 2 and 3 items.
      int low = (thread * sz)/4;
      int hgh = ((thread + 1) * sz)/4;


      for (int i = low; i < hgh; i++) {
         II_Result result = results[i];
         insts[i].arbiter(result);
         consumer.record(result, 1);
      }
   }

   /**
    * Same slice and recording as the final consume, but each instance and result is then zeroed so
    * the next round starts from default values.
    */
   public static void evbelix_consume_reinit(Counter<II_Result> consumer, S1__S1_S2_S2__S2__S2_Test[] insts, II_Result[] results, S1__S1_S2_S2__S2__S2_Test ref, int sz, int thread) {
      int low = (thread * sz)/4;
      int hgh = ((thread + 1) * sz)/4;




      for (int i = low; i < hgh; i++) {
         II_Result result = results[i];
         S1__S1_S2_S2__S2__S2_Test inst = insts[i];
         inst.arbiter(result);
         consumer.record(result, 1);

         // reinit


         inst.x1 = 0;

         inst.x2 = 0;




         // The results are reset as well, because the same II_Result objects are reused in the
         // next round.
         result.r1 = 0;

         result.r2 = 0;

      }
   }




   /**
    * An inner, non-static class, so it reads the outer config, control and workerSync directly;
    * the test argument is always null here.
    */
   public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S2_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2_S2__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a round's WorkerSync reports stopping, and returns every result
         * this worker recorded across all rounds.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int totalSize = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;

            Counter<II_Result> consumer = new Counter<>();

            // Worker 0 uses affinity map slot 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync sync;
            do {
               // The sync is read once per round, so all checkpoints and the stop decision within
               // a round come from the same instance.
               sync = workerSync;

               int checkpoint = 0;
               // The checkpoint grows by 4 per stride, matching the four workers given to
               // WorkerSync; for strideCount 3 the values passed are 4, 8 and 12.
               for (int c = 0; c < totalSize; c += strideSize) {
                  evbelix_stride_actor1(c, c + strideSize);
                  checkpoint += 4;
                  sync.awaitCheckpoint(checkpoint);
               }

               // The stopping value was fixed when this sync was built, so all four workers make
               // the same choice in the same round and leave together.
               if (sync.stopping) {
                  evbelix_ni_consume_final(consumer, ss, rs, null, totalSize, 0);
                  break;
               } else {
                  evbelix_consume_reinit(consumer, ss, rs, null, totalSize, 0);
               }

               // Only the worker that wins tryStartUpdate publishes the next sync, which takes a
               // fresh copy of control.stopping.
               if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
               }

               // Called by every worker, winner or not, before any of them reads workerSync for
               // the next round.
               sync.postUpdate();
            } while(true);


            return consumer;
        }

      /**
       * The second parameter is an exclusive end index (called with c + strideSize), so each call
       * covers one stride.
       */
      private void evbelix_stride_actor1(int c, int strideSize) {
          S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;

          II_Result[] r = this.rs;


          for (int i = c; i < strideSize; i++) {
              ss[i].actor1(



              );
          }
      }

        /**
         * Drops the array references once the thread's counter has been taken.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }





   /**
    * Same round structure as the actor1 worker, but it calls actor2, binds to affinity slot 1 and
    * consumes slice 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S2_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2_S2__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int totalSize = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;

            Counter<II_Result> consumer = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync sync;
            do {
               sync = workerSync;

               int checkpoint = 0;
               for (int c = 0; c < totalSize; c += strideSize) {
                  evbelix_stride_actor2(c, c + strideSize);
                  checkpoint += 4;
                  sync.awaitCheckpoint(checkpoint);
               }

               if (sync.stopping) {
                  // Slice index 1 covers indices from sz/4 up to sz/2, rounded down.
                  evbelix_ni_consume_final(consumer, ss, rs, null, totalSize, 1);
                  break;
               } else {
                  evbelix_consume_reinit(consumer, ss, rs, null, totalSize, 1);
               }

               if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
               }

               sync.postUpdate();
            } while(true);


            return consumer;
        }

      private void evbelix_stride_actor2(int c, int strideSize) {
          S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;

          II_Result[] r = this.rs;


          for (int i = c; i < strideSize; i++) {
              ss[i].actor2(



              );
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
    * Same round structure as the actor1 worker, but it calls actor3, binds to affinity slot 2 and
    * consumes slice 2.
    */
   public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S2_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2_S2__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int totalSize = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;

            Counter<II_Result> consumer = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync sync;
            do {
               sync = workerSync;

               int checkpoint = 0;
               for (int c = 0; c < totalSize; c += strideSize) {
                  evbelix_stride_actor3(c, c + strideSize);
                  checkpoint += 4;
                  sync.awaitCheckpoint(checkpoint);
               }

               if (sync.stopping) {
                  // Slice index 2 covers indices from 2*sz/4 up to 3*sz/4, rounded down.
                  evbelix_ni_consume_final(consumer, ss, rs, null, totalSize, 2);
                  break;
               } else {
                  evbelix_consume_reinit(consumer, ss, rs, null, totalSize, 2);
               }

               if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
               }

               sync.postUpdate();
            } while(true);


            return consumer;
        }

      private void evbelix_stride_actor3(int c, int strideSize) {
          S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;

          II_Result[] r = this.rs;


          for (int i = c; i < strideSize; i++) {
              ss[i].actor3(



              );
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
    * Same round structure as the actor1 worker, but it calls actor4, binds to affinity slot 3 and
    * consumes the last slice.
    */
   public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S2_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S2_S2__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int totalSize = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;

            Counter<II_Result> consumer = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            WorkerSync sync;
            do {
               sync = workerSync;

               int checkpoint = 0;
               for (int c = 0; c < totalSize; c += strideSize) {
                  evbelix_stride_actor4(c, c + strideSize);
                  checkpoint += 4;
                  sync.awaitCheckpoint(checkpoint);
               }

               if (sync.stopping) {
                  // Slice index 3 ends at 4*sz/4, which is sz, so the final slice always reaches
                  // the end of the arrays.
                  evbelix_ni_consume_final(consumer, ss, rs, null, totalSize, 3);
                  break;
               } else {
                  evbelix_consume_reinit(consumer, ss, rs, null, totalSize, 3);
               }

               if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
               }

               sync.postUpdate();
            } while(true);


            return consumer;
        }

      private void evbelix_stride_actor4(int c, int strideSize) {
          S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;

          II_Result[] r = this.rs;


          for (int i = c; i < strideSize; i++) {
              // actor4 runs on every index of the stride, not just this worker's slice; slices
              // only split the arbiter and reset work.
              ss[i].actor4(



              );
          }
      }

        /**
         * Clears the same three references as the other workers.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }


}
