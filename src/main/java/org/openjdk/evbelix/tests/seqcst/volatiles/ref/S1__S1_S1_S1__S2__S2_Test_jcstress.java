/*
 * Runs four actor methods concurrently over a shared array of test objects and counts the
 * LL_Result outcomes that each object's arbiter reports. sanityCheck first runs every actor once
 * on a single object. It then gives the config a resource estimator that runs the actors over a
 * requested number of objects and reports allocation and time. internalRun builds
 * strideSize*strideCount objects, starts one thread per actor, sleeps config.time milliseconds and
 * then raises control.stopping. The threads share the object and result arrays and the volatile
 * workerSync; after each full pass every thread scores and resets its own quarter of the arrays,
 * and a thread whose tryStartUpdate succeeds installs a fresh WorkerSync for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

/**
 * The thread count 4 is fixed throughout: in the WorkerSync party count, the thread list, the
 * affinity slots 0 to 3 and the quarter split in the two consumers.
 */
public final class S1__S1_S1_S1__S2__S2_Test_jcstress extends Runner<LL_Result> {

    /**
     * Pass coordinator shared by all four workers. It is volatile so a replacement written by one
     * thread is seen by the others when they read it at the top of their next pass. Each thread
     * copies it to a local once per pass, so a swap never changes the instance a thread is waiting
     * on mid-pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> result) throws Throwable {
        // The API check runs first, on one object, so an actor that throws fails here before any
        // stride sizing happens.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    /**
     * Worker for actor1: it binds to affinity slot 0 and scores the first quarter of the arrays.
     * The t field is only passed through to the consumers, and internalRun supplies null for it.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1_S1__S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        /**
         * Runs on the worker thread; the counter it returns holds only this thread's quarter of
         * every pass.
         */
        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LL_Result> evbelix_iteration_actor1() {
            // Must equal the number of worker threads, because checkpoints advance by this much
            // per stride and the WorkerSync is built with the same count.
            final int $localThreadsCount = 4;
            final ForkedTestConfig $config = S1__S1_S1_S1__S2__S2_Test_jcstress.this.config;
            // Number of objects per pass; for example, strideSize 100 and strideCount 5 give 500,
            // swept in five strides of 100.
            final int $total = $config.strideSize * $config.strideCount;
            final int $strideSize = $config.strideSize;
            Counter<LL_Result> $c = new Counter<LL_Result>();

            if ($config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind($config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass: the local copy stays fixed for this pass even if another
                // thread replaces the field.
                WorkerSync $ws = S1__S1_S1_S1__S2__S2_Test_jcstress.this.workerSync;
                int $checkpoint = 0;
                // Sweeps [0, total) in strideSize steps; with strideSize 100 the strides cover
                // indices 0–99, 100–199 and so on.
                for (int $s = 0; $s < $total; $s += $strideSize) {
                    // Runs actor1 on this stride's objects; the other workers run their own actors
                    // over the same index range in their loops.
                    evbelix_stride_actor1($s, $s + $strideSize);

                    // The target grows by the thread count per stride, so after the k-th stride it
                    // is 4k; with strideCount 3 every thread waits on 4, 8 and 12 in turn.
                    $checkpoint += $localThreadsCount;
                    $ws.awaitCheckpoint($checkpoint);
                }

                // This is the end of the burst run. See if we need to finish this VM.
                if ($ws.stopping) {
                    // stopping is read from the WorkerSync of the pass just finished, so the last
                    // pass is scored without a reset and the counter goes back to the runner.
                    S1__S1_S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final($c, ss, rs, t, $total, 0);
                    return $c;
                }

                // Consume and reinitialize
                S1__S1_S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit($c, ss, rs, t, $total, 0);

                // New state is ready to be published.
                // Coordinate with other threads, so we know when it is safe to reset the instances.
                // Then rinse and repeat.
                if ($ws.tryStartUpdate()) {
                    // Only the thread whose tryStartUpdate returns true builds the next
                    // WorkerSync. It passes the current control.stopping, and this is how the flag
                    // set by internalRun after its sleep reaches the workers, at the end of the
                    // pass that uses the new instance.
                    S1__S1_S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S1_S1__S2__S2_Test_jcstress.this.control.stopping, $localThreadsCount, $config.spinLoopStyle);
                }

                // Every thread calls this, whether or not it installed the new instance, and only
                // after its own quarter has been reset.
                $ws.postUpdate();
            }
        }

