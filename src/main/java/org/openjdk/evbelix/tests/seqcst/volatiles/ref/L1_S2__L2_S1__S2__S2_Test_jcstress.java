/*
 * Runs a four-actor concurrency test on L1_S2__L2_S1__S2__S2_Test objects and tallies the
 * LLLL_Result each one ends with. sanityCheck first drives one instance through all four actors on
 * real threads, then hands a batch-running estimator to config.adjustStrideCount. internalRun then
 * shares one array of test objects and one of results among four CounterThreads. Each thread calls
 * its own actor on every index, stride by stride, and meets the others at WorkerSync checkpoints.
 * After each full pass, every thread runs arbiter on its own quarter of the indices, records those
 * results in its own Counter and, unless the pass was the last, resets them for the next pass.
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

/**
 * Extends Runner with LLLL_Result as the outcome type; sanityCheck and internalRun are its two
 * entry points, and both build their threads from the nested classes below.
 */
public final class L1_S2__L2_S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
             /**
              * Shared round barrier. internalRun installs the first one, and afterwards the worker
              * whose tryStartUpdate succeeds installs each next one. Because the field is
              * volatile, a replacement written by one worker is visible to the others when they
              * read the field at the start of their next pass.
              */
             volatile WorkerSync workerSync; 
             public L1_S2__L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
                super(config); 
             } 
         
            
             /**
              * Runs the single-instance API check before the resource check. An exception from any
              * actor or from arbiter in the first check propagates out, and the resource check is
              * then not reached.
              */
             @Override public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable { 
                evbelix_sanityCheck_API(counter); 
                evbelix_sanityCheck_Resource(counter); 
             } 
              
             // ========================================= API check =============================================
                
            private static class EvbelixThread_APICheck_actor1 extends VoidThread {  
                 L1_S2__L2_S1__S2__S2_Test t; 
                 L1_S2__L2_S1__S2__S2_Test s; 
                 /**
                  * One result object is shared by all four API-check threads, so actor1 and actor2
                  * both write into the same r.
                  */
                 LLLL_Result r; 
                 
                 public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S2__S2_Test t, L1_S2__L2_S1__S2__S2_Test s, LLLL_Result r) {
                    super("EvbelixThread_APICheck_actor1"); 
                    this.t = t;  
                    this.s = s; 
                    this.r = r; 
                 } 
            
                 @Override
                 public void internalRun() { 
                    // Makes exactly one actor1 call; evbelix_sanityCheck_API reads throwable()
                    // after join and rethrows whatever it holds.
                    s.actor1(r); 
                 } 

                 @Override 
                 public void purge() { 
                    t = null; 
                    s = null; 
                    r = null; 
                 } 
            } 
             
            /**
             * Same shape as the actor1 check thread, but calls actor2 with the shared result.
             */
            private static class EvbelixThread_APICheck_actor2 extends VoidThread {  
                 L1_S2__L2_S1__S2__S2_Test t; 
                 L1_S2__L2_S1__S2__S2_Test s; 
                 LLLL_Result r; 
                 
                 public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S2__S2_Test t, L1_S2__L2_S1__S2__S2_Test s, LLLL_Result r) {
                    super("EvbelixThread_APICheck_actor2"); 
                    this.t = t;  
                    this.s = s; 
                    this.r = r; 
                 } 
            
                 @Override
                 public void internalRun() { 
                    s.actor2(r); 
                 } 

                 @Override 
                 public void purge() { 
                    t = null; 
                    s = null; 
                    r = null; 
                 } 
            } 
             
            /**
             * Same shape again; actor3 takes no result argument, so r is stored but not passed.
             */
            private static class EvbelixThread_APICheck_actor3 extends VoidThread {  
                 L1_S2__L2_S1__S2__S2_Test t; 
                 L1_S2__L2_S1__S2__S2_Test s; 
                 LLLL_Result r; 
                 
                 public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S2__S2_Test t, L1_S2__L2_S1__S2__S2_Test s, LLLL_Result r) {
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
             * Same as the actor3 check thread, calling actor4 with no result argument.
             */
            private static class EvbelixThread_APICheck_actor4 extends VoidThread {  
                 L1_S2__L2_S1__S2__S2_Test t; 
                 L1_S2__L2_S1__S2__S2_Test s; 
                 LLLL_Result r; 
                 
                 public EvbelixThread_APICheck_actor4(L1_S2__L2_S1__S2__S2_Test t, L1_S2__L2_S1__S2__S2_Test s, LLLL_Result r) {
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
              * Runs each actor once on one shared instance and one shared result, then arbiter
              * fills r and a single sample is recorded. This exercises every actor and arbiter
              * call on real threads before any batch run.
              */
             private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable { 
                L1_S2__L2_S1__S2__S2_Test s = new L1_S2__L2_S1__S2__S2_Test(); 
                LLLL_Result r = new LLLL_Result(); 
                VoidThread t;  
                   
                t = new EvbelixThread_APICheck_actor1(null, s, r); 
                VoidThread t1 = new EvbelixThread_APICheck_actor2(null, s, r); 
                VoidThread t2 = new EvbelixThread_APICheck_actor3(null, s, r); 
                VoidThread t3 = new EvbelixThread_APICheck_actor4(null, s, r); 
              
                
                // All four threads start before the first join, so the four actor calls can
                // overlap on s.
                t.start(); 
                t1.start(); 
                t2.start(); 
                t3.start(); 
             
                // Threads are joined in actor order. If one holds a throwable, it is rethrown at
                // once, so the threads after it are left unjoined and unpurged.
                t.join(); 
                if (t.throwable() != null) { 
                   throw t.throwable(); 
                } 
                t.purge(); 
                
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
                
                // arbiter runs only after all four joins, and join orders each thread's writes
                // before this call under the Java memory model, so it sees every actor's effects.
                s.arbiter(r); 
                // Records this one result with a count of 1 in the caller's counter.
                counter.record(r, 1L); 
             } 
              

             
             // ====================================== Resource count check ======================================
               
            private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {  
                 /**
                  * The whole batch is shared with the other three resource threads, and each
                  * thread walks every index rather than a slice.
                  */
                 L1_S2__L2_S1__S2__S2_Test[] ss; 
                 LLLL_Result[] rs; 
                 /**
                  * Number of leading indices to run; runWith passes batchSize, which is the full
                  * array length.
                  */
                 int size; 
                 
                 public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor1"); 
                    this.ss = ss; 
                    this.rs = rs; 
                    this.size = size; 
                 } 
                
                @Override 
                public long internalRun() { 
                    // Allocation is sampled before and after the loop; the difference in bytes is
                    // this thread's result, and runWith adds it to bounds[0].
                    long memStart = AllocProfileSupport.getAllocatedBytes(); 
                    // Locals copy the fields so the loop reads them once instead of through this
                    // on every pass.
                    L1_S2__L2_S1__S2__S2_Test[] ss = this.ss; 
                    LLLL_Result[] rs = this.rs; 
                    int max = this.size; 
                    // Runs actor1 on indices 0 to size - 1 in order. With size 0 the loop is
                    // skipped and the result is only what was allocated between the two samples.
                    for (int i = 0; i < max; i++) { 
                       ss[i].actor1(rs[i]); 
                    } 
                    long memEnd = AllocProfileSupport.getAllocatedBytes(); 
                    return memEnd - memStart; 
                } 
                
                @Override 
                public void purge() { 
                    ss = null; 
                    rs = null; 
                } 
            } 
             
            /**
             * Same as the actor1 resource thread, calling actor2 with each index's result.
             */
            private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {  
                 L1_S2__L2_S1__S2__S2_Test[] ss; 
                 LLLL_Result[] rs; 
                 int size; 
                 
                 public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor2"); 
                    this.ss = ss; 
                    this.rs = rs; 
                    this.size = size; 
                 } 
                
                @Override 
                public long internalRun() { 
                    long memStart = AllocProfileSupport.getAllocatedBytes(); 
                    L1_S2__L2_S1__S2__S2_Test[] ss = this.ss; 
                    LLLL_Result[] rs = this.rs; 
                    int max = this.size; 
                    for (int i = 0; i < max; i++) { 
                       ss[i].actor2(rs[i]); 
                    } 
                    long memEnd = AllocProfileSupport.getAllocatedBytes(); 
                    return memEnd - memStart; 
                } 
                
                @Override 
                public void purge() { 
                    ss = null; 
                    rs = null; 
                } 
            } 
             
            /**
             * Same loop as the other resource threads, but actor3 takes no result, so rs is
             * carried without being passed.
             */
            private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {  
                 L1_S2__L2_S1__S2__S2_Test[] ss; 
                 LLLL_Result[] rs; 
                 int size; 
                 
                 public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor3"); 
                    this.ss = ss; 
                    this.rs = rs; 
                    this.size = size; 
                 } 
                
                @Override 
                public long internalRun() { 
                    long memStart = AllocProfileSupport.getAllocatedBytes(); 
                    L1_S2__L2_S1__S2__S2_Test[] ss = this.ss; 
                    LLLL_Result[] rs = this.rs; 
                    int max = this.size; 
                    for (int i = 0; i < max; i++) { 
                       ss[i].actor3(); 
                    } 
                    long memEnd = AllocProfileSupport.getAllocatedBytes(); 
                    return memEnd - memStart; 
                } 
                
                @Override 
                public void purge() { 
                    ss = null; 
                    rs = null; 
                } 
            } 
             
            /**
             * Same as the actor3 resource thread, calling actor4 on every index.
             */
            private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {  
                 L1_S2__L2_S1__S2__S2_Test[] ss; 
                 LLLL_Result[] rs; 
                 int size; 
                 
                 public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor4"); 
                    this.ss = ss; 
                    this.rs = rs; 
                    this.size = size; 
                 } 
                
                @Override 
                public long internalRun() { 
                    long memStart = AllocProfileSupport.getAllocatedBytes(); 
                    L1_S2__L2_S1__S2__S2_Test[] ss = this.ss; 
                    LLLL_Result[] rs = this.rs; 
                    int max = this.size; 
                    for (int i = 0; i < max; i++) { 
                       ss[i].actor4(); 
                    } 
                    long memEnd = AllocProfileSupport.getAllocatedBytes(); 
                    return memEnd - memStart; 
                } 
                
                @Override 
                public void purge() { 
                    ss = null; 
                    rs = null; 
                } 
            } 
             
             /**
              * Measures one batch: builds batchSize fresh tests and results, runs the four actor
              * loops on separate threads, then arbiter and recording on the calling thread. It
              * adds allocation to bounds[0] and elapsed time to bounds[1].
              */
             private static class TestResourceEstimator implements ResourceEstimator { 
                 /**
                  * Receives every result this estimator produces, one record per index for each
                  * runWith call.
                  */
                 final Counter<LLLL_Result> counter; 
                
                public TestResourceEstimator(Counter<LLLL_Result> counter) { 
                     this.counter = counter; 
                } 
                
                @Override 
                public void runWith(int batchSize, long[] bounds) { 
                     // Timing and allocation sampling start before the batch is built, so object
                     // construction is counted too.
                     long timeStart = System.nanoTime(); 
                     long memStart = AllocProfileSupport.getAllocatedBytes(); 
                    
                     
                     // Every object exists before any thread starts, so the actor threads only run
                     // test code on them.
                     L1_S2__L2_S1__S2__S2_Test[] ss = new L1_S2__L2_S1__S2__S2_Test[batchSize]; 
                     LLLL_Result[] rs = new LLLL_Result[batchSize]; 
                     
                     for (int i = 0; i < batchSize; i++) { 
                        L1_S2__L2_S1__S2__S2_Test s = new L1_S2__L2_S1__S2__S2_Test(); 
                        rs[i] = new LLLL_Result(); 
                        ss[i] = s; 
                     } 
                     
                     LongThread r = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize); 
                     LongThread r1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize); 
                     LongThread r2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, batchSize); 
                     LongThread r3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, batchSize); 
                  
                     
                     // All four threads start before the first join so the four actor loops
                     // overlap.
                     r.start(); 
                     r1.start(); 
                     r2.start(); 
                     r3.start(); 
                  
                    
                     // Each join is followed by reading that thread's result and purging it. If
                     // the join is interrupted, the catch skips both and nothing is added for that
                     // thread.
                     try { 
                        r.join(); 
                        bounds[0] += r.result(); 
                        r.purge(); 
                     } catch (InterruptedException e) { 
                        
                     } 
                    
                     try { 
                        r1.join(); 
                        bounds[0] += r1.result(); 
                        r1.purge(); 
                     } catch (InterruptedException e) { 
                        
                     } 
                    
                     try { 
                        r2.join(); 
                        bounds[0] += r2.result(); 
                        r2.purge(); 
                     } catch (InterruptedException e) { 
                        
                     } 
                    
                     try { 
                        r3.join(); 
                        bounds[0] += r3.result(); 
                        r3.purge(); 
                     } catch (InterruptedException e) { 
                        
                     } 
                    
                     // arbiter runs for every index only after all joins, and every result is then
                     // recorded once with count 1.
                     for (int i = 0; i < batchSize; i++) { 
                        ss[i].arbiter(rs[i]); 
                     } 
                     
                     for (int i = 0; i < batchSize; i++) { 
                        counter.record(rs[i], 1L); 
                     } 
                    
                     long timeFinal = System.nanoTime(); 
                     long memFinal = AllocProfileSupport.getAllocatedBytes(); 
                    
                     // Adds the calling thread's own allocation delta on top of the four thread
                     // results, while the elapsed nanoseconds go to bounds[1].
                     bounds[0] += (memFinal - memStart); 
                     bounds[1] += (timeFinal - timeStart); 
                } 
            } 
             
             private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable { 
                  // A fresh estimator bound to counter is handed over, so any runWith call made
                  // through it records its results into this counter.
                  config.adjustStrideCount(new TestResourceEstimator(counter)); 
             } 
              
             // =========================================== Normal run ===========================================
               
             // --------------------------------- Thread definitions --------------------------------- 
             public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {  
                /**
                 * The same arrays are given to all four workers. Each thread calls its actor on
                 * every index but consumes only its own quarter.
                 */
                L1_S2__L2_S1__S2__S2_Test[] ss; 
                LLLL_Result[] rs; 
                
                L1_S2__L2_S1__S2__S2_Test test; 
                
                public EvbelixThread_actor1(L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S2__S2_Test test) {
                    super("EvbelixThread_actor1"); 
                    this.ss = ss; 
                    this.rs = rs; 
                    this.test = test; 
                } 
               
               @Override 
               public Counter<LLLL_Result> internalRun() { 
                   return evbelix_iteration_actor1(); 
               } 
               
               private Counter<LLLL_Result> evbelix_iteration_actor1() { 
                   // max equals batchSize in internalRun, which sized ss and rs, so the strides
                   // cover indices 0 to max - 1 exactly.
                   final int max = config.strideSize * config.strideCount; 
                   int nextStride = config.strideSize; 
                   Counter<LLLL_Result> counter = new Counter<>(); 
                  
                   // Pins this worker to entry 0 of the affinity map when local affinity is on;
                   // the other three workers use entries 1, 2 and 3.
                   if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]); 
                 
                   while (true) { 
                      // Reads the volatile field once per pass, so every checkpoint and the
                      // stopping test in this pass use the same WorkerSync even if another worker
                      // installs a new one.
                      WorkerSync s = workerSync; 
                      int checks = 0; 
                      // Example: strideSize 2 and strideCount 3 give max 6, strides [0,2), [2,4)
                      // and [4,6), and checkpoint counts 4, 8 and 12.
                      for (int i = 0; i < max; i += nextStride) { 
                        evbelix_stride_actor1(i, i + nextStride);  
                    
                         // The count grows by 4 per stride, the same 4 passed to each WorkerSync
                         // constructor, and awaitCheckpoint is called after every stride.
                         checks += 4;  
                         s.awaitCheckpoint(checks); 
                         
                      } 
                     
                      // Consuming starts only after the pass's last checkpoint. A pass whose sync
                      // is stopping ends with a final consume that leaves the objects unreset, and
                      // then the loop exits.
                      if (s.stopping) { 
                        evbelix_ni_consume_final(counter, ss, rs, null, max, 0); 
                        break; 
                     } else { 
                        // Otherwise arbiter, record and reset this thread's quarter, so the next
                        // pass starts from cleared fields.
                        evbelix_consume_reinit(counter, ss, rs, null, max, 0); 
                     } 
                    
                     // A worker whose tryStartUpdate returns true creates the next pass's
                     // WorkerSync, seeded with control.stopping. Once internalRun has set that
                     // flag, the sync created after it marks the pass that will be the last.
                     if (s.tryStartUpdate()) { 
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
                     } 
                     // postUpdate is called by every worker, including the updater, after any
                     // replacement has been written.
                     s.postUpdate(); 
                   } 
                  
                   return counter; 
               } 
               
               /**
                * Runs actor1 on indices strideStart to strideEnd - 1; the caller never lets
                * strideEnd pass max.
                */
               private void evbelix_stride_actor1(int strideStart, int strideEnd) { 
                    L1_S2__L2_S1__S2__S2_Test[] ss = this.ss; 
                    LLLL_Result[] rs = this.rs; 
                    for (int i = strideStart; i < strideEnd; i++) { 
                       L1_S2__L2_S1__S2__S2_Test s = ss[i]; 
                       LLLL_Result r = rs[i]; 
                       // Every value of evbelix_trap reaches the default branch, so actor1 is
                       // called for each index.
                       switch (r.evbelix_trap) { 
                         default:
                           s.actor1(r); 
                           break;  
                       } 
                    } 
               } 
                 
                 @Override 
                 public void purge() { 
                    ss = null; 
                    rs = null; 
                    test = null; 
                 } 
               
            }  
            
             public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {  
                L1_S2__L2_S1__S2__S2_Test[] ss; 
                LLLL_Result[] rs; 
                
                L1_S2__L2_S1__S2__S2_Test test; 
                
                public EvbelixThread_actor2(L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S2__S2_Test test) {
                    super("EvbelixThread_actor2"); 
                    this.ss = ss; 
                    this.rs = rs; 
                    this.test = test; 
                } 
               
               @Override 
               public Counter<LLLL_Result> internalRun() { 
                   return evbelix_iteration_actor2(); 
               } 
               
               /**
                * Same loop as evbelix_iteration_actor1, with actor id 1 used for affinity and for
                * the quarter it consumes.
                */
               private Counter<LLLL_Result> evbelix_iteration_actor2() { 
                   final int max = config.strideSize * config.strideCount; 
                   int nextStride = config.strideSize; 
                   Counter<LLLL_Result> counter = new Counter<>(); 
                  
                   if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]); 
                 
                   while (true) { 
                      WorkerSync s = workerSync; 
                      int checks = 0; 
                      for (int i = 0; i < max; i += nextStride) { 
                        evbelix_stride_actor2(i, i + nextStride);  
                    
                         checks += 4;  
                         s.awaitCheckpoint(checks); 
                         
                      } 
                     
                      if (s.stopping) { 
                        // actorId 1 selects the second quarter of the indices, both here and in
                        // the reinit call below.
                        evbelix_ni_consume_final(counter, ss, rs, null, max, 1); 
                        break; 
                     } else { 
                        evbelix_consume_reinit(counter, ss, rs, null, max, 1); 
                     } 
                    
                     if (s.tryStartUpdate()) { 
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
                     } 
                     s.postUpdate(); 
                   } 
                  
                   return counter; 
               } 
               
               /**
                * Runs actor2 with each index's result over [strideStart, strideEnd).
                */
               private void evbelix_stride_actor2(int strideStart, int strideEnd) { 
                    L1_S2__L2_S1__S2__S2_Test[] ss = this.ss; 
                    LLLL_Result[] rs = this.rs; 
                    for (int i = strideStart; i < strideEnd; i++) { 
                       L1_S2__L2_S1__S2__S2_Test s = ss[i]; 
                       LLLL_Result r = rs[i]; 
                       switch (r.evbelix_trap) { 
                         default:
                           s.actor2(r); 
                           break;  
                       } 
                    } 
               } 
                 
                 @Override 
                 public void purge() { 
                    ss = null; 
                    rs = null; 
                    test = null; 
                 } 
               
            }  
            
             public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {  
                L1_S2__L2_S1__S2__S2_Test[] ss; 
                LLLL_Result[] rs; 
                
                L1_S2__L2_S1__S2__S2_Test test; 
                
                public EvbelixThread_actor3(L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S2__S2_Test test) {
                    super("EvbelixThread_actor3"); 
                    this.ss = ss; 
                    this.rs = rs; 
                    this.test = test; 
                } 
               
               @Override 
               public Counter<LLLL_Result> internalRun() { 
                   return evbelix_iteration_actor3(); 
               } 
               
               /**
                * Same loop again with actor id 2: affinity entry 2 and the third quarter of the
                * indices.
                */
               private Counter<LLLL_Result> evbelix_iteration_actor3() { 
                   final int max = config.strideSize * config.strideCount; 
                   int nextStride = config.strideSize; 
                   Counter<LLLL_Result> counter = new Counter<>(); 
                  
                   if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]); 
                 
                   while (true) { 
                      WorkerSync s = workerSync; 
                      int checks = 0; 
                      for (int i = 0; i < max; i += nextStride) { 
                        evbelix_stride_actor3(i, i + nextStride);  
                    
                         checks += 4;  
                         s.awaitCheckpoint(checks); 
                         
                      } 
                     
                      if (s.stopping) { 
                        evbelix_ni_consume_final(counter, ss, rs, null, max, 2); 
                        break; 
                     } else { 
                        evbelix_consume_reinit(counter, ss, rs, null, max, 2); 
                     } 
                    
                     if (s.tryStartUpdate()) { 
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
                     } 
                     s.postUpdate(); 
                   } 
                  
                   return counter; 
               } 
               
               /**
                * actor3 takes no result argument, so each index calls it on ss[i] alone.
                */
               private void evbelix_stride_actor3(int strideStart, int strideEnd) { 
                    L1_S2__L2_S1__S2__S2_Test[] ss = this.ss; 
                    LLLL_Result[] rs = this.rs; 
                    for (int i = strideStart; i < strideEnd; i++) { 
                       ss[i].actor3(); 
                    } 
               } 
                 
                 @Override 
                 public void purge() { 
                    ss = null; 
                    rs = null; 
                    test = null; 
                 } 
               
            }  
            
             public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {  
                L1_S2__L2_S1__S2__S2_Test[] ss; 
                LLLL_Result[] rs; 
                
                L1_S2__L2_S1__S2__S2_Test test; 
                
                public EvbelixThread_actor4(L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S2__S2_Test test) {
                    super("EvbelixThread_actor4"); 
                    this.ss = ss; 
                    this.rs = rs; 
                    this.test = test; 
                } 
               
               @Override 
               public Counter<LLLL_Result> internalRun() { 
                   return evbelix_iteration_actor4(); 
               } 
               
               /**
                * Same loop with actor id 3: affinity entry 3 and the last quarter, whose end is
                * exactly batchSize.
                */
               private Counter<LLLL_Result> evbelix_iteration_actor4() { 
                   final int max = config.strideSize * config.strideCount; 
                   int nextStride = config.strideSize; 
                   Counter<LLLL_Result> counter = new Counter<>(); 
                  
                   if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]); 
                 
                   while (true) { 
                      WorkerSync s = workerSync; 
                      int checks = 0; 
                      for (int i = 0; i < max; i += nextStride) { 
                        evbelix_stride_actor4(i, i + nextStride);  
                    
                         checks += 4;  
                         s.awaitCheckpoint(checks); 
                         
                      } 
                     
                      if (s.stopping) { 
                        evbelix_ni_consume_final(counter, ss, rs, null, max, 3); 
                        break; 
                     } else { 
                        evbelix_consume_reinit(counter, ss, rs, null, max, 3); 
                     } 
                    
                     if (s.tryStartUpdate()) { 
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
                     } 
                     s.postUpdate(); 
                   } 
                  
                   return counter; 
               } 
               
               /**
                * Calls actor4 on ss[i] alone for each index in [strideStart, strideEnd).
                */
               private void evbelix_stride_actor4(int strideStart, int strideEnd) { 
                    L1_S2__L2_S1__S2__S2_Test[] ss = this.ss; 
                    LLLL_Result[] rs = this.rs; 
                    for (int i = strideStart; i < strideEnd; i++) { 
                       ss[i].actor4(); 
                    } 
               } 
                 
                 @Override 
                 public void purge() { 
                    ss = null; 
                    rs = null; 
                    test = null; 
                 } 
               
            }  
             
        
            
             // --------------------------------- Main run definition --------------------------------- 
               
            @Override 
            public ArrayList<CounterThread<LLLL_Result>> internalRun() { 
               // This must equal max in each evbelix_iteration method. The consume helpers slice
               // the shared arrays by this size, and the strides index them up to it.
               int batchSize = config.strideSize * config.strideCount; 
               
               // Initialize the shared state: 
               L1_S2__L2_S1__S2__S2_Test[] ss = new L1_S2__L2_S1__S2__S2_Test[batchSize]; 
               // One test and one result per index. All four workers share these arrays, so each
               // index is driven by all four actors in the same pass.
               LLLL_Result[] rs = new LLLL_Result[batchSize]; 
               
               for (int i = 0; i < batchSize; i++) { 
                    ss[i] = new L1_S2__L2_S1__S2__S2_Test(); 
                    rs[i] = new LLLL_Result(); 
               } 
               
               // The first sync is built with stopping false and with 4, matching the four workers
               // added below.
               workerSync = new WorkerSync(false, 4, config.spinLoopStyle); 
               // Reset before the threads start, because each later WorkerSync copies
               // control.stopping when it is created.
               control.stopping = false; 
                 
               if (config.localAffinity) { 
                    try { 
                       AffinitySupport.tryBind(); 
                    } catch (Exception e) { 
                       //no-op 
                    } 
               } 
               
               ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4); 
               // Each thread class hardcodes its own actor id, and the list holds one thread of
               // each class.
               threads.add(new EvbelixThread_actor1( ss, rs, null ));  
                  
               threads.add(new EvbelixThread_actor2( ss, rs, null ));  
                  
               threads.add(new EvbelixThread_actor3( ss, rs, null ));  
                  
               threads.add(new EvbelixThread_actor4( ss, rs, null ));  
                  
               // Start the threads and let them run for the configured time 
               for (CounterThread t : threads) { 
                  t.start(); 
               } 
             
               // With config.time at 0 or less there is no sleep, so stopping is set right after
               // the threads start. A sleep interrupted early is ignored, and stopping is set at
               // once.
               if (config.time > 0) { 
                  try { 
                     TimeUnit.MILLISECONDS.sleep(config.time); 
                  } catch (InterruptedException ex) { 
                    
                  } 
               } 
             
               // This does not halt the workers directly. Each worker exits only at the end of a
               // pass whose WorkerSync was created after this write was seen.
               control.stopping = true; 
               // The threads are returned still running; this method never joins them.
               return threads; 
            } 
              
             // --------------------------------- Helper methods --------------------------------- 
               
             public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S2__S2_Test test, int batchSize, int actorId) { 
                        // Splits batchSize among the four actors by multiplying before dividing,
                        // so the slices tile 0 to batchSize with no gap or overlap. Example with
                        // batchSize 6: ids 0 to 3 get [0,1), [1,3), [3,4) and [4,6). The product
                        // is an int, so batchSize must stay below Integer.MAX_VALUE / 4.
                        int tStart = ( actorId) *  batchSize / (4); 
                        int tEnd   = (1 + actorId) *  batchSize / (4); 
                        
                        // Final pass: arbiter and record only. Fields are left as arbiter left
                        // them, since no pass follows.
                        for (int index = tStart; index < tEnd; index++) { 
                           LLLL_Result r = rs[index]; 
                           ss[index].arbiter(r); 
                           counter.record(r, 1L); 
                        } 
                        
             } 
             
             /**
              * Consumes the same quarter as evbelix_ni_consume_final, then returns those objects
              * to null fields for the next pass. Its callers run it only after the pass's last
              * checkpoint, when no actor is still using the quarter.
              */
             public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2__L2_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S2__S2_Test test, int batchSize, int actorId) { 
                        int tStart = ( actorId) *  batchSize / (4); 
                        int tEnd   = (1 + actorId) *  batchSize / (4); 
                        
                        for (int index = tStart; index < tEnd; index++) { 
                           LLLL_Result r = rs[index]; 
                           L1_S2__L2_S1__S2__S2_Test s = ss[index]; 
                           
                           // arbiter runs on the state the pass left, before x1 and x2 are
                           // cleared.
                           s.arbiter(r); 
                           
                           s.x1 = null; 
                           
                           s.x2 = null; 
                           
                           // record receives r while all four result fields are still set; they
                           // are nulled only afterward.
                           counter.record(r, 1L); 
                           
                           // Clearing all four result fields means that any field an actor leaves
                           // unwritten in the next pass stays null instead of carrying over a
                           // value from this pass.
                           r.r1 = null; 
                           r.r2 = null; 
                           r.r3 = null; 
                           r.r4 = null; 
                           
                        } 
                        
             } 
              
      
}
