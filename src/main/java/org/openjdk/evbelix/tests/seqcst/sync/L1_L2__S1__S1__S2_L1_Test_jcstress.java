/*
 * Runs a four-actor concurrency test: each of four worker threads calls its own actor method
 * (actor1 to actor4) on a shared array of L1_L2__S1__S1__S2_L1_Test instances, and an arbiter pass
 * then fills an IIIII_Result per instance that is counted by outcome. Before the timed run,
 * sanityCheck runs each actor once on a single instance and then sizes the stride count through a
 * resource estimator. internalRun allocates strideSize * strideCount instance/result pairs, starts
 * the workers, sleeps for config.time milliseconds and sets control.stopping. Workers run in
 * rounds over all strides, meet at WorkerSync checkpoints, and each consumes and resets its own
 * quarter of the slots between rounds; a round whose WorkerSync carries stopping makes every
 * worker consume its quarter once more and return its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L2__S1__S1__S2_L1_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by all four workers and replaced between rounds by whichever worker wins
     * tryStartUpdate; volatile, so a replacement written by one thread is visible to the others
     * when they reread it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);

    }

    /**
     * Runs the single-instance API check before the resource check, so an exception thrown by an
     * actor or by the arbiter surfaces before any stride sizing is done.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

/**
 * Wraps one call of actor1 for the API check; t is always passed as null there, and only s and r
 * are used by internalRun.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L2__S1__S1__S2_L1_Test t;
    L1_L2__S1__S1__S2_L1_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_L1_Test t, L1_L2__S1__S1__S2_L1_Test s, IIIII_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        // actor1 and actor4 receive the result object, while actor2 and actor3 take no arguments.
        s.actor1(r);
    }

    /**
     * Drops the references so this finished thread object no longer keeps the test instance or the
     * result reachable.
     */
    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L2__S1__S1__S2_L1_Test t;
    L1_L2__S1__S1__S2_L1_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_L1_Test t, L1_L2__S1__S1__S2_L1_Test s, IIIII_Result r) {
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
    L1_L2__S1__S1__S2_L1_Test t;
    L1_L2__S1__S1__S2_L1_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_L1_Test t, L1_L2__S1__S1__S2_L1_Test s, IIIII_Result r) {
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
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L2__S1__S1__S2_L1_Test t;
    L1_L2__S1__S1__S2_L1_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_L1_Test t, L1_L2__S1__S1__S2_L1_Test s, IIIII_Result r) {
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
     * Starts all four actors against the same instance and result so they really run concurrently,
     * then joins them in actor order.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1__S1__S2_L1_Test t = new L1_L2__S1__S1__S2_L1_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();
        // Each join is followed by a throwable check, so the first failure in actor order (not in
        // time order) is rethrown and the later threads are then neither joined nor purged.
        tActor1.join();
        if (tActor1.throwable() != null) {
            throw tActor1.throwable();
        }
        tActor1.purge();
        tActor2.join();
        if (tActor2.throwable() != null) {
            throw tActor2.throwable();
        }
        tActor2.purge();
        tActor3.join();
        if (tActor3.throwable() != null) {
            throw tActor3.throwable();
        }
        tActor3.purge();
        tActor4.join();
        if (tActor4.throwable() != null) {
            throw tActor4.throwable();
        }
        tActor4.purge();
        // The arbiter runs only after all four joins, so it sees every actor's writes; the single
        // outcome is recorded with a count of 1.
        t.arbiter(r);
        counter.record(r, 1L);
    }

