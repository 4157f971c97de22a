/*
 * Runs a four-thread concurrency stress test over the test class S1__S1__S1_L2__S2_L1_Test, whose
 * actor1 to actor4 run against one shared instance and whose arbiter fills an IIII_Result that is
 * then counted. sanityCheck first runs each actor once on its own thread over a single instance,
 * then hands a TestResourceEstimator to the config so it can size strides from measured allocation
 * and time. internalRun builds strideSize*strideCount instances and starts four CounterThreads,
 * one per actor, that sweep the arrays stride by stride and meet at WorkerSync checkpoints. After
 * each full pass every thread arbitrates and records its own quarter of the results, resets that
 * quarter, and one thread installs a fresh WorkerSync. Setting control.stopping makes the next
 * WorkerSync a stopping one, after which each thread does one last pass, counts its quarter and
 * returns.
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
 * Every worker uses the same index c into ss and rs, so actors 1 to 4 always meet on the same test
 * instance and actors 3 and 4 write into the same result object for it.
 */
public final class S1__S1__S1_L2__S2_L1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Volatile so that a WorkerSync installed by one worker at the end of a round is seen by the
     * other three when they read the field at the start of the next round.
     */
    volatile WorkerSync workerSync;
    
    public S1__S1__S1_L2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    /**
     * The single-instance API check runs before the multi-instance resource check, so any
     * exception an actor throws surfaces on its own before many instances are packed together.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // first try in this instance, to see synchronization failures
        evbelix_sanityCheck_API(counter);
        
        // now try multiple instances, to see how well we pack
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the shared instance s; the result r is kept only so purge can clear it,
     * since actor1 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2__S2_L1_Test t;
        S1__S1__S1_L2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_L1_Test t, S1__S1__S1_L2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor1();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 thread, calling actor2 once with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2__S2_L1_Test t;
        S1__S1__S1_L2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_L1_Test t, S1__S1__S1_L2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor2();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Calls actor3 with the shared result r, so this actor and actor4 fill fields of the same
     * object that arbiter reads afterwards.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2__S2_L1_Test t;
        S1__S1__S1_L2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_L1_Test t, S1__S1__S1_L2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor3(r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Calls actor4 with the same shared r as actor3.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2__S2_L1_Test t;
        S1__S1__S1_L2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_L1_Test t, S1__S1__S1_L2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor4(r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs each actor exactly once on a single fresh instance and records one result, so an actor
     * that throws or fails to finish is caught before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        final S1__S1__S1_L2__S2_L1_Test s = new S1__S1__S1_L2__S2_L1_Test();
        final IIII_Result r = new IIII_Result();
        VoidThread t;
        
        t = new EvbelixThread_APICheck_actor1(null, s, r);
        
        VoidThread t2;
        
        t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        
        VoidThread t3;
        
        t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        
        VoidThread t4;
        
        t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        
        // All four threads are started before any join, so the actors can overlap on the shared
        // instance rather than run one after another.
        t.start();
        t2.start();
        t3.start();
        t4.start();
        
        // Joins in thread order and rethrows the first stored throwable found, so a failure in
        // actor1 hides any failure in later actors; purge drops each thread's references once it
        // is done.
        t.join();
        if (t.throwable() != null) throw t.throwable();
        t.purge();
        
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        
        // arbiter runs only after all four joins, so it sees every write the actors made.
        s.arbiter(r);
        
        // Adds this one result to the counter with a count of 1.
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over all size instances on one thread and returns how many bytes were allocated
     * while doing so, as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() {
            // Allocation is sampled just around the actor loop, so the setup of this thread is not
            // included in the returned figure.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor1(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            // Walks indices 0 to size-1 with no checkpoints, unlike the timed workers, so actors
            // on different threads may reach a given instance at different times.
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
        /**
         * Clears the array references after the result is read; size stays set.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calling actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor2(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Like the other resource threads, but passes rs[c] so actor3 writes into the result paired
     * with instance c.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor3(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Like the actor3 resource thread, calling actor4 with rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor4(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Estimates the cost of one run of size instances by measuring allocation and wall time; the
     * counter it holds receives the results it produces, so estimation runs also count toward the
     * test.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }
        /**
         * resources[0] accumulates bytes and resources[1] nanoseconds; both are added to, so the
         * caller's values build up across calls.
         */
        public void runWith(int size, long[] resources) {
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // Builds size fresh instance and result pairs, so each estimate starts from newly
            // constructed state.
            S1__S1__S1_L2__S2_L1_Test[] ss = new S1__S1__S1_L2__S2_L1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2__S2_L1_Test s = new S1__S1__S1_L2__S2_L1_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            Thread t;
            long res;
            
            t = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            Thread t2;
            long res2;
            
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            Thread t3;
            long res3;
            
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            Thread t4;
            long res4;
            
            t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // Starts all four threads before joining any, so the actors run concurrently over the
            // same arrays.
            t.start();
            t2.start();
            t3.start();
            t4.start();
            
            
            // If a join is interrupted the exception is swallowed, and that thread's allocation is
            // neither added nor purged.
            try {
                t.join();
                res = ((LongThread)t).result();
                // Each thread's own allocation count is added to resources[0] as it is joined.
                resources[0] += res;
                ((LongThread)t).purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                res2 = ((LongThread)t2).result();
                resources[0] += res2;
                ((LongThread)t2).purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                res3 = ((LongThread)t3).result();
                resources[0] += res3;
                ((LongThread)t3).purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                res4 = ((LongThread)t4).result();
                resources[0] += res4;
                ((LongThread)t4).purge();
            } catch (InterruptedException e) {}
            // arbiter runs on every instance only after all joins, then every result is recorded
            // with count 1; for size 3 that adds three records.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Total allocation from before array creation to now is added to resources[0] as well,
            // along with the elapsed nanoseconds to resources[1].
            resources[0] += endAlloc - startAlloc;
            resources[1] += end - start;
        }
    }
    /**
     * Passes the estimator to the config, whose adjustStrideCount decides from it how to set the
     * stride count used by internalRun.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Builds the shared arrays, starts the four workers, lets them run for config.time
     * milliseconds, then sets control.stopping and returns the still-running threads to the
     * caller.
     */
    @Override public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Initiate the shared state
        final int stateCount = config.strideSize * config.strideCount;
        // One instance and one result per iteration; with strideSize 100 and strideCount 3 this is
        // 300 pairs, all reused across rounds.
        final S1__S1__S1_L2__S2_L1_Test[] ss = new S1__S1__S1_L2__S2_L1_Test[stateCount];
        final IIII_Result[] rs = new IIII_Result[stateCount];
        for (int c = 0; c < stateCount; c++) {
            S1__S1__S1_L2__S2_L1_Test s = new S1__S1__S1_L2__S2_L1_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first WorkerSync is built with stopping false and four parties, one per actor
        // thread; later ones are built by a worker and take control.stopping at that moment.
        workerSync = new WorkerSync(
                false,
                4,
                config.spinLoopStyle);
        // Reset the control state 
        control.stopping = false;
        
        // set up local affinity, if test cares for it
        if (config.localAffinity) {
            // Any exception from binding is ignored, so the test still runs without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        
        // The workers get a null single instance; they use only the ss and rs arrays for actor
        // calls.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        
        // Start threads!
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        
        // Let the experiment run for given amount of time
        if (config.time > 0) {
            try {
                // An interruption just ends the sleep early; a time of zero or less skips the
                // sleep, so stopping is set right after the threads start.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Failed on sleep, treat as stopping
            }
        }
        // Workers do not read this flag directly; it reaches them only through the next WorkerSync
        // a worker builds, so each thread still finishes the current round and one more full pass
        // before it exits.
        control.stopping = true;
        // The threads are returned still running; the caller collects their counters.
        return threads;
    }
    /**
     * Arbitrates and records, without resetting, the slice of the arrays owned by thread
     * threadnum; used on the last round only, since the state is not reused afterwards.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s, int size, int threadnum) {
        final int threadCount = 4;
        final int tid = threadnum;
        // Splits size into four contiguous slices whose bounds meet exactly; for size 10 the
        // slices are 0..2, 2..5, 5..7 and 7..10, so every index is handled by exactly one thread.
        final int low = (tid + 0) * size / threadCount;
        final int high = (tid + 1) * size / threadCount;
        for (int i = low; i < high; i++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
            ss[i].arbiter(r);
            cnt.record(r, 1);
        }
    }
    /**
     * Arbitrates and records this thread's slice, then resets both the instance fields and the
     * result fields so the next round starts from zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s, int size, int threadnum) {
        final int threadCount = 4;
        final int tid = threadnum;
        final int low = (tid + 0) * size / threadCount;
        final int high = (tid + 1) * size / threadCount;
        for (int i = low; i < high; i++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
            S1__S1__S1_L2__S2_L1_Test s2 = ss[i];
            s2.arbiter(r);
            // Only the instance fields x1 and x2 are reset here, after arbiter has read them.
            s2.x1 = 0;
            s2.x2 = 0;
            cnt.record(r, 1);
            // Result fields are cleared only after record, so the counter receives the values
            // arbiter produced.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    /**
     * Inner rather than static because it reads config, control and the shared workerSync field of
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1__S1_L2__S2_L1_Test s;
        public EvbelixThread_actor1(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // totalIters is a whole number of strides; with strideSize 100 and strideCount 3 the
            // loop below visits bases 0, 100 and 200.
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            
            // set up local affinity for this thread, if the test cares
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each round reads workerSync once into sync, so all checkpoints, the stopping check
            // and postUpdate in that round use one object even after another worker installs a new
            // one; only the worker for which tryStartUpdate succeeds builds the next WorkerSync,
            // and every worker calls postUpdate afterwards.
            do {
                final WorkerSync sync = workerSync;
                int syncMarker = 0;
                // The checkpoint marker grows by 4 per stride, the same party count given to
                // WorkerSync, so with 3 strides the markers are 4, 8 and 12.
                for (int base = 0; base < totalIters; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    syncMarker += 4;
                    sync.awaitCheckpoint(syncMarker);
                }
              // have iterations
              if (sync.stopping) {
                  // Thread index 0 selects the first quarter of the arrays; the arbiter and record
                  // run here without reset, and the loop exits with this thread's counter.
                  S1__S1__S1_L2__S2_L1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, totalIters, 0);
                    // exiting
                    break;
                }
                // run arbiter...
                evbelix_consume_reinit(cnt, ss, rs, s, totalIters, 0);
                // ...and reinit for next iteration
                // start new update; may fail because we are stopping
                if (sync.tryStartUpdate()) {
                    // installs a new object to [volatile] workerSync
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                }
                // proceed concurrently
                sync.postUpdate();
            } while (true);
            
            return cnt;
        }
        /**
         * Runs actor1 on the half-open range [base, off) of the shared instances.
         */
        private void evbelix_stride_actor1(int base, int off) {
            S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = base; c < off; c++) {
                ss[c].actor1();
            }
        }
        /**
         * Drops the references to the shared arrays so they can be collected once this thread is
         * done.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same round structure as the actor1 worker; it binds to affinity slot 1 and consumes the
     * second quarter of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1__S1_L2__S2_L1_Test s;
        public EvbelixThread_actor2(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            
            // set up local affinity for this thread, if the test cares
            if (config.localAffinity) {
                // Slot 1 of the affinity map belongs to actor2.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                final WorkerSync sync = workerSync;
                int syncMarker = 0;
                for (int base = 0; base < totalIters; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    syncMarker += 4;
                    sync.awaitCheckpoint(syncMarker);
                }
              // have iterations
              if (sync.stopping) {
                  // Thread index 1 consumes indices from size/4 to 2*size/4.
                  S1__S1__S1_L2__S2_L1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, totalIters, 1);
                    // exiting
                    break;
                }
                // run arbiter...
                evbelix_consume_reinit(cnt, ss, rs, s, totalIters, 1);
                // ...and reinit for next iteration
                // start new update; may fail because we are stopping
                if (sync.tryStartUpdate()) {
                    // installs a new object to [volatile] workerSync
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                }
                // proceed concurrently
                sync.postUpdate();
            } while (true);
            
            return cnt;
        }
        /**
         * Runs actor2 on the half-open range [base, off).
         */
        private void evbelix_stride_actor2(int base, int off) {
            S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = base; c < off; c++) {
                ss[c].actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same round structure as the other workers; it binds to affinity slot 2, consumes the third
     * quarter and passes each result to actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1__S1_L2__S2_L1_Test s;
        public EvbelixThread_actor3(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            
            // set up local affinity for this thread, if the test cares
            if (config.localAffinity) {
                // Slot 2 of the affinity map belongs to actor3.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            do {
                final WorkerSync sync = workerSync;
                int syncMarker = 0;
                for (int base = 0; base < totalIters; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    syncMarker += 4;
                    sync.awaitCheckpoint(syncMarker);
                }
              // have iterations
              if (sync.stopping) {
                  // Thread index 2 consumes indices from 2*size/4 to 3*size/4.
                  S1__S1__S1_L2__S2_L1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, totalIters, 2);
                    // exiting
                    break;
                }
                // run arbiter...
                evbelix_consume_reinit(cnt, ss, rs, s, totalIters, 2);
                // ...and reinit for next iteration
                // start new update; may fail because we are stopping
                if (sync.tryStartUpdate()) {
                    // installs a new object to [volatile] workerSync
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                }
                // proceed concurrently
                sync.postUpdate();
            } while (true);
            
            return cnt;
        }
        /**
         * Runs actor3 on [base, off), pairing instance c with result c.
         */
        private void evbelix_stride_actor3(int base, int off) {
            S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = base; c < off; c++) {
                S1__S1__S1_L2__S2_L1_Test s = ss[c];
                // The evbelix_trap field of r is read before the actor call, so a null rs[c] fails
                // at that read rather than inside actor3.
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                // trap!
                int evbelix_trap = r.evbelix_trap;
                
                s.actor3(r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same round structure as the other workers; it binds to affinity slot 3, consumes the last
     * quarter and passes each result to actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1__S1_L2__S2_L1_Test s;
        public EvbelixThread_actor4(S1__S1__S1_L2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalIters = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            
            // set up local affinity for this thread, if the test cares
            if (config.localAffinity) {
                // Slot 3 of the affinity map belongs to actor4.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            do {
                final WorkerSync sync = workerSync;
                int syncMarker = 0;
                for (int base = 0; base < totalIters; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    syncMarker += 4;
                    sync.awaitCheckpoint(syncMarker);
                }
              // have iterations
              if (sync.stopping) {
                  // Thread index 3 consumes indices from 3*size/4 up to size, so any remainder of
                  // the division lands in this last slice.
                  S1__S1__S1_L2__S2_L1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, totalIters, 3);
                    // exiting
                    break;
                }
                // run arbiter...
                evbelix_consume_reinit(cnt, ss, rs, s, totalIters, 3);
                // ...and reinit for next iteration
                // start new update; may fail because we are stopping
                if (sync.tryStartUpdate()) {
                    // installs a new object to [volatile] workerSync
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                }
                // proceed concurrently
                sync.postUpdate();
            } while (true);
            
            return cnt;
        }
        /**
         * Runs actor4 on [base, off), pairing instance c with result c.
         */
        private void evbelix_stride_actor4(int base, int off) {
            S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = base; c < off; c++) {
                S1__S1__S1_L2__S2_L1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                // trap!
                int evbelix_trap = r.evbelix_trap;
                
                // actor4 writes into the same rs[c] that actor3 receives for that index.
                s.actor4(r);
            }
        }
        /**
         * Clears the array and instance references held by this worker.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
