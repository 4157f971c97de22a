/*
 * Runs a two-actor concurrency test over StringTest objects and tallies each ZII_Result outcome in
 * a Counter. A sanity pass first runs both actors once on one shared instance. It then hands a
 * ResourceEstimator to config.adjustStrideCount; the estimator times passes over arrays of a given
 * size and measures their allocation. The main run builds strideSize times strideCount instance
 * and result pairs, starts one CounterThread per actor, sleeps for the configured time and then
 * raises the stop flag. Each actor walks the arrays stride by stride, meeting at numbered
 * checkpoints of a shared WorkerSync, then records and resets its half of the results before the
 * next round.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.large.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZII_Result;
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

public final class StringTest_evbelix extends Runner<ZII_Result> {
    /**
     * Both actor threads share this field. Each actor reads it at the start of a round, and an
     * actor for which tryStartUpdate returns true replaces it. It is volatile so the other actor
     * reads the replacement on its next round.
     */
    volatile WorkerSync workerSync;
    
    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    /**
     * The API check runs first, so a throwable from either of its actors propagates out and the
     * resource check never runs.
     */
    public void sanityCheck(Counter<ZII_Result> counter) throws Throwable {
        this.evbelix_sanityCheck_API(counter);
        this.evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the shared instance; actor1 takes no result argument, and purge clears
     * all three references.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        ZII_Result r;
        
        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            this.s.actor1();
        }
        
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    /**
     * Like the actor1 wrapper, but it passes the shared result to actor2, the only actor method
     * here that receives a ZII_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;
        StringTest s;
        ZII_Result r;
        
        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            this.s.actor2(this.r);
        }
        
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    /**
     * Both threads race on one StringTest and one ZII_Result. Thread1 is joined and checked first;
     * if it threw, that throwable is rethrown before thread2 is joined. Only when both finish
     * without a throwable is the single result recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<ZII_Result> counter) throws Throwable {
        StringTest test = new StringTest();
        ZII_Result result = new ZII_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, result);
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        } else {
            thread1.purge();
            thread2.join();
            if (thread2.throwable() != null) {
                throw thread2.throwable();
            } else {
                thread2.purge();
                counter.record(result, 1L);
            }
        }
    }
    
    /**
     * Runs actor1 over every index in one pass, with no stride checkpoints, and returns as its
     * result the bytes counted by AllocProfileSupport across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        ZII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor1(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }
        
        private void evbelix_check_actor1(StringTest[] tests, ZII_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                tests[index].actor1();
            }
        }
        
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    /**
     * Mirrors the actor1 resource thread, but it hands results[index] to actor2, so both arrays
     * must hold at least size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        ZII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor2(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }
        
        private void evbelix_check_actor2(StringTest[] tests, ZII_Result[] results, int size) {
            for(int index = 0; index < size; ++index) {
                tests[index].actor2(results[index]);
            }
        }
        
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZII_Result> counter;
        
        public TestResourceEstimator(Counter<ZII_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * Adds to counts rather than overwriting them: counts[0] gathers bytes and counts[1]
         * gathers nanoseconds. For example, if each actor thread reports 100 bytes and the calling
         * thread's reading grows by 900 from start to end, counts[0] grows by 1100.
         */
        public void runWith(int size, long[] counts) {
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            StringTest[] tests = new StringTest[size];
            ZII_Result[] results = new ZII_Result[size];
            
            for(int index = 0; index < size; ++index) {
                StringTest test = new StringTest();
                ZII_Result result = new ZII_Result();
                results[index] = result;
                tests[index] = test;
            }
            
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            thread1.start();
            thread2.start();
            
            try {
                // If this join is interrupted, the thread's bytes are not added and its purge is
                // skipped.
                thread1.join();
                counts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
            }
            
            try {
                thread2.join();
                counts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
            }
            
            // Outcomes are recorded only after both joins are attempted, each with count 1, one
            // entry per index.
            for(int index = 0; index < size; ++index) {
                this.counter.record(results[index], 1L);
            }
            
            long endTime = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            counts[0] += endAllocated - startAllocated;
            counts[1] += endTime - startTime;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<ZII_Result> counter) throws Throwable {
        // The estimator records outcomes into the same counter as the API check, so the sanity
        // counter holds both passes.
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    public ArrayList<CounterThread<ZII_Result>> internalRun() {
        // One instance and one result per slot; for example, strideSize 100 and strideCount 5 give
        // 500 pairs, and both actors walk them in the same order.
        int size = this.config.strideSize * this.config.strideCount;
        StringTest[] tests = new StringTest[size];
        ZII_Result[] results = new ZII_Result[size];
        
        for(int index = 0; index < size; ++index) {
            tests[index] = new StringTest();
            results[index] = new ZII_Result();
        }
        
        // The first sync starts with stopping false and two parties, one per actor thread.
        this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
        // Clearing the flag here means any WorkerSync an actor builds during the run starts
        // unstopped until the flag is raised below.
        this.control.stopping = false;
        if (this.config.localAffinity) {
            // A failed bind is ignored, and the run proceeds unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        
        ArrayList threads = new ArrayList(2);
        // The test argument is null; each thread works only on the shared arrays.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        
        for(CounterThread thread : (ArrayList<CounterThread>) threads) {
            thread.start();
        }
        
        // With time zero or less, no sleep happens and the stop flag is raised right after the
        // threads start.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
            }
        }
        
        // Raising the flag does not end the current round. An actor copies it into the next
        // WorkerSync, and the end of that round is where sync.stopping is seen. The threads are
        // returned without being joined.
        this.control.stopping = true;
        return threads;
    }
    
    /**
     * Records this actor's half without resetting anything, since the caller returns right after.
     * Integer division splits odd sizes too: with size 5, actor 0 gets indexes 0 to 1 and actor 1
     * gets 2 to 4, so each index is counted once.
     */
    public static void evbelix_ni_consume_final(Counter<ZII_Result> counter, StringTest[] tests, ZII_Result[] results, StringTest test, int size, int actorIndex) {
        // Each of the two actors consumes its own half of the results.
        int start = actorIndex * size / 2;
        int end = (actorIndex + 1) * size / 2;
        
        for(int index = start; index < end; ++index) {
            ZII_Result result = results[index];
            StringTest current = tests[index];
            counter.record(result, 1L);
        }
    }
    
    /**
     * Uses the same halves as the final consume. Each outcome is recorded before it is cleared;
     * copy and r1, r2 and r3 are then reset, so the next round's actors do not see values left
     * from this one.
     */
    public static void evbelix_consume_reinit(Counter<ZII_Result> counter, StringTest[] tests, ZII_Result[] results, StringTest test, int size, int actorIndex) {
        int start = actorIndex * size / 2;
        int end = (actorIndex + 1) * size / 2;
        
        for(int index = start; index < end; ++index) {
            ZII_Result result = results[index];
            StringTest current = tests[index];
            current.copy = null;
            counter.record(result, 1L);
            result.r1 = false;
            result.r2 = 0;
            result.r3 = 0;
        }
        
    }
    
    /**
     * Not static, so it reads config and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest test;
        
        public EvbelixThread_actor1(StringTest[] ss, ZII_Result[] rs, StringTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<ZII_Result> internalRun() {
            return this.evbelix_iteration_actor1();
        }
        
        /**
         * Repeats rounds until the sync of a finished round reports stopping. The returned counter
         * holds every outcome this actor recorded for indexes in its own half.
         */
        private Counter<ZII_Result> evbelix_iteration_actor1() {
            int size = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
            int strideSize = StringTest_evbelix.this.config.strideSize;
            Counter counter = new Counter();
            // Actor1 binds to entry 0 of the affinity map and actor2 to entry 1, so the map needs
            // at least two entries when localAffinity is set.
            if (StringTest_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[0]);
            }
            
            while(true) {
                // Captured once per round, so a replacement published by the other actor mid-round
                // does not change the sync that this round's checkpoints use.
                WorkerSync sync = StringTest_evbelix.this.workerSync;
                int checkpoint = 0;
                
                for(int offset = 0; offset < size; offset += strideSize) {
                    int strideStart = offset;
                    int strideEnd = offset + strideSize;
                    this.evbelix_stride_actor1(strideStart, strideEnd);
                    // Checkpoints rise by 2 per stride: with strideCount 3 this actor waits on 2,
                    // 4 and 6. Actor2 uses the same sequence, so both name the same checkpoint
                    // after the same stride.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                // This flag comes from the round's own sync, which was built with control.stopping
                // as it stood when that sync was created.
                if (sync.stopping) {
                    StringTest_evbelix.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 0);
                    return counter;
                }
                
                // Each actor clears only its own half, so the two reinit calls never touch the
                // same index.
                StringTest_evbelix.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 0);
                // A fresh WorkerSync is published only when tryStartUpdate returns true, and it
                // carries the current control.stopping. Both actors call postUpdate either way.
                if (sync.tryStartUpdate()) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
        }
        
        /**
         * Calls actor1 on each slot from start up to but not including end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            StringTest[] tests = this.ss;
            ZII_Result[] results = this.rs;
            
            for(int index = start; index < end; ++index) {
                StringTest current = tests[index];
                current.actor1();
            }
        }
        
        /**
         * Drops the array references so this thread object no longer keeps the instances
         * reachable.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    public class EvbelixThread_actor2 extends CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest test;
        
        public EvbelixThread_actor2(StringTest[] ss, ZII_Result[] rs, StringTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<ZII_Result> internalRun() {
            return this.evbelix_iteration_actor2();
        }
        
        /**
         * Same round structure as actor1, but it consumes the upper half (index 1) and binds to
         * affinity entry 1.
         */
        private Counter<ZII_Result> evbelix_iteration_actor2() {
            int size = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
            int strideSize = StringTest_evbelix.this.config.strideSize;
            Counter counter = new Counter();
            if (StringTest_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[1]);
            }
            
            while(true) {
                WorkerSync sync = StringTest_evbelix.this.workerSync;
                int checkpoint = 0;
                
                for(int offset = 0; offset < size; offset += strideSize) {
                    int strideStart = offset;
                    int strideEnd = offset + strideSize;
                    this.evbelix_stride_actor2(strideStart, strideEnd);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                if (sync.stopping) {
                    StringTest_evbelix.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 1);
                    return counter;
                }
                
                StringTest_evbelix.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
        }
        
        /**
         * Passes each slot's own result to actor2, so index i of results always pairs with index i
         * of tests.
         */
        private void evbelix_stride_actor2(int start, int end) {
            StringTest[] tests = this.ss;
            ZII_Result[] results = this.rs;
            
            for(int index = start; index < end; ++index) {
                StringTest current = tests[index];
                ZII_Result result = results[index];
                int evbelix_trap = result.evbelix_trap;
                current.actor2(result);
            }
        }
        
        /**
         * Drops the array references so this thread object no longer keeps the instances
         * reachable.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
