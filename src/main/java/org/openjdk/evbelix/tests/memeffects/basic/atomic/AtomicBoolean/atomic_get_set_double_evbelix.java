/*
 * Drives a two-thread test on atomic_get_set_double state objects, each paired with a ZD_Result at
 * the same array index. sanityCheck runs both actors once, then lets config.adjustStrideCount size
 * the run through TestResourceEstimator. internalRun then starts two long-lived workers that walk
 * the shared state and result arrays stride by stride, and they coordinate through the volatile
 * WorkerSync field. After each full pass, each worker records and resets its own half of the
 * arrays and loops. Once the main thread raises control.stopping after config.time milliseconds, a
 * later round records without reset and each worker returns its Counter.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZD_Result;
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

public final class atomic_get_set_double_evbelix extends Runner<ZD_Result> {
    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate. It is volatile so each
     * worker sees the newest instance when it reads the field at the top of a round; internalRun
     * sets the first one before any worker starts.
     */
    volatile WorkerSync workerSync;

    public atomic_get_set_double_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * If the API check throws, the resource sizing never runs.
     */
    public void sanityCheck(Counter<ZD_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared state; it never reads t or r, and purge clears them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        atomic_get_set_double t;
        atomic_get_set_double s;
        ZD_Result r;

        public EvbelixThread_APICheck_actor1(atomic_get_set_double t, atomic_get_set_double s, ZD_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        atomic_get_set_double t;
        atomic_get_set_double s;
        ZD_Result r;

        public EvbelixThread_APICheck_actor2(atomic_get_set_double t, atomic_get_set_double s, ZD_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs one state and one result through both actors on separate threads. After joining, it
     * rethrows actor1's throwable first, then actor2's, and records the single result with count
     * 1.
     */
    private void evbelix_sanityCheck_API(Counter<ZD_Result> cnt) throws Throwable {
        atomic_get_set_double s = new atomic_get_set_double();
        ZD_Result r = new ZD_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);

        a1.start();
        a2.start();

        a1.join();
        // Rethrowing on the calling thread makes an exception inside an actor fail the sanity
        // check instead of dying with the worker thread.
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();

        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over the first size states and returns the difference between two
     * AllocProfileSupport readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        atomic_get_set_double[] ss;
        ZD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(atomic_get_set_double[] ss, ZD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(atomic_get_set_double[] ss, ZD_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 checker, but it passes rs[i] with ss[i] so each state's outcome lands in
     * its own result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        atomic_get_set_double[] ss;
        ZD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_get_set_double[] ss, ZD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(atomic_get_set_double[] ss, ZD_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets adjustStrideCount try a candidate size. runWith builds size fresh pairs, runs both
     * actors over all of them, and records every result into cnt. It adds bytes to res[0] and
     * elapsed nanoseconds to res[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZD_Result> cnt;

        public TestResourceEstimator(Counter<ZD_Result> cnt) {
            this.cnt = cnt;
        }

        public void runWith(int size, long[] res) {
            long start = System.nanoTime();
            long start_bytes = AllocProfileSupport.getAllocatedBytes();

            atomic_get_set_double[] ss = new atomic_get_set_double[size];
            ZD_Result[] rs = new ZD_Result[size];
            for (int c = 0; c < size; c++) {
                atomic_get_set_double s = new atomic_get_set_double();
                ZD_Result r = new ZD_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            a1.start();
            a2.start();
            try {
                a1.join();
                // Each thread's self-measured allocation is added here, and the delta taken around
                // the whole method is added to res[0] as well further down.
                res[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // An interrupt skips that thread's result and purge, but the method still records all
            // results and adds its timing.
            try {
                a2.join();
                res[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            for (int c = 0; c < size; c++) {
                ZD_Result r = rs[c];
                cnt.record(r, 1L);
            }

            long stop = System.nanoTime();
            long stop_bytes = AllocProfileSupport.getAllocatedBytes();
            // Both entries use +=, so calls sharing one res array accumulate totals.
            res[0] += (stop_bytes - start_bytes);
            res[1] += (stop - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZD_Result> cnt) throws Throwable {
        // The estimator records into cnt, so pairs run during sizing are counted in the sanity
        // results too.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Allocates strideSize * strideCount pairs; for example, strideSize 2 and strideCount 3 gives
     * 6. It starts both workers, sleeps config.time ms, raises control.stopping and returns the
     * threads while they may still be running.
     */
    public ArrayList<CounterThread<ZD_Result>> internalRun() {
        int actors = config.strideSize * config.strideCount;
        atomic_get_set_double[] ss = new atomic_get_set_double[actors];
        ZD_Result[] rs = new ZD_Result[actors];
        for (int c = 0; c < actors; c++) {
            ss[c] = new atomic_get_set_double();
            rs[c] = new ZD_Result();
        }

        // This must exist before the threads start, since each worker reads the field on its first
        // round; it is built for two parties.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // WorkerSync objects created between rounds copy this flag, so it must be false until the
        // sleep ends.
        control.stopping = false;

        if (config.localAffinity) {
            // Any exception from tryBind is swallowed, and the run continues without it.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }

        ArrayList<CounterThread<ZD_Result>> list = new ArrayList<>(2);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZD_Result> t : list) {
            t.start();
        }

        // With config.time of 0 or less there is no sleep. Workers still stop only after a round
        // whose WorkerSync was created once stopping was raised.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;

        return list;
    }

    /**
     * Records one worker's half without resetting it: index 0 covers [0, actors/2) and index 1
     * covers [actors/2, actors). For example, actors 7 gives slots 0..2 and 3..6, so an odd count
     * puts the extra slot in the second half.
     */
    public static void evbelix_ni_consume_final(Counter<ZD_Result> cnt, atomic_get_set_double[] ss, ZD_Result[] rs, atomic_get_set_double t, int actors, int index) {
        int start = index * actors / 2;
        int end = (1 + index) * actors / 2;
        for (int c = start; c < end; c++) {
            ZD_Result r = rs[c];
            atomic_get_set_double s = ss[c];
            cnt.record(r, 1L);
        }
    }

    /**
     * Uses the same half split as evbelix_ni_consume_final, but also resets each slot so another
     * round can run on it.
     */
    public static void evbelix_consume_reinit(Counter<ZD_Result> cnt, atomic_get_set_double[] ss, ZD_Result[] rs, atomic_get_set_double t, int actors, int index) {
        int start = index * actors / 2;
        int end = (1 + index) * actors / 2;
        for (int c = start; c < end; c++) {
            ZD_Result r = rs[c];
            atomic_get_set_double s = ss[c];
            // The state slot gets a new object, while the result object is reused in place.
            ss[c] = new atomic_get_set_double();
            // Recording happens before r1 and r2 are cleared, so the counted values are this
            // round's.
            cnt.record(r, 1L);
            r.r1 = false;
            r.r2 = 0;
        }
    }

    /**
     * Worker bound to affinity slot 0 that calls actor1 on every slot and owns the first half of
     * the arrays for recording and reset.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZD_Result> {
        atomic_get_set_double[] ss;
        ZD_Result[] rs;
        atomic_get_set_double t;

        public EvbelixThread_actor1(atomic_get_set_double[] ss, ZD_Result[] rs, atomic_get_set_double t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<ZD_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<ZD_Result> evbelix_iteration_actor1() {
            final int actors = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<ZD_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round, so this round keeps using one WorkerSync even
                // after the other worker replaces the field.
                WorkerSync workerSync = atomic_get_set_double_evbelix.this.workerSync;

                int progress = 0;
                // progress rises by 2 per stride and is passed to awaitCheckpoint after each
                // stride; for example, three strides pass 2, 4 and 6.
                for (int c = 0; c < actors; c+= strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    progress += 2;
                    workerSync.awaitCheckpoint(progress);
                }
                // This comes from the WorkerSync captured for this round, which copied
                // control.stopping when it was built.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, actors, 0);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, actors, 0);
                    // Only the winner of tryStartUpdate installs the next WorkerSync, carrying the
                    // current control.stopping; both workers then call postUpdate on the old
                    // instance.
                    if (workerSync.tryStartUpdate()) {
                        atomic_get_set_double_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return cnt;
        }
        private void evbelix_stride_actor1(int start, int end) {
            atomic_get_set_double[] l_ss = this.ss;
            ZD_Result[] l_rs = this.rs;
            for (int c = start; c < end; c++) {
                l_ss[c].actor1();
            }
        }
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
    /**
     * Worker bound to affinity slot 1 that calls actor2 with each slot's own result and owns the
     * second half of the arrays for recording and reset.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZD_Result> {
        atomic_get_set_double[] ss;
        ZD_Result[] rs;
        atomic_get_set_double t;

        public EvbelixThread_actor2(atomic_get_set_double[] ss, ZD_Result[] rs, atomic_get_set_double t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<ZD_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<ZD_Result> evbelix_iteration_actor2() {
            final int actors = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<ZD_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = atomic_get_set_double_evbelix.this.workerSync;

                int progress = 0;
                for (int c = 0; c < actors; c+= strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    progress += 2;
                    workerSync.awaitCheckpoint(progress);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, actors, 1);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, actors, 1);
                    if (workerSync.tryStartUpdate()) {
                        atomic_get_set_double_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return cnt;
        }
        private void evbelix_stride_actor2(int start, int end) {
            atomic_get_set_double[] l_ss = this.ss;
            ZD_Result[] l_rs = this.rs;
            for (int c = start; c < end; c++) {
                atomic_get_set_double s = l_ss[c];
                ZD_Result r = l_rs[c];
                int evbelix_trap = r.evbelix_trap;

                // Each outcome is written into rs[c], the same index the consume methods later
                // record.
                s.actor2(r);
            }
        }
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
