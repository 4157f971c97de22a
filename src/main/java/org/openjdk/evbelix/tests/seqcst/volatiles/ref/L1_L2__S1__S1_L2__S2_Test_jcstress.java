/*
 * Runs a four-actor concurrency test over L1_L2__S1__S1_L2__S2_Test objects, each paired with an
 * LLLLL_Result that arbiter completes and a Counter tallies. sanityCheck first runs each actor
 * once on a single object, then hands TestResourceEstimator to config.adjustStrideCount, which
 * measures time and allocation of whole batches. internalRun allocates strideSize*strideCount
 * test/result pairs shared by four CounterThreads, starts them, sleeps config.time milliseconds
 * and sets control.stopping. Each worker sweeps the arrays stride by stride, meeting the others at
 * WorkerSync checkpoints. It then arbitrates and counts its own quarter of the slots, and the
 * shared workerSync is replaced between rounds, carrying control.stopping into the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L2__S1__S1_L2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Volatile because workers read it at the start of each round and one worker replaces it at
     * the end; each worker copies it into a local so a whole round uses one instance even if the
     * field changes mid-round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

/**
 * Holds the single test object s and result r for one call of actor1; purge drops the references
 * once the thread has been joined.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {

    L1_L2__S1__S1_L2__S2_Test t;
    L1_L2__S1__S1_L2__S2_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_L2__S2_Test _t, L1_L2__S1__S1_L2__S2_Test _s, LLLLL_Result _r) {
        super("EvbelixThread_APICheck_actor1");
        t = _t;
        s = _s;
        r = _r;
    }

    public void internalRun() {
        s.actor1(r);
    }

    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}


/**
 * Same shape as the actor1 check thread, but actor2 is called without the result object.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {

    L1_L2__S1__S1_L2__S2_Test t;
    L1_L2__S1__S1_L2__S2_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_L2__S2_Test _t, L1_L2__S1__S1_L2__S2_Test _s, LLLLL_Result _r) {
        super("EvbelixThread_APICheck_actor2");
        t = _t;
        s = _s;
        r = _r;
    }

    public void internalRun() {
        s.actor2();
    }

    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}


/**
 * Calls actor3 once on the shared object with the shared result.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {

    L1_L2__S1__S1_L2__S2_Test t;
    L1_L2__S1__S1_L2__S2_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_L2__S2_Test _t, L1_L2__S1__S1_L2__S2_Test _s, LLLLL_Result _r) {
        super("EvbelixThread_APICheck_actor3");
        t = _t;
        s = _s;
        r = _r;
    }

    public void internalRun() {
        s.actor3(r);
    }

    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}


/**
 * Calls actor4 once on the shared object, without the result object.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {

    L1_L2__S1__S1_L2__S2_Test t;
    L1_L2__S1__S1_L2__S2_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_L2__S2_Test _t, L1_L2__S1__S1_L2__S2_Test _s, LLLLL_Result _r) {
        super("EvbelixThread_APICheck_actor4");
        t = _t;
        s = _s;
        r = _r;
    }

    public void internalRun() {
        s.actor4();
    }

    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}


    /**
     * All four actors run concurrently on one object and one result, then are joined in order 1 to
     * 4, rethrowing the first captured throwable met in that order. arbiter runs only after all
     * joins, so it sees every actor's effects, and the outcome is recorded once with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__S1__S1_L2__S2_Test t = new L1_L2__S1__S1_L2__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread th1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread th2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread th3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread th4 = new EvbelixThread_APICheck_actor4(null, t, r);
        th1.start();
        th2.start();
        th3.start();
        th4.start();
        th1.join();
        if (th1.throwable() != null) {
            throw th1.throwable();
        }
        th1.purge();
        th2.join();
        if (th2.throwable() != null) {
            throw th2.throwable();
        }
        th2.purge();
        th3.join();
        if (th3.throwable() != null) {
            throw th3.throwable();
        }
        th3.purge();
        th4.join();
        if (th4.throwable() != null) {
            throw th4.throwable();
        }
        th4.purge();
        t.arbiter(r);
        counter.record(r, 1L);
    }

/**
 * Runs actor1 over the first c slots in index order and returns the difference between two
 * AllocProfileSupport.getAllocatedBytes readings taken around the loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    L1_L2__S1__S1_L2__S2_Test[] ss;
    LLLLL_Result[] rs;
    int c;

    public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int c) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.c = c;
    }

    public long internalRun() {
        long startTime = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, c);
        return AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    /**
     * c must not exceed the length of either array, or indexing throws.
     */
    private void evbelix_check_actor1(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int c) {
        for (int i = 0; i < c; i++) {
            ss[i].actor1(rs[i]);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}



/**
 * Same as the actor1 resource thread, but actor2 takes no result, so rs is only held and cleared.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    L1_L2__S1__S1_L2__S2_Test[] ss;
    LLLLL_Result[] rs;
    int c;

    public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int c) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.c = c;
    }

    public long internalRun() {
        long startTime = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, c);
        return AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    private void evbelix_check_actor2(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int c) {
        for (int i = 0; i < c; i++) {
            ss[i].actor2();
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}



/**
 * Same as the actor1 resource thread, calling actor3 with each slot's result.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

    L1_L2__S1__S1_L2__S2_Test[] ss;
    LLLLL_Result[] rs;
    int c;

    public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int c) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.c = c;
    }

    public long internalRun() {
        long startTime = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, c);
        return AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    private void evbelix_check_actor3(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int c) {
        for (int i = 0; i < c; i++) {
            ss[i].actor3(rs[i]);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}



/**
 * Same as the actor2 resource thread, calling actor4 on each slot.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

    L1_L2__S1__S1_L2__S2_Test[] ss;
    LLLLL_Result[] rs;
    int c;

    public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int c) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.c = c;
    }

    public long internalRun() {
        long startTime = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, c);
        return AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    private void evbelix_check_actor4(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, int c) {
        for (int i = 0; i < c; i++) {
            ss[i].actor4();
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}


    /**
     * Cost probe given to config.adjustStrideCount; each runWith call runs count fresh pairs
     * through all four actors, then arbitrates and records them into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] ret) {
            // Start readings are taken before the arrays and objects are built, so their
            // allocation and construction time count toward the batch cost.
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1__S1_L2__S2_Test[] ss = new L1_L2__S1__S1_L2__S2_Test[count];
            LLLLL_Result[] rs = new LLLLL_Result[count];
    
            for (int i = 0; i < count; i++) {
                L1_L2__S1__S1_L2__S2_Test t = new L1_L2__S1__S1_L2__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                rs[i] = r;
                ss[i] = t;
            }
    
            LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread th3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread th4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            // Unlike internalRun there are no checkpoints here; each thread sweeps all count slots
            // on its own, so actors only race where their sweeps happen to overlap.
            th1.start();
            th2.start();
            th3.start();
            th4.start();
            // An interrupt skips that thread's result and purge and moves on to the next join; the
            // batch is still arbitrated and recorded below.
            try {
                th1.join();
                ret[0] += th1.result();
                th1.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                th2.join();
                ret[0] += th2.result();
                th2.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                th3.join();
                ret[0] += th3.result();
                th3.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                th4.join();
                ret[0] += th4.result();
                th4.purge();
            } catch (InterruptedException e) {
                // continue
            }
    
            // arbiter runs only after all four joins, so each slot's result holds every actor's
            // writes.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
    
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1L);
            }
            // End readings follow the recording loop, so counter.record cost is included in both
            // totals.
            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            ret[0] += (endAlloc - startAlloc);
            ret[1] += (end - start);
        }
    }

        private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // internalRun sizes its arrays from config.strideSize and config.strideCount, which it
        // reads after this call.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give 500 slots; every worker sweeps all
        // 500 in five strides of 100.
        int strideSize = config.strideSize * config.strideCount;
        L1_L2__S1__S1_L2__S2_Test[] ss = new L1_L2__S1__S1_L2__S2_Test[strideSize];
        LLLLL_Result[] rs = new LLLLL_Result[strideSize];

        for (int i = 0; i < strideSize; i++) {
            L1_L2__S1__S1_L2__S2_Test t = new L1_L2__S1__S1_L2__S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            rs[i] = r;
            ss[i] = t;
        }

        // Created for 4 parties before any worker starts, so all workers share it in their first
        // round; control.stopping is reset here, and this first instance is built with false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // continue
            }
        }

        // Each worker receives the same ss and rs arrays; the t argument is passed as null.
        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLLL_Result> thread : threads) {
            thread.start();
        }

        // A non-positive time skips the sleep. Stopping reaches workers only through a WorkerSync
        // built after control.stopping is set, so they finish the round whose instance was built
        // after that point.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // continue
            }
        }

        // Returns the started threads without joining them; each thread's Counter comes from its
        // internalRun.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits strideSize slots into four contiguous ranges by integer division, since the end of
     * quarter k equals the start of quarter k+1. With 10 slots: index 0 takes 0..1, index 1 takes
     * 2..4 (10/4=2, 20/4=5), index 2 takes 5..6, index 3 takes 7..9. Results are not reset, so
     * this is used only for the final round.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L2__S2_Test t, int strideSize, int index) {
            int strideStart = index * strideSize / 4;
            int strideEnd   = (index + 1) * strideSize / 4;
            for (int i = strideStart; i < strideEnd; i++) {
                LLLLL_Result r = rs[i];
                ss[i].arbiter(r);
                counter.record(r, 1L);
            }
    }

    /**
     * Same split as evbelix_ni_consume_final, but the consumed slots are reset for the next
     * round.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L2__S2_Test t, int strideSize, int index) {
            // The same quarter bounds as evbelix_ni_consume_final, so the four workers clear
            // disjoint slots.
            int strideStart = index * strideSize / 4;
            int strideEnd   = (index + 1) * strideSize / 4;
            for (int i = strideStart; i < strideEnd; i++) {
                LLLLL_Result r = rs[i];
                L1_L2__S1__S1_L2__S2_Test t2 = ss[i];
                t2.arbiter(r);
                // Fields are cleared only after arbiter has read the slot, and the result fields
                // only after recording, so the next round's actors start from null fields.
                t2.x1 = null;
                t2.x2 = null;
                counter.record(r, 1L);
r.r1 = null;
r.r2 = null;
r.r3 = null;
r.r4 = null;
r.r5 = null;
            }
    }


/**
 * Worker for actor1; the loop below repeats rounds until a round's WorkerSync reports stopping,
 * then returns its counter.
 */
public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

    L1_L2__S1__S1_L2__S2_Test[] ss;
    LLLLL_Result[] rs;
    L1_L2__S1__S1_L2__S2_Test t;

    public EvbelixThread_actor1(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L2__S2_Test t) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    public Counter<LLLLL_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<LLLLL_Result> evbelix_iteration_actor1() {
        int strideOverall = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

        if (config.localAffinity) {
            // Worker n binds to localAffinityMap[n-1]; actor1 uses entry 0.
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        while (true) {
            // Read once per round so striding, the stopping check and postUpdate all use the same
            // instance.
            WorkerSync workerSync = L1_L2__S1__S1_L2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            // The checkpoint target grows by 4 per stride, matching the 4 parties the WorkerSync
            // was built for; with strideCount 3 this worker waits at 4, then 8, then 12.
            for (int c = 0; c < strideOverall; c += strideSize) {
                evbelix_stride_actor1(c, c + strideSize);
                checkpoint += 4;
                workerSync.awaitCheckpoint(checkpoint);
            }

            // Checked after the last checkpoint of the round; on stop, this worker arbitrates and
            // counts quarter 0 without resetting and returns.
            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, strideOverall, 0);
                return counter;
            }

            // Quarter index 0 belongs to actor1; each worker counts a different quarter, so every
            // slot is counted once per round.
            evbelix_consume_reinit(counter, ss, rs, null, strideOverall, 0);

            // Only the thread for which tryStartUpdate returns true installs the next WorkerSync,
            // built with the current control.stopping; every worker, including that one, then
            // calls postUpdate on the old instance.
            if (workerSync.tryStartUpdate()) {
                L1_L2__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            workerSync.postUpdate();
        }
    }

    /**
     * Copies the array fields into locals once per stride before the loop.
     */
    private void evbelix_stride_actor1(int c1, int c2) {
        L1_L2__S1__S1_L2__S2_Test[] l_ss = ss;
        LLLLL_Result[] l_rs = rs;
        for (int c = c1; c < c2; c++) {
            L1_L2__S1__S1_L2__S2_Test t = l_ss[c];
            LLLLL_Result r = l_rs[c];
            int tr = r.evbelix_trap;
            t.actor1(r);
        }
    }

    /**
     * Clears the arrays and t references once the thread is done.
     */
    public void purge() {
        ss = null;
        rs = null;
        t = null;
    }
}



