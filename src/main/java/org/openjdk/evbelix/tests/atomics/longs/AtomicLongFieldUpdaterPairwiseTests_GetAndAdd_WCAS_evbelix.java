/*
 * Runs a two-thread concurrency test in which one thread calls actor1 and the other calls actor2
 * of a GetAndAdd_WCAS instance on shared state objects, and each outcome is recorded. The sanity
 * check first runs both actors once on a single state. It then lets a resource estimator time a
 * full pass and measure its allocation so the stride count can be set. The main run fills arrays
 * of state and result objects and starts two counter threads that sweep those arrays in strides,
 * meeting at WorkerSync checkpoints after each stride, then sleeps for the configured time and
 * raises control.stopping. Between rounds each thread tallies and resets its half of the arrays,
 * and it finishes after a round whose sync reports stopping.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix extends Runner<JJ_Result> {
    /**
     * Both actor threads read this once per round, and the thread that wins tryStartUpdate
     * replaces it with a fresh instance for the next round, so it has to be volatile to be seen
     * across threads.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs first, so if an actor throws, that throwable ends the sanity check
        // before any stride sizing is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the given test, state and result; purge drops the references after the
     * caller has joined the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Mirrors the actor1 checker but calls actor2 on the same objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both actors act on one state and one result object, so the single recorded result comes from
     * one concurrent execution. The threads are joined in order, and the first throwable found is
     * rethrown before that thread is purged.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

        thread1.start();
        thread2.start();

        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();

        
        counter.record(r, 1L);

    }

    /**
     * Runs actor1 over every index and returns the bytes this thread allocated during that pass,
     * read from AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long allocAfter = AllocProfileSupport.getAllocatedBytes();

            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // This pass creates its own test instance instead of using the one made in runWith.
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS();

            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirrors the actor1 resource checker for actor2 over the same arrays, so the two actors pair
     * up at equal indices.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long allocAfter = AllocProfileSupport.getAllocatedBytes();

            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS();

            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets config.adjustStrideCount measure one pass of a given size. runWith adds allocated bytes
     * to cnts[0] and elapsed nanoseconds to cnts[1], on top of whatever those slots already hold.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongFieldUpdaterPairwiseTests.S[] ls;
            JJ_Result[] lr;
            LongThread thread1;
            LongThread thread2;

            ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            lr = new JJ_Result[size];

            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS test =  new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS();

            // Every index gets its own state and result object, so actor1 and actor2 only ever
            // meet at the same index.
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                 JJ_Result r = new JJ_Result(); lr[c] = r;

                ls[c] = s;
            }

            thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            // An interrupted join is ignored; in that case this thread's allocation is not added
            // and the thread is not purged.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            // Each of the size results is recorded once, so a call with size 100 adds 100 records
            // to the shared counter.
            for (int c = 0; c < size; c++) {
                
                counter.record(lr[c], 1L);
            }
            
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets the per-thread figures above plus the allocation of the whole call,
            // which also covers the array and object setup.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS test = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS();;
        // Total index count: with strideSize 50 and strideCount 4, len is 200 and each round runs
        // 4 strides of 50.
        int len = config.strideSize * config.strideCount;

        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
         JJ_Result[] lr = new  JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first sync for two workers is built with stopping false, so the first round can
        // never end the threads.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start; each later WorkerSync copies this flag when a thread
        // builds it.
        control.stopping = false;

        // A failed bind is ignored and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);

        // Both threads share the same arrays and test instance, so at each index actor1 and actor2
        // work on one state and one result.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less, the stop flag is raised right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }

        // Threads see this only through a WorkerSync built after this point, so each finishes the
        // round in progress and at least one more before stopping.
        control.stopping = true;
        // The threads are returned without being joined; each one's tallies come from its
        // internalRun.
        return threads;
    }

    /**
     * Records each result in this actor's half of the arrays once, without resetting anything; it
     * is used only on the final round. Actor 0 takes [0, len/2) and actor 1 takes [len/2, len), so
     * for len 7 the halves are 0..2 and 3..6, covering every index with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls,  JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
             JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            

            
            cnt.record(r, 1L);
        }
    }

    /**
     * Uses the same split as the final consume, but after recording each result it puts a new S at
     * that index and zeroes r1 and r2, so the next round starts from fresh state and cleared
     * results.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls,  JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
             JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            

            
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1L);
            
            
            r.r1 = 0; r.r2 = 0;
        }
    }

    

    /**
     * Counter thread for actor1; it fills its own Counter, so the two threads never write to a
     * shared tally.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
         JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss,  JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.strideCount;
            int stride = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1 and slot 1 to actor2.
                AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so all strides and the stop check use the same sync even
                // after the other thread swaps the field.
                WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.workerSync;

                int check = 0;
                // The checkpoint value grows by 2 after each stride: with strideCount 3 this
                // thread waits at 2, 4 and then 6.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping was fixed when this sync was built, so both threads reach the same
                // decision for the round.
                if (sync.stopping) {
                    AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Each thread consumes and resets only its own half of the indices, chosen by
                // actorIndex 0.
                AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the thread for which tryStartUpdate returns true publishes the next
                // WorkerSync, carrying over the current control.stopping; both threads call
                // postUpdate either way.
                if (sync.tryStartUpdate()) {
                    AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor1(int start, int end) {
            // The fields are copied into locals once per stride rather than read again for every
            // element.
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
             JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                 JJ_Result r = lr[c];

                // Touch the result and state objects before the actor runs
                int trap_r = r.evbelix_trap;

                
                long trap_s = s.v;

                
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
     * Mirrors the actor1 thread, using actor2, affinity slot 1 and actorIndex 1, so it works on
     * the upper half when consuming.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
         JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss,  JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.strideCount;
            int stride = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.workerSync;

                int check = 0;
                // Uses the same stride and checkpoint sequence as actor1, so both threads wait at
                // matching values.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                // Resets only the upper half of the indices, leaving actor1's half to actor1.
                AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                // Whichever thread wins tryStartUpdate builds the next sync; this thread may win
                // as well as actor1.
                if (sync.tryStartUpdate()) {
                    AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_WCAS_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor2(int start, int end) {
            // Locals are taken once per stride, as in actor1's stride loop.
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_WCAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
             JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                 JJ_Result r = lr[c];

                // Touch the result and state objects before the actor runs
                int trap_r = r.evbelix_trap;

                
                long trap_s = s.v;

                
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
