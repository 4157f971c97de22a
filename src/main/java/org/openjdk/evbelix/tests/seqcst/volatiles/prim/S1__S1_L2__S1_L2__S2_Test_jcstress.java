/*
 * Runs a four-actor concurrency stress test over many test instances and tallies the outcome that
 * each instance's arbiter leaves in its IIII_Result. The sanity check first runs each actor once
 * on a single shared instance, each on its own thread. It then hands config a resource estimator
 * that times a trial run and measures the bytes it allocates. The main run allocates
 * strideSize*strideCount instance and result pairs and starts four CounterThreads, which sweep all
 * instances stride by stride and meet on a shared volatile WorkerSync after every stride. After
 * each pass, every thread judges, records and resets its own quarter of the slots, and a new
 * WorkerSync is installed for the next pass; internalRun sleeps for config.time, then sets
 * control.stopping so the threads end and return their counters.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * Test instances and results live in parallel arrays, so slot i of ss is always paired with slot i
 * of rs, in the sanity checks and in the main run alike.
 */
public final class S1__S1_L2__S1_L2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by all four worker threads and replaced after each pass; volatile so that a
     * replacement installed by one thread is seen by the others when they reread it at the top of
     * their next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check; any throwable from an actor thread
     * stops the sanity check before the estimator is used.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    

    /**
     * Runs actor1 once on the shared instance; unlike actors 2 and 3 it is not given the result,
     * so result is held here only to be cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S1_L2__S2_Test outerTest;
S1__S1_L2__S1_L2__S2_Test test;
IIII_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S1_L2__S2_Test outerTest, S1__S1_L2__S1_L2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.outerTest = outerTest;
this.test = test;
this.result = result;
        }

        @Override
        public void internalRun() {
                // Any exception thrown here is what evbelix_sanityCheck_API later reads back
                // through throwable() and rethrows.
                test.actor1();
        }

        @Override
        public void purge() {
            // Dropping the references after join lets the instance and result be reclaimed while
            // the thread object itself may still be held.
            outerTest = null;
test = null;
result = null;
        }
    }
        /**
         * Same shape as the actor1 check thread, but passes the shared result into actor2 so the
         * actor can write into it.
         */
        private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S1_L2__S2_Test outerTest;
S1__S1_L2__S1_L2__S2_Test test;
IIII_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S1_L2__S2_Test outerTest, S1__S1_L2__S1_L2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.outerTest = outerTest;
this.test = test;
this.result = result;
        }

        @Override
        public void internalRun() {
                test.actor2(result);
        }

        @Override
        public void purge() {
            outerTest = null;
test = null;
result = null;
        }
    }
        /**
         * Same as the actor2 check thread, but it calls actor3 with the shared result.
         */
        private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S1_L2__S2_Test outerTest;
S1__S1_L2__S1_L2__S2_Test test;
IIII_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S1_L2__S2_Test outerTest, S1__S1_L2__S1_L2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.outerTest = outerTest;
this.test = test;
this.result = result;
        }

        @Override
        public void internalRun() {
                test.actor3(result);
        }

        @Override
        public void purge() {
            outerTest = null;
test = null;
result = null;
        }
    }
        /**
         * Like the actor1 check thread, it calls actor4 with no result argument.
         */
        private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S1_L2__S2_Test outerTest;
S1__S1_L2__S1_L2__S2_Test test;
IIII_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S1_L2__S2_Test outerTest, S1__S1_L2__S1_L2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.outerTest = outerTest;
this.test = test;
this.result = result;
        }

        @Override
        public void internalRun() {
                test.actor4();
        }

        @Override
        public void purge() {
            outerTest = null;
test = null;
result = null;
        }
    }
        /**
         * Uses one instance and one result for all four actors, with outerTest passed as null, so
         * all four actors race on the same object exactly once.
         */
        private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1_L2__S1_L2__S2_Test s = new S1__S1_L2__S1_L2__S2_Test();
        IIII_Result r = new IIII_Result();
        // All four threads are built before any starts, so no actor can run before its peers
        // exist.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // The starts follow each other with no barrier, so any overlap between actors comes from
        // thread scheduling alone.
        t1.start();
