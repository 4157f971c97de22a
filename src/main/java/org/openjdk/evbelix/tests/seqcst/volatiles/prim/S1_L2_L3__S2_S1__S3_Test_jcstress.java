/*
 * Runs a three-actor stress test over arrays of S1_L2_L3__S2_S1__S3_Test states, with each actor
 * thread sweeping the shared arrays stride by stride and meeting the others at WorkerSync
 * checkpoints. sanityCheck first runs each actor once on a fresh state, then hands a
 * TestResourceEstimator to the config, which measures allocation and elapsed time. internalRun
 * builds the arrays, starts the three CounterThreads, sleeps for the configured time and sets
 * control.stopping. The threads see that flag only through the next WorkerSync they build; then
 * each arbitrates and counts its own third of the slots. The volatile workerSync field is the one
 * handle all three threads share and replace every round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class S1_L2_L3__S2_S1__S3_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Replaced once per round by the thread that wins tryStartUpdate; volatile so every actor
     * picks up the new instance at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public S1_L2_L3__S2_S1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> result) throws Throwable {
        // The API check runs first, so an actor method that throws stops the run before any
        // resource measurement.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared state, writing into the shared result; the other two
     * API-check threads differ only in which actor they call.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_L3__S2_S1__S3_Test t; S1_L2_L3__S2_S1__S3_Test s; IIIII_Result r;
        public EvbelixThread_APICheck_actor1(S1_L2_L3__S2_S1__S3_Test t, S1_L2_L3__S2_S1__S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor1(r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_L3__S2_S1__S3_Test t; S1_L2_L3__S2_S1__S3_Test s; IIIII_Result r;
        public EvbelixThread_APICheck_actor2(S1_L2_L3__S2_S1__S3_Test t, S1_L2_L3__S2_S1__S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor2(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2_L3__S2_S1__S3_Test t; S1_L2_L3__S2_S1__S3_Test s; IIIII_Result r;
        public EvbelixThread_APICheck_actor3(S1_L2_L3__S2_S1__S3_Test t, S1_L2_L3__S2_S1__S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3"); this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor3(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Starts all three actors on one fresh state, then joins them in order and rethrows the first
     * throwable it finds. Only after every join does it arbitrate and record that single result
     * with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> result) throws Throwable {
        S1_L2_L3__S2_S1__S3_Test s = new S1_L2_L3__S2_S1__S3_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r); VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r); VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start(); t2.start(); t3.start();
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        // The arbiter must run after all joins so it reads every actor's final writes.
        s.arbiter(r); result.record(r, 1);
    }

    /**
     * Returns the bytes allocated while actor1 ran over slots 0 to size-1, as the difference of
     * two AllocProfileSupport readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_L3__S2_S1__S3_Test[] ss; IIIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size; }
        @Override public long internalRun() { long before = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor1(ss, rs, size); return AllocProfileSupport.getAllocatedBytes() - before; }
        private void evbelix_check_actor1(S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) { for (int c = 0; c < size; c++) { ss[c].actor1(rs[c]); } }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_L3__S2_S1__S3_Test[] ss; IIIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size; }
        @Override public long internalRun() { long before = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor2(ss, rs, size); return AllocProfileSupport.getAllocatedBytes() - before; }
        private void evbelix_check_actor2(S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) { for (int c = 0; c < size; c++) { ss[c].actor2(); } }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_L3__S2_S1__S3_Test[] ss; IIIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor3"); this.ss = ss; this.rs = rs; this.size = size; }
        @Override public long internalRun() { long before = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor3(ss, rs, size); return AllocProfileSupport.getAllocatedBytes() - before; }
        private void evbelix_check_actor3(S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) { for (int c = 0; c < size; c++) { ss[c].actor3(); } }
        @Override public void purge() { ss = null; rs = null; }
    }

    /**
     * runWith allocates length fresh states and results, runs the three checking threads, then
     * arbitrates and records every slot into the shared counter. It adds each thread's allocation
     * and the allocation of the whole call to totals[0], and the elapsed nanoseconds to totals[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIII_Result> counter) { this.counter = counter; }
        @Override
        public void runWith(int length, long[] totals) {
            long time = System.nanoTime(); long mem = AllocProfileSupport.getAllocatedBytes();
            S1_L2_L3__S2_S1__S3_Test[] ss = new S1_L2_L3__S2_S1__S3_Test[length]; IIIII_Result[] rs = new IIIII_Result[length];
            for (int c = 0; c < length; c++) { S1_L2_L3__S2_S1__S3_Test s = new S1_L2_L3__S2_S1__S3_Test(); IIIII_Result r = new IIIII_Result(); ss[c] = s; rs[c] = r; }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, length); LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, length); LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, length);
            t1.start(); t2.start(); t3.start();
            // If a join is interrupted, that thread's bytes are not added and its purge is
            // skipped.
            try { t1.join(); totals[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { }
            try { t2.join(); totals[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { }
            try { t3.join(); totals[0] += t3.result(); t3.purge(); } catch (InterruptedException e) { }
            // Arbitration starts only after all three joins, and recording only after every slot
            // has been arbitrated.
            for (int c = 0; c < length; c++) { ss[c].arbiter(rs[c]); }
            for (int c = 0; c < length; c++) { counter.record(rs[c], 1); }
            long time2 = System.nanoTime(); long mem2 = AllocProfileSupport.getAllocatedBytes();
            totals[0] += mem2 - mem; totals[1] += time2 - time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> result) throws Throwable {
        // Results recorded by the estimator go into the same counter as the API check's single
        // result.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // All slots are allocated up front; for example, 10 strides of 100 give length 1000.
        int strideSize = config.strideSize; int strides = config.strideCount; int length = strides * strideSize; int nActors = 3;
        S1_L2_L3__S2_S1__S3_Test[] ss = new S1_L2_L3__S2_S1__S3_Test[length]; IIIII_Result[] rs = new IIIII_Result[length];
        for (int c = 0; c < length; c++) { ss[c] = new S1_L2_L3__S2_S1__S3_Test(); rs[c] = new IIIII_Result(); }
        // The first WorkerSync is built with stopping false, so the first round always continues.
        workerSync = new WorkerSync(false, nActors, config.spinLoopStyle); control.stopping = false;
        // Binding failures are swallowed, and the test runs unbound.
        if (config.localAffinity) { try { AffinitySupport.tryBind(); } catch (Exception e) { } }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(3);
        // The s argument is null; the worker loops use only the ss and rs arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null)); threads.add(new EvbelixThread_actor2(ss, rs, null)); threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread ct : threads) { ct.start(); }
        // An interrupt only shortens the sleep. The threads are returned still running, and
        // stopping takes effect in the round after a thread builds a WorkerSync from
        // control.stopping.
        if (config.time > 0) { try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) { } }
        control.stopping = true; return threads;
    }

    // Each actor consumes its own third of the slots.
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2_S1__S3_Test s, int length, int offset) {
        // Integer division splits the slots so the three ranges cover each one exactly once; for
        // length 1000 the ranges are 0..333, 333..666 and 666..1000, so the last third takes the
        // remainder.
        int start = offset * length / 3; int end = (offset + 1) * length / 3;
        for (int c = start; c < end; c++) { IIIII_Result r = rs[c]; ss[c].arbiter(r); counter.record(r, 1); }
    }

    /**
     * Like the final consume, but it also zeroes the state fields and result fields so the next
     * round starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2_S1__S3_Test s, int length, int offset) {
        int start = offset * length / 3; int end = (offset + 1) * length / 3;
        // Arbitration reads the state before it is zeroed, and recording happens before r is
        // cleared; reversing either order would count zeros.
        for (int c = start; c < end; c++) { IIIII_Result r = rs[c]; S1_L2_L3__S2_S1__S3_Test s1 = ss[c]; s1.arbiter(r); s1.x1 = 0; s1.x2 = 0; s1.x3 = 0; counter.record(r, 1); r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0; r.r5 = 0; }
    }

    /**
     * Worker for actor1; it consumes slot range 0 and binds to affinity map entry 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S2_S1__S3_Test[] ss; IIIII_Result[] rs; S1_L2_L3__S2_S1__S3_Test s;
        public EvbelixThread_actor1(S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2_S1__S3_Test s) {
            super("EvbelixThread_actor1"); this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override public Counter<IIIII_Result> internalRun() { return evbelix_iteration_actor1(); }

        /**
         * Each round runs every stride and waits at cumulative checkpoints that grow by nActors
         * per stride, so 10 strides wait at 3, 6, ..., 30. After the sweep it either does the
         * final consume and returns, or resets its third and takes part in replacing workerSync.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int strideSize = config.strideSize; int strides = config.strideCount; int length = strides * strideSize; int nActors = 3;
            Counter<IIIII_Result> c = new Counter<IIIII_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[0]); }
            while (true) {
                // Read once per round, so every stride in the round uses the same sync.
                WorkerSync sync = workerSync; int nCycles = 0;
                for (int stride = 0; stride < length; stride += strideSize) { evbelix_stride_actor1(stride, stride + strideSize); nCycles += nActors; sync.awaitCheckpoint(nCycles); }
                // stopping was fixed when this sync was built, so all three threads reach the same
                // decision for the round.
                if (sync.stopping) { evbelix_ni_consume_final(c, ss, rs, null, length, 0); return c; }
                evbelix_consume_reinit(c, ss, rs, null, length, 0);
                // Only the winner builds the next sync, capturing the current control.stopping;
                // every thread then calls postUpdate.
                if (sync.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, nActors, config.spinLoopStyle); }
                sync.postUpdate();
            }
        }

        /**
         * Covers slots c0 inclusive to c1 exclusive, passing each state its own slot's result.
         */
        private void evbelix_stride_actor1(int c0, int c1) {
            S1_L2_L3__S2_S1__S3_Test[] ss = this.ss; IIIII_Result[] rs = this.rs;
            // Reading the trap field fails early on a missing result slot.
            for (int c = c0; c < c1; c++) { S1_L2_L3__S2_S1__S3_Test s = ss[c]; IIIII_Result r = rs[c]; int evbelix_trap = r.evbelix_trap; s.actor1(r); }
        }

        @Override public void purge() { ss = null; rs = null; s = null; }
    }

    /**
     * Worker for actor2; it uses slot range 1 and affinity entry 1, and its stride touches only
     * the states because actor2 takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S2_S1__S3_Test[] ss; IIIII_Result[] rs; S1_L2_L3__S2_S1__S3_Test s;
        public EvbelixThread_actor2(S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2_S1__S3_Test s) {
            super("EvbelixThread_actor2"); this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override public Counter<IIIII_Result> internalRun() { return evbelix_iteration_actor2(); }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int strideSize = config.strideSize; int strides = config.strideCount; int length = strides * strideSize; int nActors = 3;
            Counter<IIIII_Result> c = new Counter<IIIII_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[1]); }
            while (true) {
                WorkerSync sync = workerSync; int nCycles = 0;
                for (int stride = 0; stride < length; stride += strideSize) { evbelix_stride_actor2(stride, stride + strideSize); nCycles += nActors; sync.awaitCheckpoint(nCycles); }
                if (sync.stopping) { evbelix_ni_consume_final(c, ss, rs, null, length, 1); return c; }
                evbelix_consume_reinit(c, ss, rs, null, length, 1);
                if (sync.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, nActors, config.spinLoopStyle); }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int c0, int c1) {
            S1_L2_L3__S2_S1__S3_Test[] ss = this.ss; IIIII_Result[] rs = this.rs;
            for (int c = c0; c < c1; c++) { S1_L2_L3__S2_S1__S3_Test s = ss[c]; s.actor2(); }
        }

        @Override public void purge() { ss = null; rs = null; s = null; }
    }

    /**
     * Worker for actor3; it uses slot range 2 and affinity entry 2, and like actor2 it calls its
     * actor without a result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S2_S1__S3_Test[] ss; IIIII_Result[] rs; S1_L2_L3__S2_S1__S3_Test s;
        public EvbelixThread_actor3(S1_L2_L3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2_S1__S3_Test s) {
            super("EvbelixThread_actor3"); this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override public Counter<IIIII_Result> internalRun() { return evbelix_iteration_actor3(); }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int strideSize = config.strideSize; int strides = config.strideCount; int length = strides * strideSize; int nActors = 3;
            Counter<IIIII_Result> c = new Counter<IIIII_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[2]); }
            while (true) {
                WorkerSync sync = workerSync; int nCycles = 0;
                for (int stride = 0; stride < length; stride += strideSize) { evbelix_stride_actor3(stride, stride + strideSize); nCycles += nActors; sync.awaitCheckpoint(nCycles); }
                if (sync.stopping) { evbelix_ni_consume_final(c, ss, rs, null, length, 2); return c; }
                evbelix_consume_reinit(c, ss, rs, null, length, 2);
                if (sync.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, nActors, config.spinLoopStyle); }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int c0, int c1) {
            S1_L2_L3__S2_S1__S3_Test[] ss = this.ss; IIIII_Result[] rs = this.rs;
            for (int c = c0; c < c1; c++) { S1_L2_L3__S2_S1__S3_Test s = ss[c]; s.actor3(); }
        }

        @Override public void purge() { ss = null; rs = null; s = null; }
    }

}
