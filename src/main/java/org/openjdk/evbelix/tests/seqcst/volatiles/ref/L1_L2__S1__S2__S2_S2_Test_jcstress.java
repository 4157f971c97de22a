/*
 * Runs a four-thread stress test on shared test objects whose fields are declared volatile, and
 * tallies each per-object outcome in a Counter. The runner first does a sanity pass: one object
 * with one real thread per actor, then a resource estimate that times and measures allocation over
 * arrays of objects. The main run fills arrays of strideSize * strideCount objects and results,
 * then starts four CounterThreads that each apply their own actor method across every object, one
 * stride at a time. The threads stay in step through a shared WorkerSync that is replaced after
 * every full pass. When a pass ends, each thread evaluates and records its own quarter of the
 * objects; on a pass that is not the last, it also resets that quarter for the next pass.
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

public final class L1_L2__S1__S2__S2_S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by all four worker threads and swapped for a fresh instance after each full pass.
     * Each thread reads it once at the top of a pass, and the field is volatile so that a
     * replacement written by one thread is seen by the others on their next read.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Two checks run in order: a single concurrent run of the actor methods, so that an exception
     * in any of them surfaces, then the resource estimate.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the object passed as s, using the shared result r, for the API sanity
     * check; the t field is stored and cleared but never read here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S2__S2_S2_Test t;
        L1_L2__S1__S2__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S2__S2_S2_Test t, L1_L2__S1__S2__S2_S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor method that takes the result object; actor2 to actor4 are
            // called without it.
            s.actor1(r);
        }
        
        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so the finished thread object
            // no longer keeps the object or result reachable.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same pattern as the actor1 check thread, but calls actor2 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S2__S2_S2_Test t;
        L1_L2__S1__S2__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S2__S2_S2_Test t, L1_L2__S1__S2__S2_S2_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same pattern, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S2__S2_S2_Test t;
        L1_L2__S1__S2__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S2__S2_S2_Test t, L1_L2__S1__S2__S2_S2_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same pattern, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S2__S2_S2_Test t;
        L1_L2__S1__S2__S2_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S2__S2_S2_Test t, L1_L2__S1__S2__S2_S2_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    /**
     * Builds one object and one result, runs all four actors on them at the same time, then
     * evaluates and records a single outcome. Its job is to make any exception from an actor or
     * from arbiter surface before the real run starts.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> cnt) throws Throwable {
        L1_L2__S1__S2__S2_S2_Test s = new L1_L2__S1__S2__S2_S2_Test();
        LLLL_Result r = new LLLL_Result();
        
        // Thread 1: actor1
        {
            VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
            // Thread 2: actor2
            VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
            // Thread 3: actor3
            VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
            // Thread 4: actor4
            VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
            // All four threads are started before any join, so the actors really overlap instead
            // of running one after another.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Threads are joined in order, and the first stored throwable found is rethrown. If t1
            // failed, t2 to t4 are never joined or purged.
            t1.join();            if (t1.throwable() != null) throw t1.throwable();
            t1.purge();
            t2.join();            if (t2.throwable() != null) throw t2.throwable();
            t2.purge();
            t3.join();            if (t3.throwable() != null) throw t3.throwable();
            t3.purge();
            t4.join();            if (t4.throwable() != null) throw t4.throwable();
            t4.purge();
            
            // arbiter runs only after all four joins, so the Java memory model guarantees it sees
            // every write the actors made.
            s.arbiter(r);          
            cnt.record(r, 1);
        }
    }

    /**
     * Runs actor1 over the first size entries of the arrays and returns the number of bytes this
     * thread allocated while doing so, as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S2__S2_S2_Test ss[], LLLL_Result rs[], int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Only the loop itself lies between the two readings, so thread setup is left out of
            // the count.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same allocation-measuring loop as the actor1 resource thread, calling actor2 on each object.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S2__S2_S2_Test ss[], LLLL_Result rs[], int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same loop, calling actor3 on each object.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S2__S2_S2_Test ss[], LLLL_Result rs[], int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same loop, calling actor4 on each object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S2__S2_S2_Test ss[], LLLL_Result rs[], int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor4(L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config test a given size. It runs one full cycle (allocate, run the actors,
     * evaluate, record) over size objects and adds the cost into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> cnt;

        public TestResourceEstimator(Counter<LLLL_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * result is added to rather than overwritten, so repeated calls build up totals. result[0]
         * receives each actor thread's own allocation delta plus the allocation delta of the whole
         * call. result[1] receives the elapsed nanoseconds of the whole call. Both arrays must
         * have at least size entries and result must have at least two.
         */
        @Override
        public void runWith(int size, long[] result) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // Allocate subjects and memos
            L1_L2__S1__S2__S2_S2_Test[] ss = new L1_L2__S1__S2__S2_S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            // Each index pairs one fresh object with one fresh result; the actors and arbiter
            // always use the same index in both arrays.
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S2__S2_S2_Test s = new L1_L2__S1__S2__S2_S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // Thread 1: actor1
            {
                LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                // Thread 2: actor2
                LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                // Thread 3: actor3
                LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                // Thread 4: actor4
                LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
                // Each thread walks all size objects in its own order, so different actors run on
                // the same object at nearly the same time.
                t1.start();
                t2.start();
                t3.start();
                t4.start();
                try {
                    t1.join();
                    // result() is read only after join, so the value is the thread's finished
                    // allocation delta.
                    result[0] += t1.result();
                    t1.purge();
                } catch (InterruptedException e) {}
                try {
                    t2.join();
                    result[0] += t2.result();
                    t2.purge();
                } catch (InterruptedException e) {}
                try {
                    t3.join();
                    result[0] += t3.result();
                    t3.purge();
                } catch (InterruptedException e) {}
                try {
                    t4.join();
                    result[0] += t4.result();
                    t4.purge();
                } catch (InterruptedException e) {}

                // Evaluation runs only after all threads have been joined, so every actor has
                // finished on every object before arbiter reads it.
                for (int c = 0; c < size; c++) {
                    ss[c].arbiter(rs[c]);
                }
                for (int c = 0; c < size; c++) {
                    cnt.record(rs[c], 1);
                }
            }

            // These readings also cover allocating the arrays and the counter updates, so the
            // end-to-end delta is added on top of the per-thread deltas.
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            result[0] += endBytes - startBytes;
            result[1] += endTime - startTime;
        }
    }

    /**
     * Gives the estimator to the config, and adjustStrideCount decides what to do with it. Counts
     * recorded during the estimate go into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> cnt) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(cnt);
        config.adjustStrideCount(e);
    }

    /**
     * Builds the shared object pool and sync state, starts the four worker threads, keeps them
     * running for config.time milliseconds, then raises the stop flag. It returns the thread list
     * straight away, while the threads may still be finishing their last pass. Counts come from
     * each thread's returned Counter, not from this method.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int spawnedActor = 4;
        int totalActor = spawnedActor;

        // Allocate subjects and memos
        int subjects = config.strideSize * config.strideCount;
        // Example: strideSize 100 and strideCount 4 give 400 objects, and every worker touches all
        // 400 on each pass.
        L1_L2__S1__S2__S2_S2_Test[] ss = new L1_L2__S1__S2__S2_S2_Test[subjects];
        LLLL_Result[] rs = new LLLL_Result[subjects];
        for (int c = 0; c < subjects; c++) {
            L1_L2__S1__S2__S2_S2_Test s = new L1_L2__S1__S2__S2_S2_Test();
            LLLL_Result r = new LLLL_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Allocate sync state
        workerSync = new WorkerSync(false, totalActor, config.spinLoopStyle);

        // Turn the crank
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do not care about failure, can continue
            }
        }

        // All four threads share the same two arrays, and null is passed for s. Each thread is an
        // inner class, so it reads config, control and workerSync from this runner.
        ArrayList<CounterThread<LLLL_Result>> activeThreads = new ArrayList<>(spawnedActor);
        activeThreads.add(new EvbelixThread_actor1(ss, rs, null));
        activeThreads.add(new EvbelixThread_actor2(ss, rs, null));
        activeThreads.add(new EvbelixThread_actor3(ss, rs, null));
        activeThreads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t : activeThreads) {
            t.start();
        }

        // If time is zero or negative, the stop flag is raised straight away, and the threads then
        // finish whatever pass is in progress.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Threads do not read control.stopping directly. It is copied into the next WorkerSync
        // created after a pass, so workers stop at the end of the first pass whose sync was built
        // after this write.
        control.stopping = true;
        return activeThreads;

    }


    /**
     * Used on the final pass: evaluates and records one actor's share of the objects without
     * resetting them. The range [subjects*k/4, subjects*(k+1)/4) splits the array with no gaps or
     * overlap. For subjects 10: actor 0 gets 0..1, actor 1 gets 2..4, actor 2 gets 5..6 and actor
     * 3 gets 7..9. The product subjects*(k+1) is an int, so it overflows if subjects is above
     * Integer.MAX_VALUE/4.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> cnt, L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S2__S2_S2_Test s, int subjects, int currentActor) {
        int spawnedActor = 4;
        int totalActor = spawnedActor;
        for (int c = subjects * currentActor / totalActor; c < subjects * (currentActor+1) / totalActor; c++) {
            LLLL_Result r = rs[c];
            L1_L2__S1__S2__S2_S2_Test s_ = ss[c];
            s_.arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Used between passes. It evaluates and records the same quarter of the objects as the final
     * version, then clears the fields it touches, so that the next pass starts each object and
     * result from null.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> cnt, L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S2__S2_S2_Test s, int subjects, int currentActor) {
        int spawnedActor = 4;
        int totalActor = spawnedActor;
        for (int c = subjects * currentActor / totalActor; c < subjects * (currentActor+1) / totalActor; c++) {
            LLLL_Result r = rs[c];
            L1_L2__S1__S2__S2_S2_Test s_ = ss[c];
            s_.arbiter(r);
            // The fields are cleared only after arbiter has read the object, so this pass's
            // outcome is not affected.
            s_.x1 = null;
            s_.x2 = null;

            // Recording happens before the result fields are nulled; swapping these steps would
            // record the cleared values.
            cnt.record(r, 1);

            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;

        }
    }



    /**
     * Worker that applies actor1 to every object, stride by stride, in lockstep with the other
     * three workers. It returns the counts for its share of the objects once a pass ends in the
     * stopping state.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor1(L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass walks all strides, waits at a checkpoint after each stride, then decides
         * whether to stop or to reset its quarter and go on. The loop exits only through the
         * stopping branch, so the thread runs until a sync built with stopping set is seen.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int spawnedActor = 4;
            int currentActor = 0;
            int spinspawnedActor = spawnedActor;
            int totalActor = spawnedActor;

            int subjects = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
            int checkpoint = 0, strideStart = 0, strideEnd = 0;

            // Index 0 selects this thread's entry in localAffinityMap. The other workers use 1, 2
            // and 3, so the map needs at least four entries.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[currentActor]);
            }

            while (true) {
                // Taken once per pass, so every checkpoint in this pass uses one sync object even
                // if another thread replaces workerSync in the meantime.
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (strideStart = 0; strideStart < subjects; strideStart += stride) {
                    // Because subjects equals strideSize * strideCount, the last strideEnd lands
                    // exactly on subjects. For example, 50 and 3 give the ranges [0,50), [50,100)
                    // and [100,150).
                    strideEnd = strideStart + stride;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // The value passed grows by the thread count on each stride: with four threads
                    // and three strides it is 4, 8 and then 12. All workers use the same sequence
                    // on the same sync.
                    checkpoint += spinspawnedActor;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping is fixed when the sync is built, so every thread that shares this sync
                // takes the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, subjects, currentActor);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, s, subjects, currentActor);
                    // tryStartUpdate decides which thread builds the next sync, and that sync
                    // takes the current value of control.stopping.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, totalActor, config.spinLoopStyle);
                    }
                    // Called by every thread, whether or not it built the new sync. The next pass
                    // then reads the field again.
                    sync.postUpdate();
                }
            }
            return cnt;
        }



        /**
         * Runs actor1 on the objects from strideStart up to, but not including, strideEnd. The
         * array fields are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_L2__S1__S2__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = strideStart; c < strideEnd; c++) {
                L1_L2__S1__S2__S2_S2_Test s_ = ss[c];
                LLLL_Result r = rs[c];

                // The trap field is read before actor1 runs on each object; the value is not used
                // afterwards.
                int trap = r.evbelix_trap;
                s_.actor1(r);

            }
        }

        @Override
        public void purge() {
            // Clears the array and object references held by this thread.
            ss = null;
            rs = null;
            s = null;

        }
    }

    /**
     * Worker for actor2. It has the same pass, checkpoint and stop logic as the actor1 worker, but
     * never touches the result objects during strides.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor2(L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int spawnedActor = 4;
            // Index 1 selects this worker's affinity entry and its second quarter of the objects
            // during consumption.
            int currentActor = 1;
            int spinspawnedActor = spawnedActor;
            int totalActor = spawnedActor;

            int subjects = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
            int checkpoint = 0, strideStart = 0, strideEnd = 0;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[currentActor]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (strideStart = 0; strideStart < subjects; strideStart += stride) {
                    strideEnd = strideStart + stride;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    checkpoint += spinspawnedActor;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, subjects, currentActor);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, s, subjects, currentActor);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, totalActor, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }



        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_L2__S1__S2__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = strideStart; c < strideEnd; c++) {
                L1_L2__S1__S2__S2_S2_Test s_ = ss[c];

                s_.actor2();


            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;

        }
    }

    /**
     * Worker for actor3, with the same lockstep loop as the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor3(L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int spawnedActor = 4;
            // Index 2 selects this worker's affinity entry and its third quarter of the objects.
            int currentActor = 2;
            int spinspawnedActor = spawnedActor;
            int totalActor = spawnedActor;

            int subjects = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
            int checkpoint = 0, strideStart = 0, strideEnd = 0;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[currentActor]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (strideStart = 0; strideStart < subjects; strideStart += stride) {
                    strideEnd = strideStart + stride;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    checkpoint += spinspawnedActor;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, subjects, currentActor);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, s, subjects, currentActor);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, totalActor, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }



        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_L2__S1__S2__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = strideStart; c < strideEnd; c++) {
                L1_L2__S1__S2__S2_S2_Test s_ = ss[c];

                s_.actor3();


            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;

        }
    }

    /**
     * Worker for actor4, with the same lockstep loop as the other workers.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S2__S2_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor4(L1_L2__S1__S2__S2_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int spawnedActor = 4;
            // Index 3 selects this worker's affinity entry and the last quarter of the objects,
            // which runs up to subjects itself.
            int currentActor = 3;
            int spinspawnedActor = spawnedActor;
            int totalActor = spawnedActor;

            int subjects = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
            int checkpoint = 0, strideStart = 0, strideEnd = 0;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[currentActor]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (strideStart = 0; strideStart < subjects; strideStart += stride) {
                    strideEnd = strideStart + stride;
                    evbelix_stride_actor4(strideStart, strideEnd);
                    checkpoint += spinspawnedActor;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, subjects, currentActor);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, s, subjects, currentActor);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, totalActor, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }



        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_L2__S1__S2__S2_S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = strideStart; c < strideEnd; c++) {
                L1_L2__S1__S2__S2_S2_Test s_ = ss[c];

                s_.actor4();


            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;

        }
    }

}