t2.start();
t3.start();
t4.start();

        // Threads are joined in order t1..t4; if t1 threw, its throwable is rethrown at once, and
        // t2..t4 are then neither checked nor purged.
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
t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        

        // Judged only after all four joins have returned, so arbiter sees whatever the actors left
        // in s and r.
        s.arbiter(r);
        counter.record(r, 1);
        
    }

    
        /**
         * Runs actor1 over every instance in the trial arrays and reports how many bytes that
         * sweep allocated, as measured by AllocProfileSupport.
         */
        private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S1_L2__S2_Test[] ss;
IIII_Result[] rs;
int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
this.rs = rs;
this.size = size;
        }

        @Override
        public long internalRun() {
                // The two readings bracket only the actor loop, so the returned difference
                // excludes the thread's start and setup; for example, readings of 1000 and 1640
                // return 640.
                long startClock = 0L, endClock = 0L;
                startClock = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, size);
                endClock = AllocProfileSupport.getAllocatedBytes();
                return endClock - startClock;
        }
                
        /**
         * Walks slots 0..size-1; ss must hold at least size non-null instances, which runWith
         * guarantees by filling every slot before starting the threads.
         */
        private void evbelix_check_actor1(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_L2__S2_Test s = ss[c];
                s.actor1();
            }
        }
        
        /**
         * Clears the arrays but not size; the arrays stay reachable through runWith's locals until
         * it returns.
         */
        @Override
        public void purge() {
            ss = null;
rs = null;
        }
    }
        /**
         * Like the actor1 resource thread, but it passes slot c's result into actor2.
         */
        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S1_L2__S2_Test[] ss;
IIII_Result[] rs;
int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
this.rs = rs;
this.size = size;
        }

        @Override
        public long internalRun() {
                long startClock = 0L, endClock = 0L;
                startClock = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(ss, rs, size);
                endClock = AllocProfileSupport.getAllocatedBytes();
                return endClock - startClock;
        }
                
        /**
         * Result and instance come from the same index, which keeps each actor2 call writing into
         * the result that arbiter later judges for that instance.
         */
        private void evbelix_check_actor2(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_L2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor2(r);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
rs = null;
        }
    }
        /**
         * Same as the actor2 resource thread, but it drives actor3.
         */
        private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S1_L2__S2_Test[] ss;
IIII_Result[] rs;
int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
this.rs = rs;
this.size = size;
        }

        @Override
        public long internalRun() {
                long startClock = 0L, endClock = 0L;
                startClock = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor3(ss, rs, size);
                endClock = AllocProfileSupport.getAllocatedBytes();
                return endClock - startClock;
        }
                
        private void evbelix_check_actor3(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_L2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor3(r);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
rs = null;
        }
    }
        /**
         * Same as the actor1 resource thread, but it drives actor4, which takes no result.
         */
        private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S1_L2__S2_Test[] ss;
IIII_Result[] rs;
int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
this.rs = rs;
this.size = size;
        }

        @Override
        public long internalRun() {
                long startClock = 0L, endClock = 0L;
                startClock = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor4(ss, rs, size);
                endClock = AllocProfileSupport.getAllocatedBytes();
                return endClock - startClock;
        }
                
        private void evbelix_check_actor4(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_L2__S2_Test s = ss[c];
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
     * Gives config.adjustStrideCount a way to measure a trial run of a given size; the outcomes of
     * the trial are also recorded into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * Adds rather than assigns into results, so results[0] and results[1] accumulate across
         * repeated calls by the caller. results[0] collects each actor thread's own allocation
         * plus the allocation of the whole run, and results[1] collects elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] results) {
            long startTickMem = 0L, startTickTime = 0L, endTickMem = 0L, endTickTime = 0L;
            // Both readings are taken before the arrays are built, so allocation of the size
            // instances and results counts toward results[0] and their setup time toward
            // results[1].
            startTickTime = System.nanoTime();
            startTickMem = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L2__S1_L2__S2_Test[] ss = new S1__S1_L2__S1_L2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_L2__S1_L2__S2_Test s = new S1__S1_L2__S1_L2__S2_Test();
                rs[i] = new IIII_Result();
                ss[i] = s;
            }
            // The same ss and rs arrays go to all four threads, so for each index all four actors
            // touch one instance, as in the main run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