/**
 * Runs actor1 over the first size slots for the estimator and reports the bytes allocated
 * meanwhile as its long result.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L2__S1__S1__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        // Despite its name, time holds an allocated-byte reading; the return value is the
        // difference between the readings taken after and before the loop.
        long time = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        time = AllocProfileSupport.getAllocatedBytes() - time;
        return time;
    }

    /**
     * Touches slots 0 to size-1 in order; the arrays must hold at least size entries, which
     * runWith guarantees by allocating exactly size.
     */
    private void evbelix_check_actor1(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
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
 * Same measurement as the actor1 variant, but actor2 takes no result argument, so rs is carried
 * only to be cleared by purge.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L2__S1__S1__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long time = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        time = AllocProfileSupport.getAllocatedBytes() - time;
        return time;
    }

    private void evbelix_check_actor2(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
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
/**
 * Same measurement as the actor2 variant, calling actor3 on each slot.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L2__S1__S1__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long time = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        time = AllocProfileSupport.getAllocatedBytes() - time;
        return time;
    }

    private void evbelix_check_actor3(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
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
 * Same measurement as the actor1 variant, passing each slot's result to actor4.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L2__S1__S1__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long time = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, size);
        time = AllocProfileSupport.getAllocatedBytes() - time;
        return time;
    }

    private void evbelix_check_actor4(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Estimator handed to config.adjustStrideCount; each runWith call performs one complete run of
     * size instances and records its outcomes into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            long ticks = System.nanoTime();
            long allocs =  AllocProfileSupport.getAllocatedBytes();
            // Array and instance allocation happens after the starting readings, so it is included
            // in both the byte and time totals.
            L1_L2__S1__S1__S2_L1_Test[] c = new L1_L2__S1__S1__S2_L1_Test[size];
            IIIII_Result[] r = new IIIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1__S2_L1_Test t = new L1_L2__S1__S1__S2_L1_Test();
                r[i] = new IIIII_Result();
                c[i] = t;
            }
LongThread tActor1 = new EvbelixThread_ResourceCheck_actor1(c, r, size);
LongThread tActor2 = new EvbelixThread_ResourceCheck_actor2(c, r, size);
LongThread tActor3 = new EvbelixThread_ResourceCheck_actor3(c, r, size);
LongThread tActor4 = new EvbelixThread_ResourceCheck_actor4(c, r, size);
            tActor1.start();
            tActor2.start();
            tActor3.start();
            tActor4.start();
            // If a join is interrupted, that actor's byte count is not added and the thread is not
            // purged; the remaining actors are still joined and the run continues.
            try {
                tActor1.join();
                sink[0] += tActor1.result(); // actor1 allocs
                tActor1.purge();
            } catch (InterruptedException e) {
                // sink whatever
            }
            try {
                tActor2.join();
                sink[0] += tActor2.result(); // actor2 allocs
                tActor2.purge();
            } catch (InterruptedException e) {
                // sink whatever
            }
            try {
                tActor3.join();
                sink[0] += tActor3.result(); // actor3 allocs
                tActor3.purge();
            } catch (InterruptedException e) {
                // sink whatever
            }
            try {
                tActor4.join();
                sink[0] += tActor4.result(); // actor4 allocs
                tActor4.purge();
            } catch (InterruptedException e) {
                // sink whatever
            }
            // Arbitration is done for every slot before any recording, and only after all four
            // actors have been joined, so each result reflects every actor's writes.
            for (int i = 0; i < size; i++) {
                c[i].arbiter(r[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(r[i], 1L);
            }
            long ticksEnd = System.nanoTime();
            long allocsEnd = AllocProfileSupport.getAllocatedBytes();
            // This difference is added on top of the per-actor counts already added above,
            // covering the setup, arbitration and recording work as well.
            sink[0] += (allocsEnd - allocs);  // punch allocs
            sink[1] += (ticksEnd - ticks);    // punch time
        }
    }

    /**
     * adjustStrideCount drives the estimator; which sizes it tries and how it uses the sink totals
     * is decided inside the config object.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total number of instance/result slots; for example strideSize 100 and strideCount 10
        // give 1000 slots, walked in 10 strides of 100.
        int strides = config.strideSize * config.strideCount;
        L1_L2__S1__S1__S2_L1_Test[] c = new L1_L2__S1__S1__S2_L1_Test[strides];
        IIIII_Result[] r = new IIIII_Result[strides];
        for (int i = 0; i < strides; i++) {
            c[i] = new L1_L2__S1__S1__S2_L1_Test();
            r[i] = new IIIII_Result();
        }
        // The 4 matches the number of worker threads below; this first WorkerSync is created with
        // stopping false so at least one full round runs.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Must be reset before the workers start, since each replacement WorkerSync copies
        // control.stopping and a leftover true would end the run after one round.
        control.stopping = false;
        // Binding failures here are ignored; each worker then binds itself to its own entry of
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(4);

        // Every worker gets the same arrays; the third argument is always null and the workers
        // never read it.
        list.add(new EvbelixThread_actor1(c, r, null));
        list.add(new EvbelixThread_actor2(c, r, null));
        list.add(new EvbelixThread_actor3(c, r, null));
        list.add(new EvbelixThread_actor4(c, r, null));

        for (CounterThread ct : list) {
            ct.start();
        }
        // With config.time of zero or less there is no wait, so stopping is set right after the
        // threads start and the run ends after the first round whose WorkerSync picks it up.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing, exiting early
            }
        }
        // The threads are returned still running; they stop only after one of them creates a
        // WorkerSync from this value and a later round reads it.
        control.stopping = true;
        return list;
    }

    /**
     * Splits [0, strides) into four contiguous ranges by integer division; for strides 10, threads
     * 0 to 3 get [0,2), [2,5), [5,7) and [7,10), and since thread 3 ends at exactly strides, every
     * slot is consumed once even when strides is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__S1__S1__S2_L1_Test[] c, IIIII_Result[] r, L1_L2__S1__S1__S2_L1_Test t, int strides, int threadNum) {
        // Each thread consumes its own quarter of the strides.
        int strideStart = (threadNum + 0) * strides  / 4;
        int strideEnd  = (threadNum + 1) * strides  / 4;
        for (int strideIdx = strideStart; strideIdx < strideEnd; strideIdx++) {
            IIIII_Result r1 = r[strideIdx];
            c[strideIdx].arbiter(r1);
            counter.record(r1, 1L);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but also clears each slot so the next
     * round starts from zeroed state.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__S1__S1__S2_L1_Test[] c, IIIII_Result[] r, L1_L2__S1__S1__S2_L1_Test t, int strides, int threadNum) {
        // Each thread consumes and resets its own quarter of the strides.
        int strideStart = (threadNum + 0) * strides / 4;
        int strideEnd = (threadNum + 1) * strides / 4;
        for (int strideIdx = strideStart; strideIdx < strideEnd; strideIdx++) {
            IIIII_Result r1 = r[strideIdx];
            L1_L2__S1__S1__S2_L1_Test t1 = c[strideIdx];

            // The arbiter runs before x1 and x2 are cleared, so it sees the values the actors left
            // in this round.
            t1.arbiter(r1);
            t1.x1 = 0;
            t1.x2 = 0;
            counter.record(r1, 1L);
            // The result fields are zeroed only after record, so the counter is given the values
            // of this round rather than zeros.
            r1.r1 = 0;
            r1.r2 = 0;
            r1.r3 = 0;
            r1.r4 = 0;
            r1.r5 = 0;

        }
    }


    /**
     * Worker for actor1; it is an inner class because it reads config, control and the shared
     * workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L1_Test t;

        public EvbelixThread_actor1(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds over all slots until a round's WorkerSync reports stopping, then returns
         * the outcomes counted by this thread only.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int strides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();

            // Index 0 of localAffinityMap belongs to actor1; the other workers use indexes 1, 2
            // and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // s is read once per round, so a WorkerSync replaced mid-round by another thread is
            // not seen until the next round starts.
            for (;;) {
                WorkerSync s = workerSync;
                int threadState = 0;
                // threadState grows by 4 after each stride, so with strideCount 10 the checkpoints
                // passed in one round are 4, 8, ... 40; every worker passes the same sequence,
                // which keeps all four in the same stride.
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    threadState += 4;
                    s.awaitCheckpoint(threadState);
                }
                // Consumption happens only after the last checkpoint of the round, so the actors
                // have finished every stride before this thread's quarter is arbitrated.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 0);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, strides, 0);
                }
                // Only the thread for which tryStartUpdate returns true installs the next
                // WorkerSync, carrying the current control.stopping value into the next round.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the old instance after the possible replacement, so it
                // runs after this thread has consumed and reset its quarter.
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots from (inclusive) to to (exclusive); copying the fields into locals
         * keeps the loop reading the arrays from locals instead of fields.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2__S1__S1__S2_L1_Test t = ss[c];
                IIIII_Result r = rs[c];
    int evbelix_trap = r.evbelix_trap;
    t.actor1(r);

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
     * Worker for actor2, identical in round structure to the actor1 worker but using affinity
     * index 1 and consuming quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L1_Test t;

        public EvbelixThread_actor2(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int strides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync s = workerSync;
                int threadState = 0;
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    threadState += 4;
                    s.awaitCheckpoint(threadState);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, strides, 1);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the instance array is indexed here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2__S1__S1__S2_L1_Test t = ss[c];

    t.actor2();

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
     * Worker for actor3, using affinity index 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L1_Test t;

        public EvbelixThread_actor3(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int strides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync s = workerSync;
                int threadState = 0;
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    threadState += 4;
                    s.awaitCheckpoint(threadState);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 2);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, strides, 2);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Like the actor2 stride loop, only the instance is passed to the actor.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2__S1__S1__S2_L1_Test t = ss[c];

    t.actor3();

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
     * Worker for actor4, using affinity index 3 and consuming the last quarter, which ends exactly
     * at strides.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L1_Test t;

        public EvbelixThread_actor4(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int strides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                WorkerSync s = workerSync;
                int threadState = 0;
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    threadState += 4;
                    s.awaitCheckpoint(threadState);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, strides, 3);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, strides, 3);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Passes each slot's result to actor4, as the actor1 stride loop does for actor1.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2__S1__S1__S2_L1_Test t = ss[c];
                IIIII_Result r = rs[c];
    int evbelix_trap = r.evbelix_trap;
    t.actor4(r);

            }
        }
        /**
         * Clears the array references once the thread's work is done, so this thread object no
         * longer keeps the slots reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