        /**
         * Runs actor1 on objects $s to $e-1, reading the arrays through locals copied once per
         * stride.
         */
        private void evbelix_stride_actor1(int $s, int $e) {
            final S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int i = $s; i < $e; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the references to the shared arrays, so this thread object no longer keeps them
         * reachable after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same loop as the actor1 worker, except that it runs actor2, binds to affinity slot 1 and
     * scores quarter index 1 of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1_S1__S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            final int $localThreadsCount = 4;
            final ForkedTestConfig $config = S1__S1_S1_S1__S2__S2_Test_jcstress.this.config;
            final int $total = $config.strideSize * $config.strideCount;
            final int $strideSize = $config.strideSize;
            Counter<LL_Result> $c = new Counter<LL_Result>();

            if ($config.localAffinity) {
                AffinitySupport.bind($config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync $ws = S1__S1_S1_S1__S2__S2_Test_jcstress.this.workerSync;
                int $checkpoint = 0;
                for (int $s = 0; $s < $total; $s += $strideSize) {
                    evbelix_stride_actor2($s, $s + $strideSize);

                    $checkpoint += $localThreadsCount;
                    $ws.awaitCheckpoint($checkpoint);
                }

                // This is the end of the burst run. See if we need to finish this VM.
                if ($ws.stopping) {
                    // Index 1 selects indices total/4 up to 2*total/4; when total is 10 that is 2
                    // to 4.
                    S1__S1_S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final($c, ss, rs, t, $total, 1);
                    return $c;
                }

                // Consume and reinitialize
                S1__S1_S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit($c, ss, rs, t, $total, 1);

                // New state is ready to be published.
                // Coordinate with other threads, so we know when it is safe to reset the instances.
                // Then rinse and repeat.
                if ($ws.tryStartUpdate()) {
                    S1__S1_S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S1_S1__S2__S2_Test_jcstress.this.control.stopping, $localThreadsCount, $config.spinLoopStyle);
                }

                $ws.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int $s, int $e) {
            final S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int i = $s; i < $e; i++) {
                ss[i].actor2();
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
     * Same loop as the actor1 worker, running actor3 on affinity slot 2 and owning quarter index
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1_S1__S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LL_Result> evbelix_iteration_actor3() {
            final int $localThreadsCount = 4;
            final ForkedTestConfig $config = S1__S1_S1_S1__S2__S2_Test_jcstress.this.config;
            final int $total = $config.strideSize * $config.strideCount;
            final int $strideSize = $config.strideSize;
            Counter<LL_Result> $c = new Counter<LL_Result>();

            if ($config.localAffinity) {
                AffinitySupport.bind($config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync $ws = S1__S1_S1_S1__S2__S2_Test_jcstress.this.workerSync;
                int $checkpoint = 0;
                for (int $s = 0; $s < $total; $s += $strideSize) {
                    evbelix_stride_actor3($s, $s + $strideSize);

                    $checkpoint += $localThreadsCount;
                    $ws.awaitCheckpoint($checkpoint);
                }

                // This is the end of the burst run. See if we need to finish this VM.
                if ($ws.stopping) {
                    // Index 2 selects indices 2*total/4 up to 3*total/4; when total is 10 that is
                    // 5 to 6.
                    S1__S1_S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final($c, ss, rs, t, $total, 2);
                    return $c;
                }

                // Consume and reinitialize
                S1__S1_S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit($c, ss, rs, t, $total, 2);

                // New state is ready to be published.
                // Coordinate with other threads, so we know when it is safe to reset the instances.
                // Then rinse and repeat.
                if ($ws.tryStartUpdate()) {
                    S1__S1_S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S1_S1__S2__S2_Test_jcstress.this.control.stopping, $localThreadsCount, $config.spinLoopStyle);
                }

                $ws.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int $s, int $e) {
            final S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int i = $s; i < $e; i++) {
                ss[i].actor3();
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
     * Same loop as the actor1 worker, running actor4 on affinity slot 3 and owning the last
     * quarter, index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1_S1__S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LL_Result> evbelix_iteration_actor4() {
            final int $localThreadsCount = 4;
            final ForkedTestConfig $config = S1__S1_S1_S1__S2__S2_Test_jcstress.this.config;
            final int $total = $config.strideSize * $config.strideCount;
            final int $strideSize = $config.strideSize;
            Counter<LL_Result> $c = new Counter<LL_Result>();

            if ($config.localAffinity) {
                AffinitySupport.bind($config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync $ws = S1__S1_S1_S1__S2__S2_Test_jcstress.this.workerSync;
                int $checkpoint = 0;
                for (int $s = 0; $s < $total; $s += $strideSize) {
                    evbelix_stride_actor4($s, $s + $strideSize);

                    $checkpoint += $localThreadsCount;
                    $ws.awaitCheckpoint($checkpoint);
                }

                // This is the end of the burst run. See if we need to finish this VM.
                if ($ws.stopping) {
                    // Index 3 ends at 4*total/4, which is total, so this quarter runs to the last
                    // object; when total is 10 it covers 7 to 9.
                    S1__S1_S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final($c, ss, rs, t, $total, 3);
                    return $c;
                }

                // Consume and reinitialize
                S1__S1_S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit($c, ss, rs, t, $total, 3);

                // New state is ready to be published.
                // Coordinate with other threads, so we know when it is safe to reset the instances.
                // Then rinse and repeat.
                if ($ws.tryStartUpdate()) {
                    S1__S1_S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S1_S1__S2__S2_Test_jcstress.this.control.stopping, $localThreadsCount, $config.spinLoopStyle);
                }

                $ws.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int $s, int $e) {
            final S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
            final LL_Result[] rs = this.rs;
            for (int i = $s; i < $e; i++) {
                ss[i].actor4();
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
     * Sizing probe handed to config.adjustStrideCount. Each runWith call builds a fresh batch of
     * objects, runs all four actors over it on their own threads and scores every object into the
     * sanity counter. It then adds allocated bytes to result[0] and elapsed nanoseconds to
     * result[1]. It adds rather than assigns, so repeated calls sum into the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> c;

        public TestResourceEstimator(Counter<LL_Result> c) {
            this.c = c;
        }

        @Override
        public void runWith(int strides, long[] result) {
            long testApproxTime = System.nanoTime();
            long testApproxMemory = AllocProfileSupport.getAllocatedBytes();

            // Objects and results are allocated inside the measured interval, so their cost counts
            // toward both result[0] and result[1].
            S1__S1_S1_S1__S2__S2_Test[] ss = new S1__S1_S1_S1__S2__S2_Test[strides];
            LL_Result[] r = new LL_Result[strides];
            for (int i = 0; i < strides; i++) {
                S1__S1_S1_S1__S2__S2_Test s = new S1__S1_S1_S1__S2__S2_Test();
                r[i] = new LL_Result();
                ss[i] = s;
            }

            // Each probe thread sweeps every index by itself, with no WorkerSync and no
            // checkpoints, unlike the workers.
            final LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, r, strides);
            final LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, r, strides);
            final LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, r, strides);
            final LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, r, strides);

            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();

            // Joins run in actor order. If a join is interrupted, that thread's allocation is not
            // added and it is not purged, and the method moves on to the next thread.
            try {
                t_actor1.join();
                // The thread's own allocation figure goes into result[0] on top of the method-wide
                // difference added below.
                result[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t_actor2.join();
                result[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t_actor3.join();
                result[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t_actor4.join();
                result[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbiters run only after the joins, so each result is filled after the probe threads
            // have been waited for.
            for (int i = 0; i < strides; i++) {
                ss[i].arbiter(r[i]);
            }

            // Each object adds one count, so the counter grows by strides on every call.
            for (int i = 0; i < strides; i++) {
                c.record(r[i], 1);
            }

            long testAfterTime = System.nanoTime();
            long testAfterMemory = AllocProfileSupport.getAllocatedBytes();

            // Difference of the getAllocatedBytes readings taken on this thread at the start and
            // end; result[1] gets the System.nanoTime span over the same interval.
            result[0] += (testAfterMemory - testApproxMemory);
            result[1] += (testAfterTime - testApproxTime);
        }
    }

    /**
     * Probe thread for actor1. It runs actor1 on every object in order and returns the change in
     * getAllocatedBytes, read on this thread, across that sweep.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int strides;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int strides) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strides = strides;
        }

        @Override
        public long internalRun() {
            // Read right before the sweep, so thread start-up stays outside the figure.
            long testAfterMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strides);
            return AllocProfileSupport.getAllocatedBytes() - testAfterMemory;
        }

        private void evbelix_check_actor1(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int strides) {
            for (int j = 0; j < strides; j++) {
                ss[j].actor1();
            }
        }

        /**
         * Only the array references are dropped; strides keeps its value.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Probe thread for actor2, following the same pattern as the actor1 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int strides;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int strides) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strides = strides;
        }

        @Override
        public long internalRun() {
            long testAfterMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strides);
            return AllocProfileSupport.getAllocatedBytes() - testAfterMemory;
        }

        private void evbelix_check_actor2(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int strides) {
            for (int j = 0; j < strides; j++) {
                ss[j].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Probe thread for actor3, following the same pattern as the actor1 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int strides;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int strides) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strides = strides;
        }

        @Override
        public long internalRun() {
            long testAfterMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strides);
            return AllocProfileSupport.getAllocatedBytes() - testAfterMemory;
        }

        private void evbelix_check_actor3(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int strides) {
            for (int j = 0; j < strides; j++) {
                ss[j].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Probe thread for actor4, following the same pattern as the actor1 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        LL_Result[] rs;
        int strides;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int strides) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.strides = strides;
        }

        @Override
        public long internalRun() {
            long testAfterMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, strides);
            return AllocProfileSupport.getAllocatedBytes() - testAfterMemory;
        }

        private void evbelix_check_actor4(S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, int strides) {
            for (int j = 0; j < strides; j++) {
                ss[j].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs actor1 once on the single object shared by all four API-check threads;
     * evbelix_sanityCheck_API reads throwable() after the join and rethrows it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1_S1__S2__S2_Test t;
        S1__S1_S1_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, LL_Result r) {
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

    /**
     * API-check thread for actor2, the same as the actor1 one.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1_S1__S2__S2_Test t;
        S1__S1_S1_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, LL_Result r) {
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
     * API-check thread for actor3, the same as the actor1 one.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1_S1__S2__S2_Test t;
        S1__S1_S1_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, LL_Result r) {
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
     * API-check thread for actor4, the same as the actor1 one.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1_S1__S2__S2_Test t;
        S1__S1_S1_S1__S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, LL_Result r) {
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
     * Runs each actor once, concurrently, against one fresh object and one result, then scores
     * that single outcome into result. The threads are joined in actor order and the first one
     * found with a throwable has it rethrown. That skips the arbiter and the record, and it also
     * skips purging the threads not yet joined.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> result) throws Throwable {
        S1__S1_S1_S1__S2__S2_Test s = new S1__S1_S1_S1__S2__S2_Test();
        LL_Result r = new LL_Result();
        // The t argument is null, and each thread calls only methods of s.
        final VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        final VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        final VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        final VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();

        t_actor1.join();
        if (t_actor1.throwable() != null) throw t_actor1.throwable();
        t_actor1.purge();

        t_actor2.join();
        if (t_actor2.throwable() != null) throw t_actor2.throwable();
        t_actor2.purge();

        t_actor3.join();
        if (t_actor3.throwable() != null) throw t_actor3.throwable();
        t_actor3.purge();

        t_actor4.join();
        if (t_actor4.throwable() != null) throw t_actor4.throwable();
        t_actor4.purge();

        // Reached only when no actor threw; it adds exactly one count for the observed result.
        s.arbiter(r);
        result.record(r, 1L);
    }
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> result) throws Throwable {
        // The estimator records every object it runs into result, so the sizing runs add to the
        // same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }
    /**
     * Sets up one run: the arrays and the first WorkerSync must exist before the threads start,
     * because the workers read them straight away. It returns the started threads without joining
     * them; each thread's counter comes from its internalRun once it sees stopping.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        ForkedTestConfig config = this.config;
        // The same count the workers compute as $total, so their quarters cover exactly these
        // arrays.
        int strides = config.strideSize * config.strideCount;
        S1__S1_S1_S1__S2__S2_Test[] ss = new S1__S1_S1_S1__S2__S2_Test[strides];
        LL_Result[] r = new LL_Result[strides];
        for (int j = 0; j < strides; j++) {
            ss[j] = new S1__S1_S1_S1__S2__S2_Test();
            r[j] = new LL_Result();
        }
        // The first WorkerSync is built with stopping false and 4 parties; control.stopping is
        // also cleared, so any WorkerSync a worker builds carries false until the sleep ends.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<CounterThread<LL_Result>>(4);
        // Every worker gets the same arrays and a null t; the index split into quarters happens
        // only in the consumers.
        threads.add(new EvbelixThread_actor1(ss, r, null));
        threads.add(new EvbelixThread_actor2(ss, r, null));
        threads.add(new EvbelixThread_actor3(ss, r, null));
        threads.add(new EvbelixThread_actor4(ss, r, null));
        for (CounterThread<LL_Result> t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers see this flag only through a WorkerSync built after it. So they finish the pass
        // in progress plus at least one full pass under that newer instance before returning their
        // counters.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consumer of the results: this is where we finish counting the results,
     * and making sense of it. There is no need to reset the state.
     * @param c main counters
     * @param ss test instances
     * @param rs results
     * @param t unused test instance
     * @param total size of the ss
     * @param index actor/result index within ss/rs
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> c, S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1_S1__S2__S2_Test t, int total, int index) {
        // Integer split of [0, total) into four adjacent ranges: with total 10 the bounds are 0,
        // 2, 5, 7 and 10, so the quarters hold 2, 3, 2 and 3 objects, and no index is scored twice
        // or skipped.
        int start = index * total / 4;
        int end = (index + 1) * total / 4;

        for (int i = start; i < end; i++) {
            LL_Result r = rs[i];
            // The arbiter fills r from the object's final state; there is no reset because no pass
            // follows.
            ss[i].arbiter(r);
            c.record(r, 1);
        }
    }

    /**
     * Intermediate consumer-reinitializer of the results: instances are reset.
     * @param c main counters
     * @param ss test instances
     * @param rs results
     * @param t unused test instance
     * @param total size of the ss
     * @param index actor/result index within ss/rs
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> c, S1__S1_S1_S1__S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1_S1__S2__S2_Test t, int total, int index) {
        // Same quarter bounds as the final consumer, so each worker touches only its own indices
        // while the others reset theirs.
        int start = index * total / 4;
        int end = (index + 1) * total / 4;

        for (int i = start; i < end; i++) {
            LL_Result r = rs[i];
            S1__S1_S1_S1__S2__S2_Test s = ss[i];
            // The arbiter has to read the object before its fields are cleared below.
            s.arbiter(r);
            // Both reference fields go back to null, so every pass starts the actors from that
            // same state.
            s.x1= null;
            s.x2= null;
            c.record(r, 1);
            // The result slots are cleared only after r has been passed to record, and before the
            // arbiter fills them again in the next pass.
            r.r1= null;
            r.r2= null;
        }
    }

}
