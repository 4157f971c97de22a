/*
 * Drives a four-thread stress run of L1_S2__S1__S2__S2_L2_Test: each thread calls one of actor1 to
 * actor4 on many test instances, and arbiter settles each LLLL_Result before it is counted.
 * sanityCheck first runs the actors once on a single instance, then over batches through a
 * ResourceEstimator that measures allocated bytes and elapsed time. internalRun allocates one test
 * instance and one result per slot, starts four CounterThreads that share those arrays, sleeps for
 * the configured time and raises control.stopping. Each worker walks the slots stride by stride
 * and waits at a shared WorkerSync checkpoint after each stride. At the end of a round it counts
 * and resets its own quarter of the slots, and one worker installs a new WorkerSync for the next
 * round.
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

public final class L1_S2__S1__S2__S2_L2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * All four workers share this field, and one of them replaces it at the end of each round, so
     * it is volatile. Each worker copies it into a local at the top of a round, which keeps every
     * checkpoint of that round on the same instance.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counts) throws Throwable {
        evbelix_sanityCheck_API(counts);
        evbelix_sanityCheck_Resource(counts);
    }

    /**
     * Runs actor1 once against the shared test instance s and writes into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clearing the references after the join means the finished thread object no longer
            // holds the test instance or the result.
            t = null; s = null; r = null;
        }
    }

    /**
     * actor2 takes no result, so r is never passed on by this thread.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Like actor2, actor3 is called without a result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * actor4 is the second actor that writes into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
 

    /**
     * Runs each actor exactly once on one fresh instance, starting all four threads before joining
     * any so that they can overlap. Threads are joined in order 1 to 4. The first non-null
     * throwable is rethrown, which skips purging the later threads and skips arbiter.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counts) throws Throwable {
        L1_S2__S1__S2__S2_L2_Test s = new L1_S2__S1__S2__S2_L2_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // arbiter runs only after all four joins, so the join edges make every actor's writes
        // visible to it. The single result is then recorded with count 1.
        s.arbiter(r);

        counts.record(r, 1);

    }



    /**
     * The returned value is the difference between two AllocProfileSupport.getAllocatedBytes
     * readings taken around the loop over the first size slots.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        /**
         * Slot c pairs ss[c] with rs[c]. size must not exceed either array's length, or the loop
         * throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    /**
     * Same measurement as the actor1 thread, but actor2 is called without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor2(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    /**
     * Same measurement again, calling actor3 without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor3(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    /**
     * Calls actor4 with rs[c], so slot c collects writes from both actor1 and actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor4(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    /**
     * runWith(count, result) adds bytes to result[0] and nanoseconds to result[1] on top of
     * whatever the caller already stored there. It also records every settled outcome into counts.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counts;

        public TestResourceEstimator(Counter<LLLL_Result> counts) {
            this.counts = counts;
        }

        public void runWith(int count, long[] result) {

            // Both baselines are taken before the arrays are built. c2 - c1 therefore also covers
            // the arrays, instances and results allocated here, and result[1] covers setup, the
            // actor runs, arbiter and recording.
            long ct = System.nanoTime();
            long c1 = AllocProfileSupport.getAllocatedBytes();

            L1_S2__S1__S2__S2_L2_Test[] ss = new L1_S2__S1__S2__S2_L2_Test[count];
            LLLL_Result[] rs = new LLLL_Result[count];
            for (int i = 0; i < ss.length; i++) {
                L1_S2__S1__S2__S2_L2_Test s = new L1_S2__S1__S2__S2_L2_Test();
                rs[i] = new LLLL_Result();
                ss[i] = s;
            }

            // The four threads receive the same arrays, so each slot is touched by all four
            // actors.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join is swallowed. That thread's bytes are not added to result[0], it
            // is not purged, and the method moves on to the next join.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Settling starts only after the joins. With count 3, slots 0, 1 and 2 are settled,
            // then each result is recorded once.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int i = 0; i < count; i++) {
                counts.record(rs[i], 1);
            }
            
            long c2 = AllocProfileSupport.getAllocatedBytes();
            // The whole-method delta is added on top of the per-thread deltas summed above.
            result[0] += c2 - c1;
            result[1] += (System.nanoTime() - ct);
        }
    }


    /**
     * Any runWith call made through the estimator records its outcomes into the same counts that
     * sanityCheck received.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counts) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counts));
    }

    
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Slot i owns ss[i] and rs[i] for the whole run. With strideSize 4 and strideCount 250
        // there are 1000 slots. The slots are reused every round, because the consumers reset them
        // instead of allocating new ones.
        int actualStrides = config.strideSize * config.strideCount;
        L1_S2__S1__S2__S2_L2_Test[] ss = new L1_S2__S1__S2__S2_L2_Test[actualStrides];
        LLLL_Result[] rs = new LLLL_Result[actualStrides];
        for (int i = 0; i < ss.length; i++) {
            L1_S2__S1__S2__S2_L2_Test s = new L1_S2__S1__S2__S2_L2_Test();
            rs[i] = new LLLL_Result();
            ss[i] = s;
        }
        // The first WorkerSync starts with stopping false and 4 parties, one per worker. Later
        // instances are created by the workers themselves, using the value of control.stopping at
        // that moment.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        
        // Make sure no procrastination with stop() takes place
        control.stopping = false;

        // Binding here applies only to the calling thread. Each worker binds itself later to its
        // own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // something happened while binding, ignoring it
            }
        }

        // All four workers share ss and rs, so every slot is touched by all four actors in each
        // round. null is passed for test.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> thread : threads) {
            thread.start();
        }

        // A config.time of zero or less skips the sleep, so stopping is raised as soon as the
        // workers have started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // fall-thru
            }
        }
        // Workers never read control.stopping directly. The flag reaches them only through the
        // next WorkerSync a worker creates, so each worker keeps running full rounds until it
        // finishes a round whose WorkerSync was created after this point. The threads are returned
        // without being joined.
        control.stopping = true;

        return threads;
    }


    /**
     * Settles and counts one quarter of the slots, chosen by actorIdx 0 to 3, without resetting
     * them because no round follows. Integer division makes the quarters tile 0 to size exactly.
     * With size 10, actorIdx 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2__S1__S2__S2_L2_Test[] holders, LLLL_Result[] results, L1_S2__S1__S2__S2_L2_Test cur, int size, int actorIdx) {
        int start = actorIdx * size / 4;
        int end = (actorIdx + 1) * size / 4;

        for (int i = start; i < end; i++) {
            LLLL_Result v = results[i];
            holders[i].arbiter(v);
            counter.record(v, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final. It also clears the shared state and the result
     * fields, so the next round starts every slot from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2__S1__S2__S2_L2_Test[] holders, LLLL_Result[] results, L1_S2__S1__S2__S2_L2_Test cur, int size, int actorIdx) {
        int start = actorIdx * size / 4;
        int end = (actorIdx + 1) * size / 4;

        for (int i = start; i < end; i++) {
            LLLL_Result v = results[i];
            L1_S2__S1__S2__S2_L2_Test h = holders[i];
            // arbiter must run before x1 and x2 are cleared, and record must run before r1 to r4
            // are nulled. Otherwise the counted outcome would be built from nulls instead of the
            // round's writes.
            h.arbiter(v);
            h.x1 = null;
            h.x2 = null;
            counter.record(v, 1);
            v.r1 = null;
            v.r2 = null;
            v.r3 = null;
            v.r4 = null;
        }
    }


    /**
     * Worker with index 0. It is a non-static inner class, so it reads config, control and
     * workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S2__S2_L2_Test[] ss;

        LLLL_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round replays the same strides. With strideSize 100 and strideCount 3, the strides
         * are [0,100), [100,200) and [200,300), and the checkpoint targets are 4, 8 and 12: the
         * target grows by one per worker after every stride.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int actualStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds this worker to the first localAffinityMap entry. The other workers use
                // entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
              while (true) {
                    WorkerSync b = workerSync;
                    int l = 0;
                    for (int s = 0; s < actualStrides; s += strideSize) {

                        evbelix_stride_actor1(s, s + strideSize);

                        l += 4;
                        b.awaitCheckpoint(l);
                    }                 
                   // b.stopping is fixed when b is created, so a whole round runs before the flag
                   // can take effect. Consuming comes after the round's final checkpoint, and each
                   // worker settles only its own quarter (index 0 here), so the four quarters
                   // together cover every slot once.
                   if (b.stopping) {
                        L1_S2__S1__S2__S2_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, actualStrides, 0);
                        break;
                    } else {
                        L1_S2__S1__S2__S2_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, actualStrides, 0);
                        // Only the worker for which tryStartUpdate returns true installs the next
                        // WorkerSync. Every worker then calls postUpdate before reading workerSync
                        // again at the top of the loop.
                        if (b.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        b.postUpdate();
                    } 
                } 
 
            return counter;
        }

        /**
         * Runs actor1 on slots s to e - 1. The arrays are read into locals first, so the loop does
         * not reload the fields.
         */
        private void evbelix_stride_actor1(int s, int e) {
            L1_S2__S1__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = s; i < e; i++) {
                L1_S2__S1__S2__S2_L2_Test l = ss[i];
                LLLL_Result r = rs[i];
                int a = r.evbelix_trap;
                l.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Drops the shared arrays so the finished thread object no longer holds them.
            ss = null; rs = null; test = null;
        }

    }

    /**
     * Worker with index 1. It runs actor2, which takes no result, and settles the second quarter
     * of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S2__S2_L2_Test[] ss;

        LLLL_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int actualStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the second localAffinityMap entry.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
              while (true) {
                    WorkerSync b = workerSync;
                    int l = 0;
                    for (int s = 0; s < actualStrides; s += strideSize) {

                        evbelix_stride_actor2(s, s + strideSize);

                        l += 4;
                        b.awaitCheckpoint(l);
                    }                 
                   if (b.stopping) {
                        // On stop, the second quarter is counted without reset and the loop exits.
                        L1_S2__S1__S2__S2_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, actualStrides, 1);
                        break;
                    } else {
                        L1_S2__S1__S2__S2_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, actualStrides, 1);
                        // The same single-installer rule applies here: whichever worker wins
                        // tryStartUpdate creates the next WorkerSync.
                        if (b.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        b.postUpdate();
                    } 
                } 
 
            return counter;
        }

        /**
         * rs is loaded but never passed on, because actor2 writes no result.
         */
        private void evbelix_stride_actor2(int s, int e) {
            L1_S2__S1__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = s; i < e; i++) {
                L1_S2__S1__S2__S2_L2_Test l = ss[i];
                l.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }

    }

    /**
     * Worker with index 2. It runs actor3, which takes no result, and settles the third quarter of
     * the slots.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S2__S2_L2_Test[] ss;

        LLLL_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int actualStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the third localAffinityMap entry.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
              while (true) {
                    WorkerSync b = workerSync;
                    int l = 0;
                    for (int s = 0; s < actualStrides; s += strideSize) {

                        evbelix_stride_actor3(s, s + strideSize);

                        l += 4;
                        b.awaitCheckpoint(l);
                    }                 
                   if (b.stopping) {
                        // On stop, the third quarter is counted without reset and the loop exits.
                        L1_S2__S1__S2__S2_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, actualStrides, 2);
                        break;
                    } else {
                        L1_S2__S1__S2__S2_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, actualStrides, 2);
                        // The same single-installer rule applies: only the tryStartUpdate winner
                        // creates the next WorkerSync.
                        if (b.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        b.postUpdate();
                    } 
                } 
 
            return counter;
        }

        /**
         * Like actor2, actor3 is called without a result, so rs goes unused in this loop.
         */
        private void evbelix_stride_actor3(int s, int e) {
            L1_S2__S1__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = s; i < e; i++) {
                L1_S2__S1__S2__S2_L2_Test l = ss[i];
                l.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }

    }

    /**
     * Worker with index 3. It runs actor4 with each slot's result and settles the last quarter.
     * Through the integer-division split that quarter always ends exactly at actualStrides.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S2__S2_L2_Test[] ss;

        LLLL_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int actualStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to the fourth localAffinityMap entry, so localAffinityMap needs at least
                // four entries when localAffinity is set.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
              while (true) {
                    WorkerSync b = workerSync;
                    int l = 0;
                    for (int s = 0; s < actualStrides; s += strideSize) {

                        evbelix_stride_actor4(s, s + strideSize);

                        l += 4;
                        b.awaitCheckpoint(l);
                    }                 
                   if (b.stopping) {
                        // On stop, the last quarter is counted without reset and the loop exits.
                        L1_S2__S1__S2__S2_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, actualStrides, 3);
                        break;
                    } else {
                        L1_S2__S1__S2__S2_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, actualStrides, 3);
                        // The same single-installer rule applies: only the tryStartUpdate winner
                        // creates the next WorkerSync.
                        if (b.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        b.postUpdate();
                    } 
                } 
 
            return counter;
        }

        /**
         * Runs actor4 on slots s to e - 1, passing rs[i], so each result holds the writes of both
         * actor1 and actor4 before arbiter settles it.
         */
        private void evbelix_stride_actor4(int s, int e) {
            L1_S2__S1__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = s; i < e; i++) {
                L1_S2__S1__S2__S2_L2_Test l = ss[i];
                LLLL_Result r = rs[i];
                int a = r.evbelix_trap;
                l.actor4(r);
            }
        }

        @Override
        public void purge() {
            // Drops the shared arrays once the worker is done, as the other workers do.
            ss = null; rs = null; test = null;
        }

    }

}
