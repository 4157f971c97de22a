/*
 * Runs a two-thread concurrency test on StoreStoreFenceString objects: actor1 and actor2 run on
 * shared instances, and the LL_Result each pair leaves is tallied. sanityCheck first runs one pair
 * of threads on a single instance, then gives the config an estimator that measures time and
 * allocation for batches of a given size. internalRun allocates strideSize * strideCount
 * instance/result pairs, starts two worker threads, sleeps for the configured time and then sets
 * control.stopping. The workers walk the arrays stride by stride and meet at WorkerSync
 * checkpoints. Between rounds each worker records and clears its own half of the results, until a
 * round's sync reports stopping.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class StoreStoreFenceString_evbelix extends Runner<LL_Result> {
    /**
     * Both workers share this field, and whichever wins tryStartUpdate replaces it between rounds.
     * It is volatile, and each worker reads it once per round into a local.
     */
    volatile WorkerSync workerSync;

    public StoreStoreFenceString_evbelix(ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        // The API check runs to completion first, so a throwable from either actor is rethrown
        // before any resource sizing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call in a thread so the sanity check can pick up any throwable it
     * raises through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StoreStoreFenceString test;
        StoreStoreFenceString s;
        LL_Result r;
        public EvbelixThread_APICheck_actor1(StoreStoreFenceString test, StoreStoreFenceString s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so the instance and result can
            // be collected.
            test = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StoreStoreFenceString test;
        StoreStoreFenceString s;
        LL_Result r;
        public EvbelixThread_APICheck_actor2(StoreStoreFenceString test, StoreStoreFenceString s, LL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            test = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs both actors once, at the same time, on one fresh instance. thread1 is joined and
     * checked before thread2, so if actor1 throws, that throwable is rethrown and thread2 is never
     * joined or purged here.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        StoreStoreFenceString test = new StoreStoreFenceString();
        LL_Result r = new LL_Result();
        VoidThread thread1 = (VoidThread) new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread thread2 = (VoidThread) new EvbelixThread_APICheck_actor2(null, test, r);
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        } else {
            thread1.purge();
        }
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        } else {
            thread2.purge();
        }
        // The single result is recorded only after both joins, so it holds whatever actor2 wrote
        // into r.
        counter.record(r, 1L);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StoreStoreFenceString[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StoreStoreFenceString[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // startTime and endTime hold allocated-byte readings, so the returned value is the
            // bytes allocated by this thread's loop, not a duration.
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(this.ss, this.rs, this.size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        /**
         * Calls actor1 on the first size instances, so size must not exceed the array length.
         */
        private void evbelix_check_actor1(StoreStoreFenceString[] ss, LL_Result[] rs, int size) {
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
        StoreStoreFenceString[] ss;
        LL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(StoreStoreFenceString[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(this.ss, this.rs, this.size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor2(StoreStoreFenceString[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * runWith builds size fresh pairs, runs both actors over all of them, and records every result
     * into counter. It adds bytes to sink[0] and nanoseconds to sink[1], so sink needs at least
     * two slots. For example, if the threads report 100 and 200 bytes and the whole call allocated
     * 5000, sink[0] grows by 5300.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            long startAllocs;
            long endAllocs;
            long startTime = System.nanoTime();
            startAllocs = AllocProfileSupport.getAllocatedBytes();
            StoreStoreFenceString[] ss = new StoreStoreFenceString[size];
            LL_Result[] rs = new LL_Result[size];
            for (int i = 0; i < size; i++) {
                StoreStoreFenceString test = new StoreStoreFenceString();
                LL_Result r = new LL_Result();
                
                ss[i] = test;
                rs[i] = r;
            }
            
            LongThread thread1 = (LongThread) new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = (LongThread) new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            thread1.start();
            thread2.start();
            // If join is interrupted, that thread's byte count is not added and purge is skipped,
            // but the call still goes on to record results.
            try {
                thread1.join();
                sink[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            try {
                thread2.join();
                sink[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            // Recording waits until both threads are joined, so each result holds the actors'
            // final writes.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            long endTime = System.nanoTime();
            endAllocs = AllocProfileSupport.getAllocatedBytes();
            // This overall delta covers the arrays, the objects and the threads' own allocations,
            // so it overlaps with the per-thread amounts already added.
            sink[0] += endAllocs - startAllocs;
            sink[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        // Any batch the config runs through this estimator is also recorded into the sanity
        // counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // With strideSize 100 and strideCount 10 this is 1000 pairs. Worker 0 later records
        // indices 0 to 499 and worker 1 records 500 to 999.
        int size = config.strideSize * config.strideCount;
        StoreStoreFenceString[] ss = new StoreStoreFenceString[size];
        LL_Result[] rs = new LL_Result[size];
        for (int i = 0; i < size; i++) {
            StoreStoreFenceString test = new StoreStoreFenceString();
            LL_Result r = new LL_Result();
            ss[i] = test;
            rs[i] = r;
        }
        // The first sync is built with stopping false before either worker starts. Every run
        // therefore makes at least two full rounds.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are ignored, and the test runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }
        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<CounterThread<LL_Result>>(2);
        threads.add((CounterThread<LL_Result>) new EvbelixThread_actor1(ss, rs, null));
        threads.add((CounterThread<LL_Result>) new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // When time is zero or negative there is no sleep, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignored
            }
        }
        // Workers never read this flag directly. It is copied into the next WorkerSync when a
        // round ends, so a round already under way always completes.
        control.stopping = true;
        return threads;
    }

    

    /**
     * Records the results in this thread's half without clearing them; it is used for the last
     * round. The split is size * tid / 2: for size 7, tid 0 covers 0 to 2 and tid 1 covers 3 to 6.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, StoreStoreFenceString[] ss, LL_Result[] rs,
			StoreStoreFenceString test, int size, int tid) {
        int threadStart = size * tid / 2;
        int threadEnd = size * (tid + 1) / 2;
        for (int i = threadStart; i < threadEnd; i++) {
            LL_Result r = rs[i];
            
            
            StoreStoreFenceString s = ss[i];
            counter.record(r, 1L);
        }
	}

	/**
	 * Uses the same half-split as the final consume, but resets each instance and result after
	 * recording it, so the next round starts from null fields.
	 */
	public static void evbelix_consume_reinit(Counter<LL_Result> counter, StoreStoreFenceString[] ss, LL_Result[] rs,
			StoreStoreFenceString test, int size, int tid) {
        int threadStart = size * tid / 2;
        int threadEnd = size * (tid + 1) / 2;
        for (int i = threadStart; i < threadEnd; i++) {
            LL_Result r = rs[i];
            
            StoreStoreFenceString s = ss[i];
            
            s.y = null;
            s.field = null;
            // The result is recorded before r1 and r2 are cleared for the next round.
            counter.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
        }
	}

	/**
	 * This is an inner class, so it reads config, control and workerSync straight from the
	 * enclosing runner.
	 */
	public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        
        StoreStoreFenceString[] ss;
        LL_Result[] rs;
        StoreStoreFenceString test;

        public EvbelixThread_actor1(StoreStoreFenceString[] ss, LL_Result[] rs, StoreStoreFenceString test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return (Counter<LL_Result>) (Counter) evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride and waits at a checkpoint after each one, with poll values
         * 2, 4, 6 and so on. If that round's sync says stopping, the thread records its half and
         * exits. Otherwise it resets its half, one thread installs a fresh sync, and both pass
         * postUpdate.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LL_Result> localCounter = new Counter<LL_Result>();
            if (config.localAffinity) {
                // Worker 0 takes the first affinity slot and worker 1 takes the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                int poll = 0;
                // Cached so that every checkpoint in this round, and the stopping test after it,
                // use the same sync even if the field is replaced.
                WorkerSync sync = workerSync;
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    sync.awaitCheckpoint(poll += 2);
                }
                if (sync.stopping) {
                    
                    
                    // Worker 0 consumes only the lower half of the arrays, so the two workers
                    // never record the same result.
                    StoreStoreFenceString_evbelix.evbelix_ni_consume_final(localCounter, ss, rs, null, size, 0);
                    break;
                } else {
                    
                    
                    StoreStoreFenceString_evbelix.evbelix_consume_reinit(localCounter, ss, rs, null, size, 0);
                    // Only the thread that wins tryStartUpdate builds the next sync, and it
                    // carries the current control.stopping forward.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Both threads call postUpdate whether or not they won the update.
                    sync.postUpdate();
                }
            }
            return localCounter;
        }

        /**
         * The range is exclusive at to. Because size is a whole number of strides, to never goes
         * past size.
         */
        private void evbelix_stride_actor1(int from, int to) {
            StoreStoreFenceString[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                
                ss[i].actor1();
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
     * Mirrors actor1, but it calls actor2 with the matching result, binds to the second affinity
     * slot and consumes the upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        
        StoreStoreFenceString[] ss;
        LL_Result[] rs;
        StoreStoreFenceString test;

        public EvbelixThread_actor2(StoreStoreFenceString[] ss, LL_Result[] rs, StoreStoreFenceString test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return (Counter<LL_Result>) (Counter) evbelix_iteration_actor2();
        }

        /**
         * Follows the same round, checkpoint and update steps as actor1, so the two threads reach
         * matching poll values in step.
         */
        private Counter<LL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LL_Result> localCounter = new Counter<LL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                int poll = 0;
                WorkerSync sync = workerSync;
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    sync.awaitCheckpoint(poll += 2);
                }
                if (sync.stopping) {
                    
                    
                    // tid 1 selects indices from size / 2 up to size.
                    StoreStoreFenceString_evbelix.evbelix_ni_consume_final(localCounter, ss, rs, null, size, 1);
                    break;
                } else {
                    
                    
                    StoreStoreFenceString_evbelix.evbelix_consume_reinit(localCounter, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return localCounter;
        }

        /**
         * Hands the result at index i to actor2 on the instance at the same index, keeping each
         * pair aligned with the arrays actor1 walks.
         */
        private void evbelix_stride_actor2(int from, int to) {
            StoreStoreFenceString[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                StoreStoreFenceString s = ss[i];
                LL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        /**
         * Clears the array and instance references once the runner has finished with this thread.
         */
        @Override
		public void purge() {
			this.ss = null;
			this.rs = null;
			this.test = null;
		}
    }
}