/**
 * Worker for actor2, bound to localAffinityMap[1] and counting quarter index 1; its stride calls
 * actor2 without a result.
 */
public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

    L1_L2__S1__S1_L2__S2_Test[] ss;
    LLLLL_Result[] rs;
    L1_L2__S1__S1_L2__S2_Test t;

    public EvbelixThread_actor2(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L2__S2_Test t) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    public Counter<LLLLL_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<LLLLL_Result> evbelix_iteration_actor2() {
        int strideOverall = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        while (true) {
            // Same per-round snapshot as actor1, so all four workers check stopping on the same
            // WorkerSync.
            WorkerSync workerSync = L1_L2__S1__S1_L2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for (int c = 0; c < strideOverall; c += strideSize) {
                evbelix_stride_actor2(c, c + strideSize);
                checkpoint += 4;
                workerSync.awaitCheckpoint(checkpoint);
            }

            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, strideOverall, 1);
                return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, null, strideOverall, 1);

            // Whichever of the four workers wins tryStartUpdate, the replacement is built the same
            // way, so the winner's identity does not affect the next round.
            if (workerSync.tryStartUpdate()) {
                L1_L2__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            workerSync.postUpdate();
        }
    }

    /**
     * actor2 takes no result, so only the test array is indexed.
     */
    private void evbelix_stride_actor2(int c1, int c2) {
        L1_L2__S1__S1_L2__S2_Test[] l_ss = ss;
        LLLLL_Result[] l_rs = rs;
        for (int c = c1; c < c2; c++) {
            l_ss[c].actor2();
        }
    }

    public void purge() {
        ss = null;
        rs = null;
        t = null;
    }
}



