/*
 * Drives a four-actor concurrency test over S1_L1__S1_S2__S2__S2_Test objects and tallies the
 * III_Result outcomes in Counter instances. sanityCheck first runs each actor once on one shared
 * object, then hands TestResourceEstimator to config.adjustStrideCount so batch cost can be
 * measured. internalRun allocates strideSize * strideCount object/result pairs and starts four
 * CounterThreads. Each thread applies one actor to every pair, stride by stride, and meets the
 * others at WorkerSync checkpoints. After each full pass every thread arbitrates and records its
 * own quarter of the arrays, and resets it unless the pass's WorkerSync reports stopping; one
 * thread per pass replaces the shared volatile workerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class S1_L1__S1_S2__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Barrier for the current pass, read by all four worker threads at the top of each pass and
     * replaced by one of them between passes; volatile so the replacement written by one worker is
     * visible to the others.
     */
    volatile WorkerSync workerSync;

    public S1_L1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // If the single-shot API run throws, that actor's throwable propagates from here and the
        // resource probe is never started.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check that calls actor1 once on the shared object; actor1 is the
     * only actor that receives the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S1_S2__S2__S2_Test t;
        S1_L1__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_S2__S2__S2_Test t, S1_L1__S1_S2__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Clears references after the join so the finished thread object no longer holds the
         * checked instances.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is only
     * held and cleared.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S1_S2__S2__S2_Test t;
        S1_L1__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_S2__S2__S2_Test t, S1_L1__S1_S2__S2__S2_Test s, III_Result r) {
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
     * One-shot thread calling actor3, which, like actor2, takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S1_S2__S2__S2_Test t;
        S1_L1__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_S2__S2__S2_Test t, S1_L1__S1_S2__S2__S2_Test s, III_Result r) {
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
     * One-shot thread calling actor4, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S1_S2__S2__S2_Test t;
        S1_L1__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_S2__S2__S2_Test t, S1_L1__S1_S2__S2__S2_Test s, III_Result r) {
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
     * Builds one test object and one result, starts all four actors on them concurrently, then
     * joins them in actor order. A throwable is rethrown as soon as its actor is joined, so an
     * actor1 failure surfaces before actor2 is joined. arbiter and record run only when all four
     * completed without one, and a single sample with count 1 is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1_L1__S1_S2__S2__S2_Test s = new S1_L1__S1_S2__S2__S2_Test();
        III_Result r = new III_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();
        // arbiter runs after every join, so the join happens-before edges make all four actors'
        // writes visible to it.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource-probe thread that applies actor1 to every pair in index order and returns, as its
     * LongThread result, the difference between the AllocProfileSupport readings taken around that
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // For example, readings of 1000 before and 1480 after give 480 bytes for this pass.
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * totalSize must not exceed either array's length; index c always pairs ss[c] with rs[c].
         */
        private void evbelix_check_actor1(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int totalSize) {
            for (int c = 0; c < totalSize; c++) {
                S1_L1__S1_S2__S2__S2_Test s = ss[c];
                III_Result r = rs[c];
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
     * Probe thread for actor2, walking every object in order with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int totalSize) {
            for (int c = 0; c < totalSize; c++) {
                S1_L1__S1_S2__S2__S2_Test s = ss[c];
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
     * Probe thread for actor3, same walk as the actor2 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int totalSize) {
            for (int c = 0; c < totalSize; c++) {
                S1_L1__S1_S2__S2__S2_Test s = ss[c];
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
     * Probe thread for actor4, same walk as the actor2 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int totalSize) {
            for (int c = 0; c < totalSize; c++) {
                S1_L1__S1_S2__S2__S2_Test s = ss[c];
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
     * Lets the config measure one batch of a given size. sink[0] accumulates allocated bytes and
     * sink[1] elapsed nanoseconds, both added to whatever the caller already stored there.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            long beforeTime = System.nanoTime();
            long beforeMem = AllocProfileSupport.getAllocatedBytes();
            // The arrays and their objects are allocated inside the measured window opened above,
            // so they count toward both time and memory.
            S1_L1__S1_S2__S2__S2_Test[] ss = new S1_L1__S1_S2__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L1__S1_S2__S2__S2_Test s = new S1_L1__S1_S2__S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads share the same arrays and each walks every slot, so every object
            // receives calls from all four actors concurrently.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An interrupted join skips that actor's result and purge, but the remaining actors
            // are still joined.
            try {
                actor1.join();
                sink[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor2.join();
                sink[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor3.join();
                sink[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor4.join();
                sink[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Arbitration follows all four join attempts; the counter passed in from sanityCheck
            // receives size samples, one per slot.
            for (int c = 0; c < size; c++) {
                S1_L1__S1_S2__S2__S2_Test s = ss[c];
                III_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                III_Result r = rs[c];
                counter.record(r, 1L);
            }
            long afterTime = System.nanoTime();
            long afterMem = AllocProfileSupport.getAllocatedBytes();
            // sink[0] gets the actors' own deltas plus the delta measured across this whole
            // method; for example, actor deltas of 100 each and an outer delta of 900 add 1300.
            sink[0] += afterMem - beforeMem;
            sink[1] += afterTime - beforeTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // adjustStrideCount decides how to use the estimator; this class only supplies the batch
        // runner that records into the shared counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One pair per slot across all strides, reused on every pass; for example, strideSize 100
        // and strideCount 5 give 500 pairs.
        int size = config.strideSize * config.strideCount;
        S1_L1__S1_S2__S2__S2_Test[] ss = new S1_L1__S1_S2__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_L1__S1_S2__S2__S2_Test();
            rs[c] = new III_Result();
        }
        // Four parties, one per actor thread; the first barrier is built with false as its
        // stopping argument.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so the barriers built while the timer runs are
        // constructed from a false control.stopping.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Exceptions from binding are swallowed, so the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) { /* do nothing */ }
        }
        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);
        // Workers receive null for s and work only through the shared arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : list) {
            t.start();
        }
        // With time 0 or less the flag is set at once; workers read it only through a WorkerSync
        // built after this point, since sync.stopping is what they test.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;

        // The threads are returned still running; each ends by itself once a pass's WorkerSync
        // reports stopping.
        return list;
    }

    /**
     * Final consumption for one worker: arbitrates and records the slice [robinId*size/4,
     * (robinId+1)*size/4) with no reset, because no pass follows. Multiplying before dividing
     * makes the four slices tile the array exactly; for size 10 they are [0,2), [2,5), [5,7) and
     * [7,10). The product must fit in an int, which limits size to about a quarter of
     * Integer.MAX_VALUE.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter,
                                              S1_L1__S1_S2__S2__S2_Test[] ss,
                                              III_Result[] rs,
                                              S1_L1__S1_S2__S2__S2_Test s, int size, int robinId) {
        int start = robinId * size / 4;
        int end = (robinId + 1) * size / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            S1_L1__S1_S2__S2__S2_Test ss0 = ss[c];
            ss0.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but after each slot is arbitrated and recorded it
     * zeroes the object's x1 and x2 and the result's r1, r2 and r3, so the next pass starts from
     * zeroed fields.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter,
                                              S1_L1__S1_S2__S2__S2_Test[] ss,
                                              III_Result[] rs,
                                              S1_L1__S1_S2__S2__S2_Test s, int size, int robinId) {
        int start = robinId * size / 4;
        int end = (robinId + 1) * size / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            S1_L1__S1_S2__S2__S2_Test ss0 = ss[c];
            ss0.arbiter(r);
            // Arbitration must come before this zeroing, or arbiter would see reset fields instead
            // of this pass's state.
            ss0.x1 = 0;
            ss0.x2 = 0;
            counter.record(r, 1L);
            // record is called before r is zeroed, so the counter sees this pass's values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1; it is an inner class so it can read the enclosing config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor1(S1_L1__S1_S2__S2__S2_Test[] ss,
                                      III_Result[] rs,
                                      S1_L1__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats passes until a pass's WorkerSync reports stopping, then returns this thread's
         * private counter.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            int idx;
            do {
                // Captured once per pass, so the checkpoints and the stopping test of the pass all
                // use the same barrier.
                WorkerSync sync = workerSync;
                idx = 0;
                for (int c = 0; c < totalSize; c += s) {
                    // The strides tile [0, totalSize) exactly because totalSize is strideSize
                    // times strideCount; for example, strideSize 2 and strideCount 3 give [0,2),
                    // [2,4) and [4,6).
                    evbelix_stride_actor1(c, c + s);
                    // Checkpoint indices grow by the thread count each stride; with strideCount 3
                    // this thread waits at 4, 8 and 12.
                    idx += 4;
                    sync.awaitCheckpoint(idx);
                }
                // Tested only after the pass's last awaitCheckpoint call, so arbitration of this
                // thread's quarter follows the whole pass.
                if (sync.stopping) {
                    // robinId 0 selects the first quarter; workers 2 to 4 use ids 1 to 3, so the
                    // four quarters are consumed in parallel without overlap.
                    S1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }
                S1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only the thread for which tryStartUpdate returns true builds the next barrier,
                // copying control.stopping at that moment; a stop requested during this pass
                // therefore ends the loop after the following pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread, whether or not it won tryStartUpdate, after the possible
                // replacement.
                sync.postUpdate();
            } while (true);
        }

        /**
         * Copies the fields into locals and walks the stride, giving actor1 each slot's own result
         * object.
         */
        private void evbelix_stride_actor1(final int from, final int to) {
            S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            III_Result r;
            S1_L1__S1_S2__S2__S2_Test s;
            for (int i = from; i < to; i++) {
                s = ss[i];
                r = rs[i];
                int tmp = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Called once the thread is done; drops the shared arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2, the same as the actor1 worker except that it binds to
     * localAffinityMap[1], consumes quarter 1 and calls actor2 without a result.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor2(S1_L1__S1_S2__S2__S2_Test[] ss,
                                      III_Result[] rs,
                                      S1_L1__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            int idx;
            do {
                WorkerSync sync = workerSync;
                idx = 0;
                for (int c = 0; c < totalSize; c += s) {
                    evbelix_stride_actor2(c, c + s);
                    idx += 4;
                    sync.awaitCheckpoint(idx);
                }
                if (sync.stopping) {
                    S1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }
                S1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
        }

        /**
         * Calls actor2 on each object in [from, to); no result slot is involved.
         */
        private void evbelix_stride_actor2(final int from, final int to) {
            S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            S1_L1__S1_S2__S2__S2_Test s;
            for (int i = from; i < to; i++) {
                s = ss[i];
                s.actor2();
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
     * Worker for actor3, using affinity slot 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor3(S1_L1__S1_S2__S2__S2_Test[] ss,
                                      III_Result[] rs,
                                      S1_L1__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            int idx;
            do {
                WorkerSync sync = workerSync;
                idx = 0;
                for (int c = 0; c < totalSize; c += s) {
                    evbelix_stride_actor3(c, c + s);
                    idx += 4;
                    sync.awaitCheckpoint(idx);
                }
                if (sync.stopping) {
                    S1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }
                S1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
        }

        /**
         * Calls actor3 on each object in [from, to).
         */
        private void evbelix_stride_actor3(final int from, final int to) {
            S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            S1_L1__S1_S2__S2__S2_Test s;
            for (int i = from; i < to; i++) {
                s = ss[i];
                s.actor3();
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
     * Worker for actor4, using affinity slot 3 and consuming the last quarter, which ends exactly
     * at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor4(S1_L1__S1_S2__S2__S2_Test[] ss,
                                      III_Result[] rs,
                                      S1_L1__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            int idx;
            do {
                WorkerSync sync = workerSync;
                idx = 0;
                for (int c = 0; c < totalSize; c += s) {
                    evbelix_stride_actor4(c, c + s);
                    idx += 4;
                    sync.awaitCheckpoint(idx);
                }
                if (sync.stopping) {
                    S1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }
                S1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
        }

        /**
         * Calls actor4 on each object in [from, to).
         */
        private void evbelix_stride_actor4(final int from, final int to) {
            S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            S1_L1__S1_S2__S2__S2_Test s;
            for (int i = from; i < to; i++) {
                s = ss[i];
                s.actor4();
            }
        }

        /**
         * Drops the shared arrays once the worker has finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