t2.start();
t3.start();
t4.start();
            // Each join sits in its own try, so an interrupt while waiting for one thread skips
            // that thread's result and purge but still joins the rest.
            try {
            t1.join();
            results[0] += t1.result();
            t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
            t2.join();
            results[0] += t2.result();
            t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
            t3.join();
            results[0] += t3.result();
            t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
            t4.join();
            results[0] += t4.result();
            t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Judging waits until every thread has been joined, or its join interrupted, so each
            // arbiter call sees what that slot's actors left.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // One record per slot, so a trial of size n adds exactly n outcomes to the counter.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            // Taken after judging and recording, so the elapsed time covers the whole trial, not
            // just the actor threads.
            endTickTime = System.nanoTime();
            endTickMem = AllocProfileSupport.getAllocatedBytes();
            results[0] += endTickMem-startTickMem;
            results[1] += endTickTime-startTickTime;
        }
    }
    
    /**
     * Only wraps the counter in an estimator and hands it to config; how many trial sizes are run
     * is up to adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    /**
     * Returns the started threads without joining them, so the caller must join them to collect
     * their counters; by the time this returns, control.stopping is already true.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Allocate instances
        int size = config.strideSize * config.strideCount;
        // Each index gets a fresh instance and result, so the four actor threads work on distinct
        // objects per slot and all meet at the same slot index.
        S1__S1_L2__S1_L2__S2_Test[] ss = new S1__S1_L2__S1_L2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
        ss[i] = new S1__S1_L2__S1_L2__S2_Test();
        rs[i] = new IIII_Result();
        }

        // Passed to every worker as test; no single shared instance is used in the main run.
        S1__S1_L2__S1_L2__S2_Test s = null;

        // Built with stopping false and four parties, matching the four threads added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Workers see the stop only through a WorkerSync built after the flag changes, since each
        // replacement is constructed from control.stopping.
        control.stopping = false;

        // A failed bind is ignored, so the run goes on without affinity rather than failing; each
        // worker thread may still bind itself from localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }

        // Thread order here is also the order of the thr indices 0..3 that each worker uses for
        // its quarter of the slots.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, s));
threads.add(new EvbelixThread_actor2(ss, rs, s));
threads.add(new EvbelixThread_actor3(ss, rs, s));
threads.add(new EvbelixThread_actor4(ss, rs, s));
        
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With time of zero or less there is no sleep, so stopping is set right after the start;
        // the workers still finish at least one full pass before they can see it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }

        // Raised after the sleep; workers finish the pass they are in, and stop on a pass whose
        // WorkerSync was built after this point.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Judges and records slots in thread thr's quarter, without resetting them, after the worker
     * leaves its loop; the slots then keep the last pass's values.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> c, S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test s, int size, int thr) {
        

        // Integer division splits size into four contiguous ranges that cover every slot once; for
        // size 10, thr 0..3 get [0,2), [2,5), [5,7) and [7,10).
        int from = thr * size / 4;
        int to = (thr + 1) * size / 4;

        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            c.record(r, 1);
        }
    }
    public static void evbelix_consume_reinit(Counter<IIII_Result> c, S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test s, int size, int thr) {
        

        // Same quarter split as evbelix_ni_consume_final, so a slot is judged and reset by
        // exactly one thread.
        int from = thr * size / 4;
        int to = (thr + 1) * size / 4;

        // Runs once per completed pass, so every slot is counted once per pass and cleared for the
        // next one.
        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            S1__S1_L2__S1_L2__S2_Test t = ss[i];
            t.arbiter(r);
            
          // Reset after arbiter has run, so the judgement uses the state left by this pass and the
          // next pass starts from zero.
          t.x1 = 0;
t.x2 = 0;

            // r is recorded before r1..r4 are cleared, so the counted outcome is the one just
            // judged.
            c.record(r, 1);

          r. r1 = 0;
r. r2 = 0;
r. r3 = 0;
r. r4 = 0;

        }
    }
    /**
     * Inner rather than static, because each worker reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L2__S1_L2__S2_Test[] ss;
IIII_Result[] rs;
S1__S1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test test) {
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
         * Repeats full passes over all strides until a pass ends on a stopping WorkerSync, then
         * judges its own quarter one last time and returns its counter.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
// Equals the size used by internalRun, so every stride range stays inside ss and rs; for example,
// strideSize 2 and strideCount 3 give totalSize 6 and strides [0,2), [2,4), [4,6).
int totalSize = S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideCount;
int stride = S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideSize;

            // Each worker has a private counter, so recording needs no locking among the four
            // threads.
            Counter<IIII_Result> c = new Counter<IIII_Result>();

            // Actor N binds to localAffinityMap[N-1]; this one uses entry 0.
            if (S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            for (;;) {
                // Read once per pass, so a replacement WorkerSync takes effect only from the next
                // pass onward.
                WorkerSync sync = S1__S1_L2__S1_L2__S2_Test_jcstress.this.workerSync;;

                int checkpoint = 0;
                // The checkpoint grows by 4 per stride, the same 4 given to the WorkerSync
                // constructor; in the example above, the three strides pass 4, 8 and 12.
                for (int c0 = 0; c0 < totalSize; c0 += stride) {
                    evbelix_stride_actor1(c0, c0 + stride);
                    checkpoint = checkpoint + 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Stopping is checked only after a full pass over all strides. The break skips the
                // reinit, so the last pass is consumed once by evbelix_ni_consume_final and is
                // never zeroed.
                if (sync.stopping) {
                    break;
                }

                // Runs after the last checkpoint of the pass, so all four actors have finished
                // every stride before this thread judges and clears quarter 0.
                evbelix_consume_reinit(c, ss, rs, test, totalSize, 0);

                // A thread whose tryStartUpdate returns true installs a new WorkerSync carrying
                // the current control.stopping; every thread then calls postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    S1__S1_L2__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2__S1_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Judges and records quarter 0 of the final pass, which the loop left unconsumed when
            // it broke.
            evbelix_ni_consume_final(c, ss, rs, test, totalSize, 0);
            return c;
        }
                
        /**
         * Calls actor1 on each instance in [from, to); no result is passed, so this actor does not
         * touch rs.
         */
        private void evbelix_stride_actor1(int from, int to) {
S1__S1_L2__S1_L2__S2_Test[] ss = this.ss;
IIII_Result[] rs = this.rs;

        for (int c0 = from; c0 < to; c0++) {
                ss[c0].actor1();
            }
        }
        
        /**
         * Releases the arrays after the counter has been returned; internalRun must not run again
         * on this object.
         */
        @Override
        public void purge() {
            ss = null;
rs = null;
test = null;
        }
    }
    /**
     * Same pass and checkpoint loop as actor1, but it binds to localAffinityMap[1], consumes
     * quarter 1 and passes each slot's result to actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L2__S1_L2__S2_Test[] ss;
IIII_Result[] rs;
S1__S1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
this.rs = rs;
this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
                
        /**
         * Same control flow as evbelix_iteration_actor1, with thr 1 in both consume calls.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
int totalSize = S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideCount;
int stride = S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideSize;

            Counter<IIII_Result> c = new Counter<IIII_Result>();

            if (S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync sync = S1__S1_L2__S1_L2__S2_Test_jcstress.this.workerSync;;

                int checkpoint = 0;
                for (int c0 = 0; c0 < totalSize; c0 += stride) {
                    evbelix_stride_actor2(c0, c0 + stride);
                    checkpoint = checkpoint + 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // As in actor1, the break skips the reinit, so the last pass is consumed only by
                // evbelix_ni_consume_final.
                if (sync.stopping) {
                    break;
                }

                // Clears quarter 1 only; the other three quarters are reset by their own threads
                // in the same pass.
                evbelix_consume_reinit(c, ss, rs, test, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    S1__S1_L2__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2__S1_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(c, ss, rs, test, totalSize, 1);
            return c;
        }
                
        /**
         * Pairs ss[c0] with rs[c0] so actor2 writes into the result that arbiter later judges for
         * that slot.
         */
        private void evbelix_stride_actor2(int from, int to) {
S1__S1_L2__S1_L2__S2_Test[] ss = this.ss;
IIII_Result[] rs = this.rs;

        for (int c0 = from; c0 < to; c0++) {
                S1__S1_L2__S1_L2__S2_Test s = ss[c0];
                IIII_Result r = rs[c0];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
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
     * Same as the actor2 worker, but it binds to localAffinityMap[2], consumes quarter 2 and calls
     * actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L2__S1_L2__S2_Test[] ss;
IIII_Result[] rs;
S1__S1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test test) {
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
int totalSize = S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideCount;
int stride = S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideSize;

            Counter<IIII_Result> c = new Counter<IIII_Result>();

            if (S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync sync = S1__S1_L2__S1_L2__S2_Test_jcstress.this.workerSync;;

                int checkpoint = 0;
                for (int c0 = 0; c0 < totalSize; c0 += stride) {
                    evbelix_stride_actor3(c0, c0 + stride);
                    checkpoint = checkpoint + 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, test, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    S1__S1_L2__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2__S1_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(c, ss, rs, test, totalSize, 2);
            return c;
        }
                
        /**
         * Same pairing as actor2's stride, so actor3 writes into the result of the same slot.
         */
        private void evbelix_stride_actor3(int from, int to) {
S1__S1_L2__S1_L2__S2_Test[] ss = this.ss;
IIII_Result[] rs = this.rs;

        for (int c0 = from; c0 < to; c0++) {
                S1__S1_L2__S1_L2__S2_Test s = ss[c0];
                IIII_Result r = rs[c0];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor3(r);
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
     * Same as the actor1 worker, but it binds to localAffinityMap[3], consumes quarter 3 and calls
     * actor4, which takes no result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L2__S1_L2__S2_Test[] ss;
IIII_Result[] rs;
S1__S1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
this.rs = rs;
this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
                
        /**
         * Same loop as the other workers; thr 3 makes it consume the last quarter, which holds the
         * leftover slots when totalSize is not a multiple of 4.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
int totalSize = S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideCount;
int stride = S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.strideSize;

            Counter<IIII_Result> c = new Counter<IIII_Result>();

            if (S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            for (;;) {
                WorkerSync sync = S1__S1_L2__S1_L2__S2_Test_jcstress.this.workerSync;;

                int checkpoint = 0;
                for (int c0 = 0; c0 < totalSize; c0 += stride) {
                    evbelix_stride_actor4(c0, c0 + stride);
                    checkpoint = checkpoint + 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Like the other workers, it leaves only after a full pass and skips the reinit
                // for that pass.
                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, test, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    S1__S1_L2__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2__S1_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L2__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(c, ss, rs, test, totalSize, 3);
            return c;
        }
                
        /**
         * Calls actor4 on each instance in [from, to), with no result argument.
         */
        private void evbelix_stride_actor4(int from, int to) {
S1__S1_L2__S1_L2__S2_Test[] ss = this.ss;
IIII_Result[] rs = this.rs;

        for (int c0 = from; c0 < to; c0++) {
                ss[c0].actor4();
            }
        }
        
        /**
         * Clears its array references and test; safe to call only once this thread's loop has
         * returned.
         */
        @Override
        public void purge() {
            ss = null;
rs = null;
test = null;
        }
    }
    
}