/**
 * Worker for actor3, bound to localAffinityMap[2] and counting quarter index 2; its stride passes
 * each slot's result to actor3.
 */
public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

    L1_L2__S1__S1_L2__S2_Test[] ss;
    LLLLL_Result[] rs;
    L1_L2__S1__S1_L2__S2_Test t;

    public EvbelixThread_actor3(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L2__S2_Test t) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    public Counter<LLLLL_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<LLLLL_Result> evbelix_iteration_actor3() {
        int strideOverall = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }

        while (true) {
            WorkerSync workerSync = L1_L2__S1__S1_L2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for (int c = 0; c < strideOverall; c += strideSize) {
                evbelix_stride_actor3(c, c + strideSize);
                checkpoint += 4;
                workerSync.awaitCheckpoint(checkpoint);
            }

            // On stop, quarter 2 is arbitrated and counted without reset, and this worker's
            // counter is returned.
            if (workerSync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, strideOverall, 2);
                return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, null, strideOverall, 2);

            if (workerSync.tryStartUpdate()) {
                L1_L2__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            workerSync.postUpdate();
        }
    }

    /**
     * Same stride shape as actor1, passing l_rs[c] to actor3.
     */
    private void evbelix_stride_actor3(int c1, int c2) {
        L1_L2__S1__S1_L2__S2_Test[] l_ss = ss;
        LLLLL_Result[] l_rs = rs;
        for (int c = c1; c < c2; c++) {
            L1_L2__S1__S1_L2__S2_Test t = l_ss[c];
            LLLLL_Result r = l_rs[c];
            int tr = r.evbelix_trap;
            t.actor3(r);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
        t = null;
    }
}



