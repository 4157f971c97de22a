/*
 * Runs a four-actor concurrency test over L1_S2__S1_S2__S2__S2_Test instances and tallies the
 * LLL_Result outcomes. sanityCheck first runs each actor once on a single instance, then hands
 * TestResourceEstimator to the config so it can size the strides. internalRun allocates
 * strideSize*strideCount instance/result pairs and starts four CounterThread workers. Each worker
 * calls one actor on every slot, stride by stride, and waits at checkpoints on a shared WorkerSync
 * after each stride. At the end of each round, each worker arbitrates its quarter of the slots and
 * records the results in its own Counter, resetting the slots unless that round's WorkerSync
 * reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class L1_S2__S1_S2__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Read by all four workers at the start of each round and replaced by whichever worker wins
     * tryStartUpdate; being volatile, the replacement is visible to the other threads.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs before the resource check, and any throwable from an actor thread
        // propagates out of it, so a failure ends sanityCheck before stride sizing begins.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into the shared result r; t is only
     * stored and cleared, and the caller passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_S2__S2__S2_Test t;
        L1_S2__S1_S2__S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__S1_S2__S2__S2_Test t, L1_S2__S1_S2__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor that receives the result object; the other three take no
            // argument.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Called after join, so the finished thread object no longer keeps the instance and
            // result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but calls actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1_S2__S2__S2_Test t;
        L1_S2__S1_S2__S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__S1_S2__S2__S2_Test t, L1_S2__S1_S2__S2__S2_Test s, LLL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_S2__S2__S2_Test t;
        L1_S2__S1_S2__S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__S1_S2__S2__S2_Test t, L1_S2__S1_S2__S2__S2_Test s, LLL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1_S2__S2__S2_Test t;
        L1_S2__S1_S2__S2__S2_Test s;
        LLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__S1_S2__S2__S2_Test t, L1_S2__S1_S2__S2__S2_Test s, LLL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        // One instance and one result are shared by all four threads, so the actors overlap on the
        // same object as in the main run, but only once.
        L1_S2__S1_S2__S2__S2_Test t = new L1_S2__S1_S2__S2__S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread evbelix_thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread evbelix_thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread evbelix_thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread evbelix_thread4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // All four threads are started before any join, so the actors can run at the same time.
        evbelix_thread1.start();
        evbelix_thread2.start();
        evbelix_thread3.start();
        evbelix_thread4.start();
        // Threads are joined in order and the first recorded throwable is rethrown at once; later
        // threads are then neither joined nor purged by this method.
        evbelix_thread1.join();
        if (evbelix_thread1.throwable() != null) {
            throw evbelix_thread1.throwable();
        }
        evbelix_thread1.purge();
        evbelix_thread2.join();
        if (evbelix_thread2.throwable() != null) {
            throw evbelix_thread2.throwable();
        }
        evbelix_thread2.purge();
        evbelix_thread3.join();
        if (evbelix_thread3.throwable() != null) {
            throw evbelix_thread3.throwable();
        }
        evbelix_thread3.purge();
        evbelix_thread4.join();
        if (evbelix_thread4.throwable() != null) {
            throw evbelix_thread4.throwable();
        }
        evbelix_thread4.purge();
        // arbiter runs only after all four joins, and join orders every actor's writes before this
        // read; the single outcome is recorded with count 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the allocation delta measured around that
     * loop, which the estimator adds into vars[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor1(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int length) {
            // length is the size given to the constructor, and both arrays are allocated with
            // exactly that length by runWith.
            for (int i = 0; i < length; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on every slot and ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3 on every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor4 on every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Each runWith call runs one complete round of size slots on four fresh threads, arbitrates
     * and records every result, adds byte counts into vars[0], and adds elapsed nanoseconds into
     * vars[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;
        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] vars) {
            // Both baselines are taken before the arrays are built, so object creation counts
            // toward the measured time and bytes.
            long beforeTime = System.nanoTime();
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();

            // Each slot gets a fresh instance and result; with size 0 the arrays are empty, and
            // the threads and both loops do nothing.
            L1_S2__S1_S2__S2__S2_Test[] ss = new L1_S2__S1_S2__S2__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__S1_S2__S2__S2_Test s = new L1_S2__S1_S2__S2__S2_Test();
                rs[i] = new LLL_Result();
                ss[i] = s;
            }

            // All four threads share the same two arrays, so each slot is hit by all four actors,
            // just as in the main run.
            LongThread evbelix_thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread evbelix_thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread evbelix_thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread evbelix_thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            evbelix_thread1.start();
            evbelix_thread2.start();
            evbelix_thread3.start();
            evbelix_thread4.start();
            // An interrupted join is swallowed: that thread's byte delta is not added and it is
            // not purged, and the method continues with the next thread.
            try {
                evbelix_thread1.join();
                vars[0] += evbelix_thread1.result();
                evbelix_thread1.purge();
            } catch (InterruptedException e) { }
            try {
                evbelix_thread2.join();
                vars[0] += evbelix_thread2.result();
                evbelix_thread2.purge();
            } catch (InterruptedException e) { }
            try {
                evbelix_thread3.join();
                vars[0] += evbelix_thread3.result();
                evbelix_thread3.purge();
            } catch (InterruptedException e) { }
            try {
                evbelix_thread4.join();
                vars[0] += evbelix_thread4.result();
                evbelix_thread4.purge();
            } catch (InterruptedException e) { }

            // Arbitration happens after the four joins so each arbiter sees the actors' writes;
            // recording is a separate pass over the same slots.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long afterTime = System.nanoTime();
            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            // vars[0] receives both the per-thread deltas added above and this whole-call delta;
            // vars[1] receives the wall time of the call, e.g. 3,000,000 for a 3 ms run.
            vars[0] += afterBytes - beforeBytes;
            vars[1] += afterTime - beforeTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // The estimator records into the same counter passed to sanityCheck, so its outcomes are
        // tallied with the API check's single result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give 500 pairs, walked as five strides of
        // 100 per round.
        int len = config.strideSize * config.strideCount;
        L1_S2__S1_S2__S2__S2_Test[] ss = new L1_S2__S1_S2__S2__S2_Test[len];
        LLL_Result[] rs = new LLL_Result[len];
        for (int i = 0; i < len; i++) {
            ss[i] = new L1_S2__S1_S2__S2__S2_Test();
            rs[i] = new LLL_Result();
        }

        // Built before any worker starts, with four parties and false as its first argument; later
        // replacements pass control.stopping in that position instead.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync copies this flag,
        // and it must not already be set when the first round ends.
        control.stopping = false;

        // A failure to bind is ignored, and the run continues without binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        // Workers get null for t; evbelix_ni_consume_final and evbelix_consume_reinit accept it
        // but never read it.
        CounterThread<LLL_Result> evbelix_thread1 = new EvbelixThread_actor1(ss, rs, null);
        threads.add(evbelix_thread1);
        CounterThread<LLL_Result> evbelix_thread2 = new EvbelixThread_actor2(ss, rs, null);
        threads.add(evbelix_thread2);
        CounterThread<LLL_Result> evbelix_thread3 = new EvbelixThread_actor3(ss, rs, null);
        threads.add(evbelix_thread3);
        CounterThread<LLL_Result> evbelix_thread4 = new EvbelixThread_actor4(ss, rs, null);
        threads.add(evbelix_thread4);
        for (CounterThread<LLL_Result> thr : threads) {
            thr.start();
        }

        // With time zero or negative there is no wait, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // The threads are returned still running; they finish only after completing a round whose
        // WorkerSync reports stopping.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S2__S2__S2_Test t, int len, int worker) {
        // The bounds split [0, len) into four adjacent slices with no gaps; e.g. len 10 gives 0–2,
        // 2–5, 5–7 and 7–10 for workers 0 to 3.
        int S = worker * len / 4;
        int E = (worker + 1) * len / 4;
        // Slots are not reset here because no further round follows, so each slot's final state
        // stays as the actors and arbiter left it.
        for (int i = S; i < E; i++) {
            LLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but also resets each slot so the next round
     * starts from the same initial state. The arbiter must run before the reset, because it reads
     * the fields being cleared.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S2__S2__S2_Test t, int len, int worker) {
        // With the same bounds, each worker resets only its own quarter, so no two workers write
        // the same slot during cleanup.
        int S = worker * len / 4;
        int E = (worker + 1) * len / 4;
        for (int i = S; i < E; i++) {
            LLL_Result r = rs[i];
            L1_S2__S1_S2__S2__S2_Test s = ss[i];
            s.arbiter(r);

            // Both fields go back to null, so the next round's actors begin from the same state as
            // a freshly constructed instance.
            s.x1 = s.x2 = null;
            counter.record(r, 1);
            // The result is cleared only after record has been given r for this round; clearing
            // first would hand record the emptied result.
            r.r1 = r.r2 = r.r3 = null;
        }
    }


    /**
     * Inner class, so it reads the enclosing runner's config, control and workerSync; it drives
     * actor1 on every slot and returns its Counter after the stopping round.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1_S2__S2__S2_Test t;

        public EvbelixThread_actor1(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // Recomputed from the same config values as internalRun, so it matches the array
            // length built there.
            int overall_len = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();

            // The index into localAffinityMap is this worker's number, 0, the same number that
            // selects its slice when consuming.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true)  {
                // Read once per round, so every checkpoint in the round uses the same WorkerSync
                // even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int s = 0; s < overall_len; s += stride_size) {
                    int e = s + stride_size;
                    evbelix_stride_actor1(s, e);
                    // The checkpoint target grows by four per stride, so after the k-th stride the
                    // worker waits on 4k; e.g. the third stride waits on 12.
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }

                // The stop decision comes from the round's WorkerSync and not from control
                // directly, so all four workers see the same answer for the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, overall_len, 0);
                    break;
                } else {
                    // Worker 0 arbitrates, records and resets only the first quarter of the slots.
                    evbelix_consume_reinit(cnt, ss, rs, t, overall_len, 0);
                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync, carrying the current control.stopping into it.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate whether or not it won, and then loops back to
                    // read workerSync again.
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * The fields are copied into locals for the loop; the loop range [s, e) is exactly one
         * stride.
         */
        private void evbelix_stride_actor1(int s, int e) {
            L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                L1_S2__S1_S2__S2__S2_Test s1 = ss[i];
                LLL_Result r1 = rs[i];
                int trap = r1.evbelix_trap;
                s1.actor1(r1);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, but calls actor2 and uses worker index 1 for affinity
     * and for its slice.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1_S2__S2__S2_Test t;

        public EvbelixThread_actor2(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int overall_len = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Uses the second entry of the affinity map, matching worker index 1 in the
                // consume calls below.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true)  {
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int s = 0; s < overall_len; s += stride_size) {
                    int e = s + stride_size;
                    evbelix_stride_actor2(s, e);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, overall_len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, t, overall_len, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * Calls actor2 on each slot of the stride; the result array is loaded but not passed,
         * since actor2 takes no argument.
         */
        private void evbelix_stride_actor2(int s, int e) {
            L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                L1_S2__S1_S2__S2__S2_Test s1 = ss[i];
                s1.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, but calls actor3 and uses worker index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1_S2__S2__S2_Test t;

        public EvbelixThread_actor3(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int overall_len = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true)  {
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int s = 0; s < overall_len; s += stride_size) {
                    int e = s + stride_size;
                    evbelix_stride_actor3(s, e);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, overall_len, 2);
                    break;
                } else {
                    // Worker 2 handles the third quarter, e.g. slots 5–7 when there are 10 slots.
                    evbelix_consume_reinit(cnt, ss, rs, t, overall_len, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        private void evbelix_stride_actor3(int s, int e) {
            L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                L1_S2__S1_S2__S2__S2_Test s1 = ss[i];
                s1.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, but calls actor4 and uses worker index 3, the last
     * slice.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1_S2__S2__S2_Test t;

        public EvbelixThread_actor4(L1_S2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int overall_len = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true)  {
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int s = 0; s < overall_len; s += stride_size) {
                    int e = s + stride_size;
                    evbelix_stride_actor4(s, e);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }

                if (sync.stopping) {
                    // Worker 3's slice ends at (3 + 1) * len / 4, which equals len, so the last
                    // slot is always covered.
                    evbelix_ni_consume_final(cnt, ss, rs, t, overall_len, 3);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, t, overall_len, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * Calls actor4 on each slot in [s, e); like actors 2 and 3, it takes no result argument.
         */
        private void evbelix_stride_actor4(int s, int e) {
            L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                L1_S2__S1_S2__S2__S2_Test s1 = ss[i];
                s1.actor4();
            }
        }

        /**
         * Drops the array references once the thread's work is finished, so this thread object no
         * longer keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }



}
