/*
 * Runs the two actors of ShortTest against each other on many state objects and tallies every
 * ZIS_Result they produce. sanityCheck first runs both actors once on fresh objects so any
 * throwable surfaces, then hands TestResourceEstimator to config so it can size strides from
 * measured time and allocation. internalRun allocates strideSize*strideCount state/result pairs,
 * starts one worker per actor, sleeps for config.time milliseconds and then raises
 * control.stopping. Each worker sweeps every object stride by stride, meeting its partner at
 * WorkerSync checkpoints, then records and resets its own half of the results. A WorkerSync built
 * after control.stopping is raised carries the stop into the workers.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.small.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIS_Result;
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

public final class ShortTest_evbelix extends Runner<ZIS_Result> {


    /**
     * Shared by both workers and swapped for a new instance after every pass; volatile so each
     * worker sees the replacement when it starts its next pass.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an actor that throws stops the run before any resource
     * estimation is done.
     */
    public void sanityCheck(Counter<ZIS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);

        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared state for the API check; purge drops the held
     * references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        ZIS_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, ZIS_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        ZIS_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, ZIS_Result r) {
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

    /**
     * Both threads run on one fresh state object, so a single outcome is recorded. The first
     * thread's throwable is rethrown before the second thread is joined, so a failure in actor1
     * skips the second join and the record.
     */
    private void evbelix_sanityCheck_API(Counter<ZIS_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        ZIS_Result r = new ZIS_Result();
        VoidThread t0 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t1 = new EvbelixThread_APICheck_actor2(null, s, r);
        t0.start();
        t1.start();
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        counter.record(r, 1L);

    }
    /**
     * Runs actor1 over all prepared objects and returns the bytes allocated around that loop, as
     * reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        ZIS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, ZIS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor1(ShortTest[] ss, ZIS_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ZIS_Result r = rs[t];
                ShortTest s = ss[t];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but each actor2 call writes into the result at the same
     * index as its state object.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        ZIS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, ZIS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(ShortTest[] ss, ZIS_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ZIS_Result r = rs[t];
                ShortTest s = ss[t];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount. Each runWith(t, sink) builds t fresh pairs, runs both
     * actors across all of them at once, records every outcome in the shared counter, and
     * accumulates into sink: index 0 gets allocated bytes, index 1 gets elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZIS_Result> counter;

        public TestResourceEstimator(Counter<ZIS_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int t, long[] sink) {
            long startNanos = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            ShortTest[] ss = new ShortTest[t];
            ZIS_Result[] rs = new ZIS_Result[t];
            for (int c = 0; c < t; c++) {
                ShortTest s = new ShortTest();
                ZIS_Result r = new ZIS_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, t);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, t);
            t0.start();
            t1.start();
            // If the join is interrupted, that thread's byte count is not added and the thread is
            // not purged; the run continues.
            try {
                t0.join();
                sink[0] += t0.result();
                t0.purge();
            } catch (InterruptedException ex) {}
            try {
                t1.join();
                sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {}
            // Results are recorded only after both joins, so each recorded result has been written
            // by actor2 before it is counted.
            for (int c = 0; c < t; c++) {
                counter.record(rs[c], 1L);
            }
            long finishNanos = System.nanoTime();
            long finishBytes = AllocProfileSupport.getAllocatedBytes();
            sink[0] += finishBytes - startBytes;
            sink[1] += finishNanos - startNanos;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<ZIS_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<ZIS_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 pairs; every pass covers all 400,
        // and each worker later records only its own 200.
        int objectCount = config.strideSize * config.strideCount;
        ShortTest[] _s = new ShortTest[objectCount];
        ZIS_Result[] _r = new ZIS_Result[objectCount];
        for (int c = 0; c < objectCount; c++) {
            _s[c] = new ShortTest();
            _r[c] = new ZIS_Result();
        }
        // Two parties, one per actor; this first instance is built with false, so the first pass
        // never ends the run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run continues without it.
        if (config.localAffinity) {
            try{
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception noBind) {
                // run without binding
            }
        }
        ArrayList<CounterThread<ZIS_Result>> rv = new ArrayList<>(2);
        // The base argument is null here; the workers never read the field.
        rv.add(new EvbelixThread_actor1(_s, _r, null));
        rv.add(new EvbelixThread_actor2(_s, _r, null));
        for (CounterThread<ZIS_Result> thread : rv) {
            thread.start();
        }
        // With a non-positive time there is no sleep and the stop flag is raised at once. Workers
        // still finish the pass they are in before a rebuilt WorkerSync can carry the stop.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // stop the actors early
            }
        }
        // The threads are still running when returned; the caller collects their counters.
        control.stopping = true;
        return rv;
    }

    /**
     * Records the results in one actor's half without resetting them, because no further pass
     * follows. Integer division splits the range: with objectCount 5, actor 0 takes [0,2) and
     * actor 1 takes [2,5), so every index is covered once.
     */
    public static void evbelix_ni_consume_final(Counter<ZIS_Result> counter, ShortTest[] ss, ZIS_Result[] rs, ShortTest base, int objectCount, int actorIndex) {
        int start = actorIndex * objectCount / 2;
        int end = (actorIndex + 1) * objectCount / 2;
        for (int c = start; c < end; c++) {
            ZIS_Result r = rs[c];
            ShortTest s = ss[c];
            counter.record(r, 1L);
        }
    }
    /**
     * Uses the same half split as the final consume. Each result is recorded before it is cleared,
     * and copy is set back to null, so the next pass starts from the unpublished state.
     */
    public static void evbelix_consume_reinit(Counter<ZIS_Result> counter, ShortTest[] ss, ZIS_Result[] rs, ShortTest base, int objectCount, int actorIndex) {
        int start = actorIndex * objectCount / 2;
        int end = (actorIndex + 1) * objectCount / 2;
        for (int c = start; c < end; c++) {
            ZIS_Result r = rs[c];
            ShortTest s = ss[c];
            s.copy = null;
            counter.record(r, 1L);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    /**
     * Inner class, so it reads the enclosing config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZIS_Result> {
        ShortTest[] ss;
        ZIS_Result[] rs;
        ShortTest base;

        public EvbelixThread_actor1(ShortTest[] ss, ZIS_Result[] rs, ShortTest base) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.base = base;
        }

        public Counter<ZIS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }


        /**
         * Loops over passes until a pass ends on a WorkerSync whose stopping flag is set, then
         * returns the counter holding all of this worker's recorded outcomes.
         */
        private Counter<ZIS_Result> evbelix_iteration_actor1() {
            int objectCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZIS_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor 1 binds to affinity map slot 0; actor 2 uses slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the checkpoints and the stop test use the same instance
                // even if the other worker replaces the field meanwhile.
                WorkerSync ws = workerSync;
                int check = 0;
                for (int base = 0; base < objectCount; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    // Both workers pass checkpoints 2, 4, 6 and so on after the same strides,
                    // which keeps them working in the same stride at the same time.
                    check += 2;
                    ws.awaitCheckpoint(check);
                }
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, base, objectCount, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, base, objectCount, 0);
                    // Only a worker that gets true from tryStartUpdate installs the next
                    // WorkerSync; it copies the current control.stopping. Both workers then call
                    // postUpdate on the old instance.
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on each object in [base, range); range is exclusive.
         */
        private void evbelix_stride_actor1(int base, int range) {
            ShortTest[] ss = this.ss;
            ZIS_Result[] rs = this.rs;
            for (int c = base; c < range; c++) {
                ShortTest s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.base = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<ZIS_Result> {
        ShortTest[] ss;
        ZIS_Result[] rs;
        ShortTest base;

        public EvbelixThread_actor2(ShortTest[] ss, ZIS_Result[] rs, ShortTest base) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.base = base;
        }

        public Counter<ZIS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }


        /**
         * Mirrors actor1's loop but binds to slot 1, calls actor2, and consumes the upper half
         * with actor index 1.
         */
        private Counter<ZIS_Result> evbelix_iteration_actor2() {
            int objectCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZIS_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync ws = workerSync;
                int check = 0;
                for (int base = 0; base < objectCount; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    check += 2;
                    ws.awaitCheckpoint(check);
                }
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, base, objectCount, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, base, objectCount, 1);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
            }
        }

        /**
         * Each actor2 call receives the result paired with its state object, so outcomes stay tied
         * to the object they observed.
         */
        private void evbelix_stride_actor2(int base, int range) {
            ShortTest[] ss = this.ss;
            ZIS_Result[] rs = this.rs;
            for (int c = base; c < range; c++) {
                ShortTest s = ss[c];
                ZIS_Result r = rs[c];
                int t_before_s = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.base = null;
        }
    }
}
