/*
 * Runs a three-thread stress harness in which two producer actions and one consumer action are
 * applied to shared Classic_02_ProducerConsumerProblem.Lock instances, with the outcomes tallied
 * by III_Result value. sanityCheck first runs all three actions once on a single instance, then
 * lets config.adjustStrideCount size the run through TestResourceEstimator. internalRun then fills
 * len instances and starts one CounterThread per action. Each worker sweeps every instance stride
 * by stride and meets the other two at WorkerSync checkpoints. After each full pass, each worker
 * records and resets only its own third of the results. A new WorkerSync for the next pass carries
 * control.stopping, and a pass run under a stopping sync is the last one.
 */
package org.openjdk.evbelix.samples.problems.classic;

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

public final class Classic_02_ProducerConsumerProblem_Lock_evbelix extends Runner<III_Result> {
    /**
     * Shared by all three workers and read at the top of each pass. One worker replaces it between
     * passes, and volatile makes the new object visible to the other two.
     */
    volatile WorkerSync workerSync;

    public Classic_02_ProducerConsumerProblem_Lock_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> cnt) throws Throwable {
        
// The API check runs before the resource check, so an exception from a single run surfaces before
// any sizing work starts.
evbelix_sanityCheck_API(cnt);
evbelix_sanityCheck_Resource(cnt);
    }

    // -------------- API checks ---------------

    private static class EvbelixThread_APICheck_producer1 extends VoidThread {
        /**
         * Wrapper that runs one producer1 call on the shared instance s with result r. The test
         * field is stored but not read in internalRun.
         */
        Classic_02_ProducerConsumerProblem.Lock test;
        Classic_02_ProducerConsumerProblem.Lock s;
        III_Result r;

        public EvbelixThread_APICheck_producer1(Classic_02_ProducerConsumerProblem.Lock test, Classic_02_ProducerConsumerProblem.Lock s, III_Result r) {
            super("EvbelixThread_APICheck_producer1");
            this.test = test;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.producer1(r);
        }

        @Override
        public void purge() {
            test = null;
            s = null;
            r = null;
        }
    }

        /**
         * Same shape as the producer1 wrapper, but it calls producer2 on the shared instance.
         */
        private static class EvbelixThread_APICheck_producer2 extends VoidThread {
        Classic_02_ProducerConsumerProblem.Lock test;
        Classic_02_ProducerConsumerProblem.Lock s;
        III_Result r;

        public EvbelixThread_APICheck_producer2(Classic_02_ProducerConsumerProblem.Lock test, Classic_02_ProducerConsumerProblem.Lock s, III_Result r) {
            super("EvbelixThread_APICheck_producer2");
            this.test = test;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.producer2(r);
        }

        @Override
        public void purge() {
            test = null;
            s = null;
            r = null;
        }
    }

        /**
         * Same shape as the producer wrappers, but it calls consumer on the shared instance.
         */
        private static class EvbelixThread_APICheck_consumer extends VoidThread {
        Classic_02_ProducerConsumerProblem.Lock test;
        Classic_02_ProducerConsumerProblem.Lock s;
        III_Result r;

        public EvbelixThread_APICheck_consumer(Classic_02_ProducerConsumerProblem.Lock test, Classic_02_ProducerConsumerProblem.Lock s, III_Result r) {
            super("EvbelixThread_APICheck_consumer");
            this.test = test;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.consumer(r);
        }

        @Override
        public void purge() {
            test = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs all three actions concurrently on one fresh instance and records the single outcome
     * with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> cnt) throws Throwable {
        Classic_02_ProducerConsumerProblem.Lock s = new Classic_02_ProducerConsumerProblem.Lock();
        III_Result r = new III_Result();

        VoidThread producer1Thread = new EvbelixThread_APICheck_producer1(null, s, r);
        VoidThread producer2Thread = new EvbelixThread_APICheck_producer2(null, s, r);
        VoidThread consumerThread = new EvbelixThread_APICheck_consumer(null, s, r);

        // All three threads are started before any join, so the producers and the consumer can
        // overlap on s and r.
        producer1Thread.start();
        producer2Thread.start();
        consumerThread.start();

        // Joins happen in a fixed order. If producer1 holds a throwable, it is rethrown at once
        // and the other two threads are neither joined nor purged.
        producer1Thread.join();
        if (producer1Thread.throwable() != null) {
            throw producer1Thread.throwable();
        }
        producer1Thread.purge();

        producer2Thread.join();
        if (producer2Thread.throwable() != null) {
            throw producer2Thread.throwable();
        }
        producer2Thread.purge();

        consumerThread.join();
        if (consumerThread.throwable() != null) {
            throw consumerThread.throwable();
        }
        consumerThread.purge();

        // Recording comes after all three joins, so r holds the combined effect of every action.
        cnt.record(r, 1L);
    }

    // -------------- Resource checks ---------------

    private static class EvbelixThread_ResourceCheck_producer1 extends LongThread {
        /**
         * Runs producer1 over the first size entries and returns the allocation delta measured
         * around that loop.
         */
        Classic_02_ProducerConsumerProblem.Lock[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_producer1(Classic_02_ProducerConsumerProblem.Lock[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_producer1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_producer1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();

            // The delta is the difference of two AllocProfileSupport.getAllocatedBytes readings.
            // It is added to cnts[0] by the estimator.
            return allocAfter - allocBefore;
        }

        /**
         * The loop assumes both arrays hold at least size entries. The estimator builds them with
         * exactly size entries.
         */
        private void evbelix_check_producer1(Classic_02_ProducerConsumerProblem.Lock[] ls, III_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                ls[c].producer1(lr[c]);
            }
        }

        /**
         * Drops the array references but leaves size unchanged.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the producer1 resource thread, but it calls producer2 on each entry.
     */
    private static class EvbelixThread_ResourceCheck_producer2 extends LongThread {
        Classic_02_ProducerConsumerProblem.Lock[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_producer2(Classic_02_ProducerConsumerProblem.Lock[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_producer2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_producer2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();

            return allocAfter - allocBefore;
        }

        private void evbelix_check_producer2(Classic_02_ProducerConsumerProblem.Lock[] ls, III_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                ls[c].producer2(lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the producer resource threads, but it calls consumer on each entry.
     */
    private static class EvbelixThread_ResourceCheck_consumer extends LongThread {
        Classic_02_ProducerConsumerProblem.Lock[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_consumer(Classic_02_ProducerConsumerProblem.Lock[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_consumer");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_consumer(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();

            return allocAfter - allocBefore;
        }

        private void evbelix_check_consumer(Classic_02_ProducerConsumerProblem.Lock[] ls, III_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {
                ls[c].consumer(lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizing probe handed to config.adjustStrideCount. Each runWith call runs a batch of size
     * instances and adds the bytes allocated and the nanoseconds spent into cnts.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Results accumulate into cnts: cnts[0] receives allocation bytes and cnts[1] receives
         * elapsed nanoseconds. The start readings are taken before the arrays are built, so
         * building them counts too.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // Entry c of ls and entry c of lr form one test instance. All three threads walk the
            // same indices.
            Classic_02_ProducerConsumerProblem.Lock[] ls = new Classic_02_ProducerConsumerProblem.Lock[size];
            III_Result[] lr = new III_Result[size];
            for (int c = 0; c < size; c++) {
                Classic_02_ProducerConsumerProblem.Lock s = new Classic_02_ProducerConsumerProblem.Lock();
                III_Result r = new III_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread producer1Thread = new EvbelixThread_ResourceCheck_producer1(ls, lr, size);
            LongThread producer2Thread = new EvbelixThread_ResourceCheck_producer2(ls, lr, size);
            LongThread consumerThread = new EvbelixThread_ResourceCheck_consumer(ls, lr, size);

            producer1Thread.start();
            producer2Thread.start();
            consumerThread.start();

            // If a join is interrupted, that thread's allocation result is not added and the
            // thread is not purged. The next join still proceeds.
            try {
                producer1Thread.join();
                cnts[0] += producer1Thread.result();
                producer1Thread.purge();
            } catch (InterruptedException e) {
            }

            try {
                producer2Thread.join();
                cnts[0] += producer2Thread.result();
                producer2Thread.purge();
            } catch (InterruptedException e) {
            }

            try {
                consumerThread.join();
                cnts[0] += consumerThread.result();
                consumerThread.purge();
            } catch (InterruptedException e) {
            }

            // Each instance's outcome is recorded once, and only after all three threads have been
            // joined.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] gets both the three per-thread deltas and this whole-batch delta, so the
            // bytes measured inside the threads may also appear in the batch figure.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> cnt) throws Throwable {
        // The estimator's counter is cnt, so the outcomes from the sizing runs land in the same
        // counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    // -------------- Testing stage ---------------

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // len is the total instance count. For example, strideSize 4 and strideCount 3 give 12
        // entries, swept as strides starting at 0, 4 and 8.
        int len = config.strideSize * config.strideCount;
        Classic_02_ProducerConsumerProblem.Lock[] ls = new Classic_02_ProducerConsumerProblem.Lock[len];
        III_Result[] lr = new III_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new Classic_02_ProducerConsumerProblem.Lock();
            lr[c] = new III_Result();
        }

        // Three parties, one per worker thread. stopping starts false, so the first pass always
        // reinitialises instead of ending.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, so a stale true left from an earlier run cannot end
        // the first pass.
        control.stopping = false;

        // Binding failures are swallowed, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Safe to ignore
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(3);
        
		// The thread order fixes each worker's index: producer1 is 0, producer2 is 1 and consumer
		// is 2. These indices select the affinity slot and the third of the arrays that each
		// worker consumes.
		threads.add(new EvbelixThread_producer1(ls, lr, null));
		threads.add(new EvbelixThread_producer2(ls, lr, null));
		threads.add(new EvbelixThread_consumer(ls, lr, null));
		
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // With a zero or negative time, stopping is set right away. The workers still finish the
        // pass they are in and then run one pass under the sync created after the flag flips.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Safe to ignore, continue stopping the test
            }
        }

        // Sync the stopping state
        control.stopping = true;

        // Returns the threads while they are still running. They only finish once a pass under a
        // stopping WorkerSync completes.
        return threads;
    }

    // -------------- Consume methods ---------------

    public static void evbelix_ni_consume_final(Counter<III_Result> cnt, Classic_02_ProducerConsumerProblem.Lock[] ls, III_Result[] lr, Classic_02_ProducerConsumerProblem.Lock test, int len, int threadIndex) {
    	// Splits len into three ranges by threadIndex using integer division. For len 10, thread 0
    	// covers 0 to 3, thread 1 covers 3 to 6 and thread 2 covers 6 to 10, so the ranges meet
    	// end to end and cover every entry exactly once.
    	int left  = threadIndex * len / 3;
    	int right = (threadIndex + 1) * len / 3;
    	for (int c = left; c < right; c++) {
			III_Result r = lr[c];
			Classic_02_ProducerConsumerProblem.Lock s = ls[c];
			
            
            // Records with weight 1 and leaves both the instance and the result as they are,
            // because this is the final pass.
            cnt.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<III_Result> cnt, Classic_02_ProducerConsumerProblem.Lock[] ls, III_Result[] lr, Classic_02_ProducerConsumerProblem.Lock test, int len, int threadIndex) {
        // Uses the same three-way split as the final consume. Each worker records and resets only
        // its own range, so across the three workers every entry is handled once per pass.
        int left  = threadIndex * len / 3;
        int right = (threadIndex + 1) * len / 3;
        for (int c = left; c < right; c++) {
            III_Result r = lr[c];
			Classic_02_ProducerConsumerProblem.Lock s = ls[c];
            
            // Gives each entry in this range a fresh instance, so the next pass starts from a
            // newly constructed Lock.
            ls[c] = new Classic_02_ProducerConsumerProblem.Lock();
            
            // The record must come before the reset below. Otherwise the counter would see zeros
            // instead of this pass's outcome.
            cnt.record(r, 1L);
            // Clears all three result fields so the next pass writes into a zeroed result.
            r.r1 = 0;r.r2 = 0;r.r3 = 0;
        }
    }

    // -------------- Worker thread definitions ---------------

        public class EvbelixThread_producer1 extends CounterThread<III_Result> {
        /**
         * Worker 0: it runs producer1 on every entry of every pass and returns its counter when a
         * stopping pass ends.
         */
        Classic_02_ProducerConsumerProblem.Lock[] ss;
        III_Result[] rs;
        Classic_02_ProducerConsumerProblem.Lock test;

        public EvbelixThread_producer1(Classic_02_ProducerConsumerProblem.Lock[] ss, III_Result[] rs, Classic_02_ProducerConsumerProblem.Lock test) {
            super("EvbelixThread_producer1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_producer1();
        }

        /**
         * Each pass sweeps all strides, then consumes its third. The pass either returns the
         * counter or joins the handoff to the next WorkerSync.
         */
        private Counter<III_Result> evbelix_iteration_producer1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int check;

            // One counter per worker, filled across all passes and returned at the end.
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so a replacement made by another worker mid-pass
                // does not affect this pass's checkpoints or its stopping check.
                WorkerSync sync = workerSync;
                    check = 0;
                    // len is a whole multiple of stride, so the last stride ends exactly at len
                    // and never overruns the arrays.
                    for (int start = 0; start < len; start += stride) {
                        
evbelix_stride_producer1(start, start + stride);
// check rises by 3 per stride, matching the three parties given to WorkerSync. With 3 strides, the
// values passed are 3, 6 and 9.
check += 3;

                        sync.awaitCheckpoint(check);
                    }

                    
// Because sync.stopping was fixed when this sync was built, all three workers take the same branch
// for the same pass.
if (sync.stopping) {
    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
    return counter;
} else {
    evbelix_consume_reinit(counter, ss, rs, null, len, 0);

}

                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync. It copies the current control.stopping, and that value decides
                    // whether the next pass is the last.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    // Called by every worker, including the one that built the next WorkerSync,
                    // before the loop reads workerSync again.
                    sync.postUpdate();
                
            }
        }

        /**
         * Works on the half-open range from start to end using local copies of the array fields.
         */
        private void evbelix_stride_producer1(int start, int end) {
            Classic_02_ProducerConsumerProblem.Lock[] ls = ss;
            III_Result[] lr = rs;
			
            for (int c = start; c < end; c++) {
				Classic_02_ProducerConsumerProblem.Lock s = ls[c];
				III_Result r = lr[c];
				
                int trap_r = r.evbelix_trap;
                
                s.producer1(r);
            }
        }

        /**
         * Clears the array and test references after the thread's work is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

        /**
         * Worker 1: the same pass structure as worker 0, but it calls producer2, binds to
         * localAffinityMap[1] and consumes the middle third.
         */
        public class EvbelixThread_producer2 extends CounterThread<III_Result> {
        Classic_02_ProducerConsumerProblem.Lock[] ss;
        III_Result[] rs;
        Classic_02_ProducerConsumerProblem.Lock test;

        public EvbelixThread_producer2(Classic_02_ProducerConsumerProblem.Lock[] ss, III_Result[] rs, Classic_02_ProducerConsumerProblem.Lock test) {
            super("EvbelixThread_producer2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_producer2();
        }

        /**
         * The checkpoint values and stopping handling match worker 0, so the three workers stay on
         * the same pass.
         */
        private Counter<III_Result> evbelix_iteration_producer2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int check;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                    check = 0;
                    for (int start = 0; start < len; start += stride) {
                        
evbelix_stride_producer2(start, start + stride);
check += 3;

                        sync.awaitCheckpoint(check);
                    }

                    
if (sync.stopping) {
    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
    return counter;
} else {
    evbelix_consume_reinit(counter, ss, rs, null, len, 1);

}

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                
            }
        }

        private void evbelix_stride_producer2(int start, int end) {
            Classic_02_ProducerConsumerProblem.Lock[] ls = ss;
            III_Result[] lr = rs;
			
            for (int c = start; c < end; c++) {
				Classic_02_ProducerConsumerProblem.Lock s = ls[c];
				III_Result r = lr[c];
				
                int trap_r = r.evbelix_trap;
                
                s.producer2(r);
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
         * Worker 2: the same pass structure as the producers, but it calls consumer, binds to
         * localAffinityMap[2] and consumes the last third, which takes any remainder of len
         * divided by 3.
         */
        public class EvbelixThread_consumer extends CounterThread<III_Result> {
        Classic_02_ProducerConsumerProblem.Lock[] ss;
        III_Result[] rs;
        Classic_02_ProducerConsumerProblem.Lock test;

        public EvbelixThread_consumer(Classic_02_ProducerConsumerProblem.Lock[] ss, III_Result[] rs, Classic_02_ProducerConsumerProblem.Lock test) {
            super("EvbelixThread_consumer");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_consumer();
        }

        /**
         * Mirrors the producer loops so that its checkpoint count and stopping decision stay in
         * step with theirs.
         */
        private Counter<III_Result> evbelix_iteration_consumer() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int check;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                    check = 0;
                    for (int start = 0; start < len; start += stride) {
                        
evbelix_stride_consumer(start, start + stride);
check += 3;

                        sync.awaitCheckpoint(check);
                    }

                    
if (sync.stopping) {
    evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
    return counter;
} else {
    evbelix_consume_reinit(counter, ss, rs, null, len, 2);

}

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                
            }
        }

        /**
         * Runs the consumer action on each entry from start up to end.
         */
        private void evbelix_stride_consumer(int start, int end) {
            Classic_02_ProducerConsumerProblem.Lock[] ls = ss;
            III_Result[] lr = rs;
			
            for (int c = start; c < end; c++) {
				Classic_02_ProducerConsumerProblem.Lock s = ls[c];
				III_Result r = lr[c];
				
                int trap_r = r.evbelix_trap;
                
                s.consumer(r);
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