/**
 * Worker for actor4, bound to localAffinityMap[3] and counting quarter index 3, the slots from
 * 3*total/4 to the end.
 */
public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {

    L1_L2__S1__S1_L2__S2_Test[] ss;
    LLLLL_Result[] rs;
    L1_L2__S1__S1_L2__S2_Test t;

    public EvbelixThread_actor4(L1_L2__S1__S1_L2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L2__S2_Test t) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    public Counter<LLLLL_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<LLLLL_Result> evbelix_iteration_actor4() {
        int strideOverall = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }

        while (true) {
            WorkerSync workerSync = L1_L2__S1__S1_L2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for (int c = 0; c < strideOverall; c += strideSize) {
                evbelix_stride_actor4(c, c + strideSize);
                checkpoint += 4;
                workerSync.awaitCheckpoint(checkpoint);
            }

            if (workerSync.stopping) {
                // Quarter 3 ends at (3+1)*strideOverall/4, which equals strideOverall, so the last
                // slot is always covered.
                evbelix_ni_consume_final(counter, ss, rs, null, strideOverall, 3);
                return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, null, strideOverall, 3);

            if (workerSync.tryStartUpdate()) {
                L1_L2__S1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            workerSync.postUpdate();
        }
    }

    /**
     * Like actor2, actor4 takes no result, so only the test array is indexed.
     */
    private void evbelix_stride_actor4(int c1, int c2) {
        L1_L2__S1__S1_L2__S2_Test[] l_ss = ss;
        LLLLL_Result[] l_rs = rs;
        for (int c = c1; c < c2; c++) {
            l_ss[c].actor4();
        }
    }

    /**
     * Clears the arrays and t references once the thread is done.
     */
    public void purge() {
        ss = null;
        rs = null;
        t = null;
    }
}


}
