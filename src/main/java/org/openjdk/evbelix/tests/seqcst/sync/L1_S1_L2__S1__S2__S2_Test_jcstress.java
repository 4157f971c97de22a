/*
 * Drives a four-actor stress test of L1_S1_L2__S1__S2__S2_Test. Each of four threads calls one
 * actor method on every element of a shared array of test objects, and each result is then checked
 * by arbiter and tallied in a Counter. Before the main run, sanityCheck calls all four actors once
 * on a single object, rethrowing any failure, and then hands a resource estimator to the config so
 * it can size the stride count from measured allocation and time. internalRun allocates strideSize
 * times strideCount objects and results, starts the actor threads, sleeps for the configured time
 * and raises control.stopping. Each actor thread repeats rounds over the whole array, waiting on
 * the shared workerSync after every stride, then arbitrates and records its own quarter of the
 * array and resets it unless stopping, and one thread per round publishes a fresh workerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Runner specialised to IIII_Result; the main-run actor thread classes further down are inner
 * classes because they read this runner's config, control and workerSync.
 */
public final class L1_S1_L2__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Set by internalRun before the threads start and replaced once per round by whichever actor
     * wins tryStartUpdate; volatile so an actor reading it at the top of a round sees the most
     * recent write.
     */
    volatile WorkerSync workerSync;

    public L1_S1_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by an actor surfaces before any timed
        // run; the resource check then lets the config adjust the stride count from measured cost.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once for the API check; t is stored only to be cleared in purge, and internalRun
     * reads just s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_L2__S1__S2__S2_Test t;
        L1_S1_L2__S1__S2__S2_Test s;
        IIII_Result r;
    
        public EvbelixThread_APICheck_actor1(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
    
        @Override
        public void internalRun() {
            // actor1 is the only actor handed the result object; the other three take no
            // arguments.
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
 * Same shape as the actor1 check thread, but actor2 takes no result, so r is only held and
 * cleared.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_L2__S1__S2__S2_Test t;
        L1_S1_L2__S1__S2__S2_Test s;
        IIII_Result r;
    
        public EvbelixThread_APICheck_actor2(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, IIII_Result r) {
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

/**
 * Same shape as the actor2 check thread, calling actor3.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1_L2__S1__S2__S2_Test t;
        L1_S1_L2__S1__S2__S2_Test s;
        IIII_Result r;
    
        public EvbelixThread_APICheck_actor3(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, IIII_Result r) {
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
 * Same shape as the actor2 check thread, calling actor4.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1_L2__S1__S2__S2_Test t;
        L1_S1_L2__S1__S2__S2_Test s;
        IIII_Result r;
    
        public EvbelixThread_APICheck_actor4(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, IIII_Result r) {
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
     * Runs each actor once on one fresh object and one fresh result, all four concurrently, then
     * arbitrates that single result and records it once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1_L2__S1__S2__S2_Test t = new L1_S1_L2__S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread a1, a2, a3, a4;
        
        // The first argument is null for every thread here; the threads use only s and r.
        a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        a3 = new EvbelixThread_APICheck_actor3(null, t, r);
        a4 = new EvbelixThread_APICheck_actor4(null, t, r);
    
        a1.start();
        a2.start();
        a3.start();
        a4.start();
    
        // Threads are joined in start order, and the first throwable found in that order is
        // rethrown, which leaves the later threads unjoined and unpurged.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
    
        // arbiter runs only after all four joins have returned, so every actor's effect on t is in
        // place before the result is recorded with a count of 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker for actor1: runs actor1 over the first size elements and returns the
     * change in allocated bytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor1(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            // The allocation counter is read right before and after the loop, so thread start and
            // join fall outside this measurement.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a1;
        }
    
        private void evbelix_check_actor1(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            // size must not exceed the length of ss or rs; runWith builds both arrays with exactly
            // size elements.
            for (int c = 0; c < size; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor1(r);
            }
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

/**
 * Like the actor1 worker, but actor2 takes no result, so rs is only held and cleared.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor2(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a1;
        }
    
        private void evbelix_check_actor2(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                s.actor2();
            }
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

/**
 * Like the actor2 worker, calling actor3 on each element.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor3(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a1;
        }
    
        private void evbelix_check_actor3(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

/**
 * Like the actor2 worker, calling actor4 on each element.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
    
        public EvbelixThread_ResourceCheck_actor4(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a1;
        }
    
        private void evbelix_check_actor4(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount; each runWith call does one full pass of size objects
     * through the four actors and adds the measured allocation and time into results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Time and allocation are read before the arrays are built, so the totals also cover
            // setup, arbitration and recording.
            long l1 = System.nanoTime();
            long l2 = AllocProfileSupport.getAllocatedBytes();
    
            L1_S1_L2__S1__S2__S2_Test[] ss = new L1_S1_L2__S1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1_L2__S1__S2__S2_Test s = new L1_S1_L2__S1__S2__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = s;
            }
        
            LongThread a1, a2, a3, a4;
            
            a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
        
            a1.start();
            a2.start();
            a3.start();
            a4.start();
        
            // Each join has its own catch: an interrupt while joining one thread skips that
            // thread's result and purge but the remaining threads are still joined.
            try {
                a1.join();
                results[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // Swallow
            }
            try {
                a2.join();
                results[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // Swallow
            }
            try {
                a3.join();
                results[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // Swallow
            }
            try {
                a4.join();
                results[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // Swallow
            }
        
            // Arbitration waits until every worker has been joined, since each element is touched
            // by all four actors.
            for (int c = 0; c < size; c++) {   
                ss[c].arbiter(rs[c]);
            }
        
            for (int c = 0; c < size; c++) {   
                // Each result is recorded with count 1 into the counter given to sanityCheck, so a
                // pass with size 100 adds 100 samples.
                counter.record(rs[c], 1);
            }
        
            long l3 = System.nanoTime();
            long l4 = AllocProfileSupport.getAllocatedBytes();
    
            // This adds the calling thread's allocation delta for the whole pass on top of the
            // per-actor deltas added after each join.
            results[0] += l4 - l2;
            results[1] += l3 - l1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator records its samples into the same counter the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Element count for the run; strideSize 64 and strideCount 10 give 640 objects and 640
        // results shared by all four threads.
        int size = config.strideSize * config.strideCount;
    
        L1_S1_L2__S1__S2__S2_Test[] ss = new L1_S1_L2__S1__S2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1_L2__S1__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
    
        // The first sync is built with stopping false and a count of 4, one per actor thread;
        // control.stopping is cleared as well, because actors copy it into every later WorkerSync
        // they create.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
    
        // A failure to bind is swallowed, so the run proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Swallow
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
    
        
        {
            // Each actor thread gets the shared arrays and a null test object; the stride loops
            // work only through ss and rs.
            L1_S1_L2__S1__S2__S2_Test s = null;
            threads.add(new L1_S1_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, s));
        }
        
        {
            L1_S1_L2__S1__S2__S2_Test s = null;
            threads.add(new L1_S1_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, s));
        }
        
        {
            L1_S1_L2__S1__S2__S2_Test s = null;
            threads.add(new L1_S1_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, s));
        }
        
        {
            L1_S1_L2__S1__S2__S2_Test s = null;
            threads.add(new L1_S1_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, s));
        }
        
        
        // Threads are started in actor order and not joined here; the list goes back to the
        // caller.
        for (CounterThread ct : threads) {
            ct.start();
        }
    
        // With a time of 0 or less there is no sleep, so stopping is raised as soon as the threads
        // have been started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Swallow
            }
        }
        // Actors do not read this flag during strides; the next WorkerSync an actor builds copies
        // it, and each actor ends after the round that uses a sync carrying true.
        control.stopping = true;
    
        return threads;
    }


/**
 * Final consume for one thread's share: part 0 to 3 picks a quarter of the size elements, and each
 * is arbitrated and recorded once with no reset.
 */
public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test s, int size, int part) {
        int off, lim;
    
        // Integer division splits the range so that the parts cover everything without overlap;
        // with size 10 the parts are [0,2), [2,5), [5,7) and [7,10).
        off = (part*size)/4;
        lim = ((part+1)*size)/4;
        for (int c = off; c < lim; c++) {   
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
        
    }

/**
 * Same slicing as evbelix_ni_consume_final, but each object and result is also reset to zero for
 * the next round. A new field added to the test or to the result must be reset here too, or its
 * values carry over between rounds.
 */
public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test s, int size, int part) {
        int off, lim;
    
        // Bounds use the same formula as the final consume, so the four actors split the array the
        // same way in every round.
        off = (part*size)/4;
        lim = ((part+1)*size)/4;
        for (int c = off; c < lim; c++) {   
            IIII_Result r = rs[c];
            L1_S1_L2__S1__S2__S2_Test s2 = ss[c];
            // arbiter runs and the result is recorded before any field is zeroed, so the counter
            // sees the state the actors left rather than the reset values.
            s2.arbiter(r);
            // Zeroing x1 and x2 gives the next round's strides the same starting state as freshly
            // built objects.
            s2.x1 = 0;
            s2.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
        
    }

     /**
      * Main-run thread for actor1; test is always null when built by internalRun and is only
      * cleared in purge.
      */
     public  class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Returns this thread's own Counter, filled only from part 0 of the array across all
         * rounds.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize, strideSize;
            WorkerSync s;
            int interupts;
            
            L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
          
            // Both sizes come from config and must match the size internalRun allocated, since the
            // strides index ss and rs up to totalSize.
            totalSize = config.strideSize * config.strideCount;
            strideSize = config.strideSize;
        
            Counter<IIII_Result> counter = new Counter<>();
        
            // actor1 binds to entry 0 of localAffinityMap; the other actor threads use entries 1,
            // 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // workerSync is read once per round into s, so a replacement published by another
                // thread is only picked up at the start of the next round.
                s = workerSync;
                // Stride loops:
                interupts = 0;
                // With totalSize 640 and strideSize 64 there are ten strides, and the count passed
                // to awaitCheckpoint grows by 4 after each, one per thread: 4, 8, up to 40.
                for (int t = 0; t < totalSize; t += strideSize) {
                    evbelix_stride_actor1(t, t + strideSize);
                    interupts += 4;
                    s.awaitCheckpoint(interupts);
                }
        
                // stopping comes from the sync captured for this round, which took its value from
                // control.stopping when it was built; on such a round results are consumed without
                // reset and the loop ends.
                if (s.stopping) {
                    L1_S1_L2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    break;
                }
        
                // Each actor consumes only its own part, so across the four threads every index is
                // arbitrated and recorded once per round.
                L1_S1_L2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
        
                // Finished this round, reset the sync
                if (s.tryStartUpdate()) {
                    // I am the one to set up new sync primitive, do it
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
        
                // After update is in place, trip the barrier to let the tests run
                s.postUpdate();
            }
        
        
            return counter;
        }
        


        /**
         * Runs actor1 on indices from inclusive to to exclusive; this is the only stride loop that
         * passes a result object, so only this thread writes results during strides.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
        
            for (int c = from; c < to; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];   
                int hit = r.evbelix_trap;
                s.actor1(r);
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
 * Same round structure as the actor1 thread, using part 1 and affinity entry 1, with strides that
 * call actor2.
 */
public  class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize, strideSize;
            WorkerSync s;
            int interupts;
            
            L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
          
            // Must match internalRun's size for the same reason as in actor1's thread.
            totalSize = config.strideSize * config.strideCount;
            strideSize = config.strideSize;
        
            Counter<IIII_Result> counter = new Counter<>();
        
            if (config.localAffinity) {
                // actor2 binds to entry 1 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                s = workerSync;
                // Stride loops:
                interupts = 0;
                // Same stride and checkpoint pattern as actor1, so all four threads pass the same
                // counts to awaitCheckpoint each round.
                for (int t = 0; t < totalSize; t += strideSize) {
                    evbelix_stride_actor2(t, t + strideSize);
                    interupts += 4;
                    s.awaitCheckpoint(interupts);
                }
        
                if (s.stopping) {
                    // Part 1 is the second quarter of the array, consumed by this thread alone.
                    L1_S1_L2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    break;
                }
        
                L1_S1_L2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
        
                // Finished this round, reset the sync
                if (s.tryStartUpdate()) {
                    // I am the one to set up new sync primitive, do it
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
        
                // After update is in place, trip the barrier to let the tests run
                s.postUpdate();
            }
        
        
            return counter;
        }
        


        /**
         * Calls actor2 on each element in the range; rs is loaded but actor2 takes no result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
        
            for (int c = from; c < to; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                s.actor2();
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
 * Same round structure as the actor1 thread, using part 2 and affinity entry 2, with strides that
 * call actor3.
 */
public  class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize, strideSize;
            WorkerSync s;
            int interupts;
            
            L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
          
            totalSize = config.strideSize * config.strideCount;
            strideSize = config.strideSize;
        
            Counter<IIII_Result> counter = new Counter<>();
        
            if (config.localAffinity) {
                // actor3 binds to entry 2 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                s = workerSync;
                // Stride loops:
                interupts = 0;
                for (int t = 0; t < totalSize; t += strideSize) {
                    evbelix_stride_actor3(t, t + strideSize);
                    interupts += 4;
                    s.awaitCheckpoint(interupts);
                }
        
                if (s.stopping) {
                    // Part 2 is the third quarter of the array, consumed by this thread alone.
                    L1_S1_L2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    break;
                }
        
                L1_S1_L2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
        
                // Finished this round, reset the sync
                if (s.tryStartUpdate()) {
                    // I am the one to set up new sync primitive, do it
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
        
                // After update is in place, trip the barrier to let the tests run
                s.postUpdate();
            }
        
        
            return counter;
        }
        


        /**
         * Calls actor3 on each element in the range; it takes no result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
        
            for (int c = from; c < to; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                s.actor3();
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
 * Same round structure as the actor1 thread, using part 3 and affinity entry 3, with strides that
 * call actor4.
 */
public  class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize, strideSize;
            WorkerSync s;
            int interupts;
            
            L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
          
            totalSize = config.strideSize * config.strideCount;
            strideSize = config.strideSize;
        
            Counter<IIII_Result> counter = new Counter<>();
        
            if (config.localAffinity) {
                // actor4 binds to entry 3 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                s = workerSync;
                // Stride loops:
                interupts = 0;
                for (int t = 0; t < totalSize; t += strideSize) {
                    evbelix_stride_actor4(t, t + strideSize);
                    interupts += 4;
                    s.awaitCheckpoint(interupts);
                }
        
                if (s.stopping) {
                    // Part 3 is the last quarter and ends at size, so any remainder from the
                    // division falls here; with size 10 this thread takes [7,10).
                    L1_S1_L2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    break;
                }
        
                L1_S1_L2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
        
                // Finished this round, reset the sync
                if (s.tryStartUpdate()) {
                    // I am the one to set up new sync primitive, do it
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
        
                // After update is in place, trip the barrier to let the tests run
                s.postUpdate();
            }
        
        
            return counter;
        }
        


        /**
         * Calls actor4 on each element in the range; it takes no result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
        
            for (int c = from; c < to; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                s.actor4();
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
