/*
 * Runs a two-actor concurrency test of DirectByteBufferAtomicityTests.ShortTest and tallies the
 * J_Result outcomes into counters. sanityCheck first runs each actor once on one shared state,
 * rethrowing any failure, then gives config.adjustStrideCount a TestResourceEstimator that
 * measures allocation and time for batches of a given size. internalRun builds
 * strideSize*strideCount state/result pairs, starts one CounterThread per actor, sleeps for
 * config.time milliseconds, then sets control.stopping. Each worker walks all pairs stride by
 * stride, meeting the other at WorkerSync checkpoints, and after each full pass records its half
 * of the results. The shared volatile workerSync is replaced between passes by the worker whose
 * tryStartUpdate returns true.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

    public final class DirectByteBufferAtomicityTests_ShortTest_evbelix extends Runner<J_Result> {
      /**
       * Volatile because both workers read it at the start of every pass and one of them writes a
       * replacement between passes.
       */
      volatile WorkerSync workerSync;
  
      
    
  
    
      public DirectByteBufferAtomicityTests_ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
      }
  
      /**
       * The API check runs first, so an exception thrown by either actor ends sanityCheck before
       * any resource estimation.
       */
      @Override
      public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
      }
  
    
      /**
       * Runs actor1 once for the API check; purge drops the references after the join so the
       * objects can be collected.
       */
      private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DirectByteBufferAtomicityTests.ShortTest t;
        DirectByteBufferAtomicityTests.MyState s;
        J_Result r;
          
        public EvbelixThread_APICheck_actor1(DirectByteBufferAtomicityTests.ShortTest t, DirectByteBufferAtomicityTests.MyState s,  J_Result r) {
          super("EvbelixThread_APICheck_actor1");
          this.t = t;  this.s = s;  this.r = r;
        }
  
        @Override
        public void internalRun() {
          // Any exception thrown here is read back through throwable() by evbelix_sanityCheck_API.
          t.actor1(s, r); }
  
        @Override
        public void purge() {
          t = null;  s = null;  r = null;
        }
      }
    
      private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DirectByteBufferAtomicityTests.ShortTest t;
        DirectByteBufferAtomicityTests.MyState s;
        J_Result r;
          
        public EvbelixThread_APICheck_actor2(DirectByteBufferAtomicityTests.ShortTest t, DirectByteBufferAtomicityTests.MyState s,  J_Result r) {
          super("EvbelixThread_APICheck_actor2");
          this.t = t;  this.s = s;  this.r = r;
        }
  
        @Override
        public void internalRun() {
          t.actor2(s, r); }
  
        @Override
        public void purge() {
          t = null;  s = null;  r = null;
        }
      }
    
  
      /**
       * Both actors get the same MyState and J_Result, so the single recorded result comes from
       * one concurrent interaction. Both threads start before either is joined so they can
       * overlap, and each throwable is rethrown right after its own join.
       */
      private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        DirectByteBufferAtomicityTests.MyState s = new DirectByteBufferAtomicityTests.MyState();
        J_Result r = new J_Result();
  
        DirectByteBufferAtomicityTests.ShortTest t = new DirectByteBufferAtomicityTests.ShortTest();
  
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
  
        a0.start();
        a1.start();
        
        a0.join();
        Throwable a0t = a0.throwable();
        if (a0t != null) throw a0t;
        a0.purge();
        
        a1.join();
        Throwable a1t = a1.throwable();
        if (a1t != null) throw a1t;
        a1.purge();
        
        counter.record(r, 1);
      }
  
    
      /**
       * Runs actor1 over the first size entries and returns the bytes AllocProfileSupport reports
       * as allocated between the readings before and after that loop.
       */
      private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        DirectByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;
          
        public EvbelixThread_ResourceCheck_actor1(DirectByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;  this.rs = rs;  this.size = size;
        }
  
		@Override
		public long internalRun() {
			final long a1 = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			final long a2 = AllocProfileSupport.getAllocatedBytes();
			return a2 - a1;
		}
  
        private void evbelix_check_actor1(DirectByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
          // Each resource worker builds its own ShortTest, but both share the ls and lr arrays, so
          // entry c is touched by actor1 and actor2 alike.
          DirectByteBufferAtomicityTests.ShortTest t = new DirectByteBufferAtomicityTests.ShortTest();
          for (int c = 0; c < size; c++) {
            t.actor1(ls[c], lr[c]);
          }
        }
  
        @Override
        public void purge() {
          ss = null;  rs = null;
        }
      }
    
      private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        DirectByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;
          
        public EvbelixThread_ResourceCheck_actor2(DirectByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;  this.rs = rs;  this.size = size;
        }
  
		@Override
		public long internalRun() {
			final long a1 = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
			final long a2 = AllocProfileSupport.getAllocatedBytes();
			return a2 - a1;
		}
  
        private void evbelix_check_actor2(DirectByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
          DirectByteBufferAtomicityTests.ShortTest t = new DirectByteBufferAtomicityTests.ShortTest();
          for (int c = 0; c < size; c++) {
            t.actor2(ls[c], lr[c]);
          }
        }
  
        @Override
        public void purge() {
          ss = null;  rs = null;
        }
      }
    
  
      /**
       * runWith adds bytes to cnts[0] and nanoseconds to cnts[1]. cnts[0] gets each worker's own
       * count plus the calling thread's whole delta; if the workers report 100 and 200 bytes and
       * the caller's reading moves by 500, cnts[0] grows by 800.
       */
      private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> counter;
  
        public TestResourceEstimator(Counter<J_Result> counter) {
          this.counter = counter;
        }
  
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
		public void runWith(int size, long[] cnts) {
		  final long time1 = System.nanoTime();
		  final long alloc1 = AllocProfileSupport.getAllocatedBytes();
          DirectByteBufferAtomicityTests.MyState[] ls = new DirectByteBufferAtomicityTests.MyState[size];
          J_Result[] lr = new J_Result[size];
          
          DirectByteBufferAtomicityTests.ShortTest t = new DirectByteBufferAtomicityTests.ShortTest();
          
          for (int c = 0; c < size; c++) {
            DirectByteBufferAtomicityTests.MyState s = new DirectByteBufferAtomicityTests.MyState();
            J_Result r = new J_Result();
            lr[c] = r;
            ls[c] = s;
          }

          LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
          LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
         
          a0.start();
          a1.start();
          
          // If a join is interrupted, that worker's bytes are not added and it is not purged; the
          // second join still runs.
          try {
           a0.join();
           cnts[0] += a0.result();
           a0.purge();
          } catch (InterruptedException e) { }
          try {
           a1.join();
           cnts[0] += a1.result();
           a1.purge();
          } catch (InterruptedException e) { }

          
          
          // Every result is recorded once, so each call adds size records to the sanity-check
          // counter.
          for (int c = 0; c < size; c++) {
            counter.record(lr[c], 1);
          }
          final long time2 = System.nanoTime();
          final long alloc2 = AllocProfileSupport.getAllocatedBytes();
          // Both slots use += so repeated runWith calls accumulate into the same array.
          cnts[0] += alloc2 - alloc1;
          cnts[1] += time2 - time1;
        }
      }
  
      /**
       * adjustStrideCount drives runWith; records made there land in the counter passed to
       * sanityCheck.
       */
      private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
      }
  
    
  
      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override
      public ArrayList<CounterThread<J_Result>> internalRun() {
        // One ShortTest is shared by both workers. With strideSize 3 and strideCount 4, len is 12
        // and twelve state/result pairs are built.
        DirectByteBufferAtomicityTests.ShortTest test = new DirectByteBufferAtomicityTests.ShortTest();
        int len = config.strideSize * config.strideCount;
        DirectByteBufferAtomicityTests.MyState[] ls = new DirectByteBufferAtomicityTests.MyState[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
          ls[c] = new DirectByteBufferAtomicityTests.MyState();
          lr[c] = new J_Result();
        }
  
        // The first WorkerSync always starts not stopping and is built for 2 parties, matching the
        // two threads added below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so replacement WorkerSync objects made between passes
        // copy false until the sleep ends.
        control.stopping = false;
        if (config.localAffinity) {
          // A failed bind is ignored and the run continues; each worker later binds itself to its
          // own localAffinityMap entry.
          try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }
  
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
          t.start();
        }
        // With time 0 or less there is no sleep. Because the first WorkerSync is never stopping,
        // each worker still completes at least two passes: one reinit pass, then a final one under
        // a sync built after control.stopping became true.
        if (config.time > 0) {
          try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException ex) { }
        }
        control.stopping = true;
        // The threads are still running when returned; their counters come back from internalRun
        // when they finish.
        return threads;
      }
  
      /**
       * Records each result in half a of the arrays without resetting anything; used only on the
       * last pass. With len 7, a = 0 covers indices 0 to 2 (0 to 7/2 = 3) and a = 1 covers 3 to 6,
       * so the odd entry goes to the second half.
       */
      public static void evbelix_ni_consume_final(Counter<J_Result> cnt, DirectByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, DirectByteBufferAtomicityTests.ShortTest test, int len, int a) {
        int left = (a) * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
          J_Result r = lr[c];
          DirectByteBufferAtomicityTests.MyState s = ls[c];
          
          cnt.record(r, 1);
        }
      }
  
      /**
       * Records each result before resetting it, so the counter sees this pass's value; then a
       * fresh MyState replaces the old one and r1 is zeroed for the next pass.
       */
      public static void evbelix_consume_reinit(Counter<J_Result> cnt, DirectByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, DirectByteBufferAtomicityTests.ShortTest test, int len, int a) {
        int left = (a) * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
          J_Result r = lr[c];
          DirectByteBufferAtomicityTests.MyState s = ls[c];
          
          ls[c] = new DirectByteBufferAtomicityTests.MyState();cnt.record(r, 1); r.r1 = 0;
        }
      }
  
      /**
       * Non-static so it can read config, control and workerSync from the enclosing runner.
       */
      public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        DirectByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        DirectByteBufferAtomicityTests.ShortTest test;
  
        public EvbelixThread_actor1(DirectByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, DirectByteBufferAtomicityTests.ShortTest test) {
          super("EvbelixThread_actor1");
          this.ss = ss;  this.rs = rs;  this.test = test;
        }
  
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Counter<J_Result> internalRun() {
          return evbelix_iteration_actor1();
        }
  
        private Counter<J_Result> evbelix_iteration_actor1() {
          int len = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<J_Result> counter = new Counter<>(); 
          
          if (config.localAffinity) {
            // Entry 0 for actor1; actor2 uses entry 1.
            AffinitySupport.bind(config.localAffinityMap[0]);
          }
  
          while (true) {
            // Read once per pass so every checkpoint of this pass uses the same WorkerSync, even
            // after the other worker installs a new one.
            WorkerSync sync = workerSync;
            int check = 0;
            for (int start = 0; start < len; start += stride) {
              evbelix_stride_actor1(start, start+stride);
              // The target grows by 2 per stride, one per party. With strideSize 3 and strideCount
              // 4 the strides are [0,3), [3,6), [6,9), [9,12) and the checkpoints 2, 4, 6, 8.
              check += 2;
              sync.awaitCheckpoint(check);
            }
            // This is the flag the WorkerSync was built with, not control.stopping itself, so both
            // workers agree on which pass is final.
            if (sync.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
              break;
            } else {
              evbelix_consume_reinit(counter, ss, rs, test, len, 0);
            }
            // Only the worker whose tryStartUpdate returns true installs the next WorkerSync,
            // copying control.stopping at that moment; both workers call postUpdate.
            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
          // Holds only actor1's half; together with actor2's half every index is recorded once per
          // pass.
          return counter;
        }
  
        private void evbelix_stride_actor1(int start, int end) {
          DirectByteBufferAtomicityTests.ShortTest lt = test;
          DirectByteBufferAtomicityTests.MyState[] ls = ss;
          J_Result[] lr = rs;
  
          for (int c = start; c < end; c++) {
            DirectByteBufferAtomicityTests.MyState s = ls[c];
            J_Result r = lr[c];
            int trap_r = r.evbelix_trap;             
            lt.actor1(s, r);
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
       * Same as EvbelixThread_actor1 but calls actor2, binds to localAffinityMap[1] and records
       * half 1 of the arrays.
       */
      public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        DirectByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        DirectByteBufferAtomicityTests.ShortTest test;
  
        public EvbelixThread_actor2(DirectByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, DirectByteBufferAtomicityTests.ShortTest test) {
          super("EvbelixThread_actor2");
          this.ss = ss;  this.rs = rs;  this.test = test;
        }
  
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Counter<J_Result> internalRun() {
          return evbelix_iteration_actor2();
        }
  
        private Counter<J_Result> evbelix_iteration_actor2() {
          int len = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<J_Result> counter = new Counter<>(); 
          
          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
          }
  
          while (true) {
            WorkerSync sync = workerSync;
            int check = 0;
            for (int start = 0; start < len; start += stride) {
              evbelix_stride_actor2(start, start+stride);
              check += 2;
              sync.awaitCheckpoint(check);
            }
            if (sync.stopping) {
              // Half 1 covers indices len/2 up to len, the complement of actor1's half.
              evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
              break;
            } else {
              evbelix_consume_reinit(counter, ss, rs, test, len, 1);
            }
            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
          return counter;
        }
  
        private void evbelix_stride_actor2(int start, int end) {
          DirectByteBufferAtomicityTests.ShortTest lt = test;
          DirectByteBufferAtomicityTests.MyState[] ls = ss;
          J_Result[] lr = rs;
  
          for (int c = start; c < end; c++) {
            DirectByteBufferAtomicityTests.MyState s = ls[c];
            J_Result r = lr[c];
            int trap_r = r.evbelix_trap;             
            lt.actor2(s, r);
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
