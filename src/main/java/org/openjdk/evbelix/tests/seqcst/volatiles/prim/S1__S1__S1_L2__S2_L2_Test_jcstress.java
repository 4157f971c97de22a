/*
 * Runs a four-actor concurrency test over S1__S1__S1_L2__S2_L2_Test objects and tallies each
 * resulting IIII_Result in a Counter. sanityCheck first runs the four actors once on a single
 * instance on separate threads, then lets the config size the run through a resource estimator
 * that measures allocation and time. internalRun allocates parallel arrays of test objects and
 * results and starts four worker threads. Each worker applies its actor across the whole array
 * chunk by chunk, waiting at the round's WorkerSync after each chunk. After a round, each worker
 * arbitrates, records and resets its own quarter of the slots. The volatile workerSync field and
 * control.stopping decide when a round is the last one.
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

public final class S1__S1__S1_L2__S2_L2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Each worker reads this once per round into a local. The worker that wins tryStartUpdate
     * replaces it for the next round, so it is volatile to let the other workers see the new
     * instance.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * The caller passes null for t, and only s is used here. actor1 and actor2 take no result
     * argument, so r is kept only to be dropped in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2__S2_L2_Test t;
        S1__S1__S1_L2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_L2_Test t, S1__S1__S1_L2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2__S2_L2_Test t;
        S1__S1__S1_L2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_L2_Test t, S1__S1__S1_L2__S2_L2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2__S2_L2_Test t;
        S1__S1__S1_L2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_L2_Test t, S1__S1__S1_L2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 and actor4 are the only actors that write into the shared result.
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2__S2_L2_Test t;
        S1__S1__S1_L2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_L2_Test t, S1__S1__S1_L2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads share one test instance and one result. Threads are joined in start order,
     * and the first throwable found is rethrown. If t1 throws, t2 to t4 are neither joined nor
     * purged here.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1__S1_L2__S2_L2_Test s = new S1__S1__S1_L2__S2_L2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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

        // The arbiter runs only after all four joins return, so it observes every write the actors
        // made. Exactly one sample is then recorded.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Reports how many bytes the calling thread's loop allocated, measured just around the actor
     * calls. rs and size are fields so that all four resource threads share the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference between two readings. For example, 1000 before and 1640
            // after gives 640.
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        /**
         * Walks slots 0 to size-1 in order, calling actor1 on each instance. Any exception ends
         * the loop early.
         */
        private void evbelix_check_actor1(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        /**
         * Slot i of ss is always paired with slot i of rs, so each instance writes only into its
         * own result.
         */
        private void evbelix_check_actor3(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * runWith adds to vals[0] and vals[1] with +=, so repeated calls build up totals in the
     * caller's array. Results from the measured run are recorded into the same counter that
     * sanityCheck was given.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] vals) {
            // Both readings are taken before the arrays are built, so allocating the objects
            // counts toward the time and the bytes.
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // One fresh instance and one fresh result are created per slot, so no slot starts with
            // state from an earlier run.
            S1__S1__S1_L2__S2_L2_Test[] ss = new S1__S1__S1_L2__S2_L2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S2_L2_Test s = new S1__S1__S1_L2__S2_L2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's bytes are not added and the thread is not
            // purged. The remaining threads are still joined.
            try {
                t1.join();
                vals[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* swallow */ }
            try {
                t2.join();
                vals[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* swallow */ }
            try {
                t3.join();
                vals[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { /* swallow */ }
            try {
                t4.join();
                vals[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { /* swallow */ }

            // Arbitration starts only after all four joins, so every slot has seen all four actors
            // unless a join was interrupted.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // vals[0] ends up with the four per-thread deltas plus this thread's delta over the
            // whole call. vals[1] gets the elapsed nanoseconds.
            vals[0] += (endAlloc - startAlloc);
            vals[1] += end - start;
        }
    }

    /**
     * The estimator goes to config.adjustStrideCount, which decides how it is used. Any samples it
     * produces are recorded into the counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // This is the number of slots per round. For example, strideSize 10 and strideCount 4 give
        // 40 slots, which each worker walks in four chunks of 10.
        int stride = config.strideSize * config.strideCount;
        S1__S1__S1_L2__S2_L2_Test[] ss = new S1__S1__S1_L2__S2_L2_Test[stride];
        IIII_Result[] rs = new IIII_Result[stride];
        for (int i = 0; i < stride; i++) {
            ss[i] = new S1__S1__S1_L2__S2_L2_Test();
            rs[i] = new IIII_Result();
        }

        // The sync object is created before any worker starts, so the first read of workerSync
        // sees it. The false argument is the stopping flag, so the first round is never the final
        // one. 4 is the worker count.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag is cleared before the workers start, so no leftover true value carries into
        // this run.
        control.stopping = false;
        // If binding fails, the exception is swallowed and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* swallow */
            }
        }
        ArrayList<CounterThread<IIII_Result>> l = new ArrayList<>(4);
        // The third argument is null. Workers reach their instances only through ss.
        l.add(new EvbelixThread_actor1(ss, rs, null));
        l.add(new EvbelixThread_actor2(ss, rs, null));
        l.add(new EvbelixThread_actor3(ss, rs, null));
        l.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : l) {
            t.start();
        }

        // If time is zero or less, there is no sleep, and stopping is set right after the threads
        // start. Workers still finish the round in progress plus the round whose WorkerSync picks
        // up the flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* swallow */
            }
        }
        // The flag is read only when a worker builds the next WorkerSync, so workers see it one
        // round later. The threads are returned unjoined, and their counters come from their own
        // runs.
        control.stopping = true;
        return l;
    }

    /**
     * Each worker takes slots from stride*index/4 up to stride*(index+1)/4. With stride 10 this
     * gives [0,2), [2,5), [5,7) and [7,10), which covers every slot exactly once even when stride
     * is not a multiple of 4. Nothing is reset because no round follows. last is not read.
     */
    public static void evbelix_ni_consume_final(final Counter<IIII_Result> counter, final S1__S1__S1_L2__S2_L2_Test[] ss, final IIII_Result[] rs, S1__S1__S1_L2__S2_L2_Test last, final int stride, final int index) {
        final int batchStart = stride * index / 4;
        final int batchEnd   = stride * (index + 1) / 4;
        for (int i = batchStart; i < batchEnd; i++) {
            final IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(
            final Counter<IIII_Result> counter,
            final S1__S1__S1_L2__S2_L2_Test[] ss,
            final IIII_Result[] rs,
            S1__S1__S1_L2__S2_L2_Test last,
            final int stride,
            final int index)
    {
        // This uses the same split as evbelix_ni_consume_final, so each slot is arbitrated,
        // recorded and reset by exactly one worker per round.
        final int batchStart = stride * index / 4;
        // Integer division rounds down, so the batches can differ in size by one.
        final int batchEnd   = stride * (index + 1) / 4;
        for (int i = batchStart; i < batchEnd; i++) {
            final IIII_Result r = rs[i];
            final S1__S1__S1_L2__S2_L2_Test s = ss[i];
            // The arbiter must run before x1 and x2 are cleared, because it reads the state the
            // actors left behind.
            s.arbiter(r);
            // Clearing the instance's fields lets the next round start from zero without
            // allocating new objects.
            s.x1 = 0;
            s.x2 = 0;
            // The result is recorded before its fields are zeroed, so the counter gets this
            // round's values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * An inner class, so it reads the outer config, control and workerSync directly. It returns a
     * private counter that holds only slot index 0's quarter of each round.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor1(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // This is the same slot count that internalRun allocated, so chunks never run past the
            // array.
            final int stride = config.strideSize * config.strideCount;
            final int step   = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 uses map entry 0. The other workers use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The snapshot keeps the whole round on one WorkerSync, even after another worker
                // has replaced the field.
                final WorkerSync wsRef = workerSync;
                int index = 0;
                for (int start = 0; start < stride; start += step) {
                    evbelix_stride_actor1(start, (start + step));
                    // The checkpoint number grows by the worker count for each chunk. With
                    // strideSize 10 and strideCount 4, the calls pass 4, 8, 12 and 16.
                    index += 4;
                    wsRef.awaitCheckpoint(index);
                }
                // The flag comes from the snapshot and was fixed when that WorkerSync was built,
                // so all four workers agree on whether this round is the last.
                if (wsRef.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                    // Only the worker that wins tryStartUpdate builds the next WorkerSync. It
                    // copies the current control.stopping into it, which makes the next round
                    // final once the main thread has set the flag.
                    if (wsRef.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the old snapshot, whether or not it won the
                    // update.
                    wsRef.postUpdate();
                }
            }
        }

        /**
         * end is start plus step, and the loop only steps while start is below stride, so end
         * never passes stride.
         */
        private void evbelix_stride_actor1(final int start, final int end) {
            final S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Dropping the array references lets the arrays be collected once the thread's counter has
         * been taken.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round protocol as the first worker, but it calls actor2, consumes slot index 1 and
     * binds to affinity entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor2(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int stride = config.strideSize * config.strideCount;
            final int step   = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync wsRef = workerSync;
                int index = 0;
                for (int start = 0; start < stride; start += step) {
                    evbelix_stride_actor2(start, (start + step));
                    index += 4;
                    wsRef.awaitCheckpoint(index);
                }
                if (wsRef.stopping) {
                    // Index 1 selects the second quarter, for example [2,5) when stride is 10.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                    if (wsRef.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    wsRef.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(final int start, final int end) {
            final S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor2();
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
     * Same round protocol, calling actor3 with each slot's result, consuming slot index 2 and
     * binding to affinity entry 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor3(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int stride = config.strideSize * config.strideCount;
            final int step   = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync wsRef = workerSync;
                int index = 0;
                for (int start = 0; start < stride; start += step) {
                    evbelix_stride_actor3(start, (start + step));
                    index += 4;
                    wsRef.awaitCheckpoint(index);
                }
                if (wsRef.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 2);
                    if (wsRef.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    wsRef.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(final int start, final int end) {
            final S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                // s and r come from the same index, so actor3 writes into the result that this
                // slot's arbiter later reads.
                final S1__S1__S1_L2__S2_L2_Test s = ss[i];
                final IIII_Result r = rs[i];
                // touch the result before the actor runs
                final int t = r.evbelix_trap;
                s.actor3(r);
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
     * Same round protocol, calling actor4 with each slot's result, consuming slot index 3 and
     * binding to affinity entry 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor4(S1__S1__S1_L2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int stride = config.strideSize * config.strideCount;
            final int step   = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync wsRef = workerSync;
                int index = 0;
                for (int start = 0; start < stride; start += step) {
                    evbelix_stride_actor4(start, (start + step));
                    index += 4;
                    wsRef.awaitCheckpoint(index);
                }
                if (wsRef.stopping) {
                    // Index 3's batch ends at stride*4/4, which is exactly stride, so the last
                    // slot is always consumed.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 3);
                    if (wsRef.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    wsRef.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(final int start, final int end) {
            final S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                // As in the third worker, the instance and result are read from the same slot
                // before the actor writes into the result.
                final S1__S1__S1_L2__S2_L2_Test s = ss[i];
                final IIII_Result r = rs[i];
                // touch the result before the actor runs
                final int t = r.evbelix_trap;
                s.actor4(r);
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
