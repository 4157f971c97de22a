/*
 * Drives the two-actor test in a forked harness. A sanity pass first calls each actor once on a
 * single state, then lets a resource estimator size the stride count. internalRun builds arrays of
 * states and results, starts one CounterThread per actor and sets control.stopping after the
 * configured time. Each actor walks the whole arrays stride by stride, meets the other at
 * WorkerSync checkpoints, and then records and resets its own half of the results. The workerSync
 * field is the shared handle to the current round's sync object: one actor replaces it between
 * rounds, and the stop flag it was built with decides whether another round runs.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomicupdaters.AtomicLongFieldUpdater;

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

public final class atomic_getAndSet_getAndAdd_long_evbelix extends Runner<JJ_Result> {
    /**
     * Volatile because one actor thread writes a new sync object here that the other actor thread
     * reads at the start of each round; internalRun sets the first one before starting either
     * thread.
     */
    volatile WorkerSync workerSync;
    public atomic_getAndSet_getAndAdd_long_evbelix(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs first, so an actor that throws aborts the check before any resource
     * estimation runs.
     */
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the given state; t and r are kept only so purge can drop them, since
     * internalRun touches s alone.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        atomic_getAndSet_getAndAdd_long t;
        atomic_getAndSet_getAndAdd_long s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(atomic_getAndSet_getAndAdd_long t, atomic_getAndSet_getAndAdd_long s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor1();
        }
        /**
         * Clears the references once the thread is joined, so the thread object no longer keeps
         * the state and result reachable.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same shape as the actor1 thread, but passes r so actor2 writes its observations into the
     * shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        atomic_getAndSet_getAndAdd_long t;
        atomic_getAndSet_getAndAdd_long s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(atomic_getAndSet_getAndAdd_long t, atomic_getAndSet_getAndAdd_long s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor2(r);
        }
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        // A fresh state and result, so this check does not depend on the arrays built later.
        atomic_getAndSet_getAndAdd_long s = new atomic_getAndSet_getAndAdd_long();
        JJ_Result r = new JJ_Result();
        // Only s and r are used, so t is passed as null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads are started before either is joined, so the actors can run concurrently on
        // the one shared state and result.
        t1.start();
        t2.start();
        t1.join();
        // A failure in t1 is rethrown before t2 is joined, so on that path t2 is neither joined
        // nor checked.
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // purge runs only after join, once the thread no longer uses its references.
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        // One pass gives one result, recorded once.
        counter.record(r, 1L);
    }
    /**
     * Runs actor1 over every prepared state in one pass with no checkpoints, returning the
     * allocation difference around the loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1  extends LongThread {
        atomic_getAndSet_getAndAdd_long[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(atomic_getAndSet_getAndAdd_long[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            // The difference measures what the actor loop allocates, excluding array setup.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor1(atomic_getAndSet_getAndAdd_long[] ss, JJ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * The actor2 counterpart; it hands each slot's result to actor2, so rs[c] always pairs with
     * ss[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2  extends LongThread {
        atomic_getAndSet_getAndAdd_long[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(atomic_getAndSet_getAndAdd_long[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor2(atomic_getAndSet_getAndAdd_long[] ss, JJ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Lets the config measure one trial at a given size; the same counter is reused, so results
     * recorded during estimation count alongside the API check's.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }
        /**
         * costs[0] collects allocated bytes, both per thread and for the whole run. costs[1]
         * collects elapsed nanoseconds for setup, both actors and recording.
         */
        public void runWith(int size, long[] costs) {
            EvbelixThread_ResourceCheck_actor1 t1;
            EvbelixThread_ResourceCheck_actor2 t2;
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // These arrays are allocated between startAlloc and endAlloc, so they enter costs[0]
            // through the whole-run term even though the per-thread terms leave them out.
            atomic_getAndSet_getAndAdd_long[] objs = new atomic_getAndSet_getAndAdd_long[size];
            JJ_Result[] rs = new JJ_Result[size];
            for (int c = 0; c < size; c++) {
                atomic_getAndSet_getAndAdd_long s = new atomic_getAndSet_getAndAdd_long();
                rs[c] = new JJ_Result();
                objs[c] = s;
            }
            // Both threads get the same arrays, so each slot is worked on by both actors, as in a
            // real round.
            t1 = new EvbelixThread_ResourceCheck_actor1(objs, rs, size);
            t2 = new EvbelixThread_ResourceCheck_actor2(objs, rs, size);
            // start and join
            t1.start();
            t2.start();
            // If the join is interrupted, that thread's allocation is not added and it is not
            // purged.
            try {
                t1.join();
                costs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                costs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            // Every slot is recorded after both joins, so each result is read only once both
            // actors are done with it.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Per-thread and whole-run figures are added, not merged: if t1 reports 1000 bytes, t2
            // reports 500 and the whole window measures 5000, costs[0] grows by 6500.
            costs[0] += endAlloc - startAlloc;
            costs[1] += endTime - startTime;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        // The estimator runs the actors over arrays of a trial size so the config can choose a
        // stride count from the measured costs.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Returns the two threads while they are still running; their Counters hold the results once
     * they finish.
     */
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        // Each actor walks the whole array in strides, so with strideSize 256 and strideCount 40 a
        // round covers 10240 slots with 40 checkpoints.
        int size = config.strideSize * config.strideCount;
        // Every slot gets its own state and result, so the actors never share an object across
        // slots.
        atomic_getAndSet_getAndAdd_long[] ss = new atomic_getAndSet_getAndAdd_long[size];
        JJ_Result[] rs = new JJ_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new atomic_getAndSet_getAndAdd_long();
            rs[c] = new JJ_Result();
        }
        // Two workers with stopping false, so at least one full round always runs.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Must be false before the actors start; the actor that builds the next WorkerSync copies
        // this flag, and a stale true would make the next round the last.
        control.stopping = false;
        // Bind myself to CPU.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Swallow the exception since the affinity is not really
                // required for the test to succeed.
            }
        }
        // Capacity 2 matches the two actors and the party count given to WorkerSync.
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> list = new ArrayList<CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>>(2);
        // null is passed for test; the consume methods take it as a parameter but never read it.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        
        for (CounterThread t : list) {
            t.start();
        }
        // With time zero or less there is no sleep, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        // This does not stop the current round. It is seen only when the next WorkerSync is built
        // from it.
        control.stopping = true;
        return list;
    }
    /**
     * Records this actor's half of the final round's results and leaves states and results as they
     * are.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> counter, atomic_getAndSet_getAndAdd_long[] ss, JJ_Result[] rs, atomic_getAndSet_getAndAdd_long test, int size, int index) {
        // Index 0 takes [0, size/2) and index 1 takes [size/2, size). With size 7 that is 0..3 and
        // 3..7, so odd sizes still cover every slot exactly once.
        int class_sliced_start = index * size / 2;
        int class_sliced_end = (index + 1) * size / 2;
    
        for (int c = class_sliced_start; c < class_sliced_end; c++) {
            JJ_Result r = rs[c];
            atomic_getAndSet_getAndAdd_long s = ss[c];

            counter.record(r, 1L);
        }
    }
    /**
     * record is called before r1 and r2 are zeroed, so it is given this round's values, and the
     * fresh state means the next round's actors start from default fields.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> counter, atomic_getAndSet_getAndAdd_long[] ss, JJ_Result[] rs, atomic_getAndSet_getAndAdd_long test, int size, int index) {
        // Same halving as the final consume, so each actor reinitialises only its own half and the
        // two never write the same slot.
        int class_sliced_start = index * size / 2;
        int class_sliced_end = (index + 1) * size / 2;
    
        for (int c = class_sliced_start; c < class_sliced_end; c++) {
            // read out the results
            JJ_Result r = rs[c];
            atomic_getAndSet_getAndAdd_long s = ss[c];

            // reinit the state
            ss[c] = new atomic_getAndSet_getAndAdd_long();

            // consume the data
            counter.record(r, 1L);

            // blank the results
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    /**
     * Non-static so it can read the enclosing runner's config, workerSync and control.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        atomic_getAndSet_getAndAdd_long[] ss;
        JJ_Result[] rs;
        atomic_getAndSet_getAndAdd_long test;
        public EvbelixThread_actor1(atomic_getAndSet_getAndAdd_long[] ss, JJ_Result[] rs, atomic_getAndSet_getAndAdd_long test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // Recomputed from the same config values internalRun used to size the arrays, so the
            // loop bounds match the array length.
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<JJ_Result> counter = new Counter<>();
            // Each actor binds to its own entry, 0 here and 1 for actor2.
            if (config.localAffinity) {
                // When localAffinity is on, localAffinityMap needs at least two entries, since the
                // two actors use indices 0 and 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int c = 0;
                // With strideCount 3 the round awaits checkpoints 2, 4 and 6 and then ends.
                int cas = 0;
                // The checkpoint count grows by 2 per stride, matching the two workers given to
                // WorkerSync. Both actors pass the same sequence, so neither starts a stride until
                // the other has finished the previous one.
                for (c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    cas += 2;
                    s.awaitCheckpoint(cas);
                }
                // The flag is read from this round's WorkerSync, not from control, so both actors
                // make the same decision at the same round boundary.
                if (s.stopping) {
                    // After the break, this round's results are still unrecorded and are taken by
                    // the final consume below.
                    break;
                }
                // Results are consumed only after the last checkpoint of the round, so the other
                // actor is no longer writing these slots.
                evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                // Only a successful tryStartUpdate replaces workerSync. The replacement takes
                // control.stopping as it is now, which fixes the stop decision for the next round.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // The local s still holds the old sync, so postUpdate acts on this round's object
                // even after workerSync has been replaced.
                s.postUpdate();
            }
        
            // The last round is recorded without reinitialising anything, since no further round
            // reads the state.
            evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
        
            return counter;
        }
        /**
         * Calls actor1 on each slot in [begin, end); end is begin plus strideSize, which stays
         * within size because size is a whole number of strides.
         */
        private void evbelix_stride_actor1(int begin, int end) {
            atomic_getAndSet_getAndAdd_long[] ss = this.ss;
            JJ_Result[] rs = this.rs;

            for (int c = begin; c < end; c++) {
                ss[c].actor1();
            }
        }
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Mirrors actor1's thread but binds to affinity entry 1, consumes the upper half, and runs
     * actor2 with each slot's result.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        atomic_getAndSet_getAndAdd_long[] ss;
        JJ_Result[] rs;
        atomic_getAndSet_getAndAdd_long test;
        public EvbelixThread_actor2(atomic_getAndSet_getAndAdd_long[] ss, JJ_Result[] rs, atomic_getAndSet_getAndAdd_long test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int c = 0;
                int cas = 0;
                for (c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    cas += 2;
                    s.awaitCheckpoint(cas);
                }
                if (s.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                // Same round and stop logic as actor1; either actor may win tryStartUpdate and
                // install the next sync.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        
            // Index 1 takes the upper half, from size/2 up to size.
            evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
        
            return counter;
        }
        private void evbelix_stride_actor2(int begin, int end) {
            atomic_getAndSet_getAndAdd_long[] ss = this.ss;
            JJ_Result[] rs = this.rs;

            for (int c = begin; c < end; c++) {
                // Each slot's state and result are fetched together, so actor2 writes into the
                // result paired with that state.
                atomic_getAndSet_getAndAdd_long s = ss[c];
                JJ_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
