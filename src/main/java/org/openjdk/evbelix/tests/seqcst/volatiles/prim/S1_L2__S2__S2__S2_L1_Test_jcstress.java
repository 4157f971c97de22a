/*
 * Runs a four-actor concurrency test of S1_L2__S2__S2__S2_L1_Test and tallies IIII_Result outcomes
 * in Counter objects. sanityCheck runs each actor once on a single instance. It then hands config
 * a trial runner that is timed and profiled for allocation, so config can size the strides.
 * internalRun allocates strideSize*strideCount test and result objects that all four
 * CounterThreads share; the threads walk the arrays stride by stride and meet at WorkerSync
 * checkpoints. After each full pass every thread arbitrates, records and resets its own quarter of
 * the arrays, and a thread stops once a pass ends on a sync object whose stopping flag is set.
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

// EvbeLix generated test
// -------------------------------------------------------
//
// Test class: org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S2__S2__S2_L1_Test
// Test name: S1_L2__S2__S2__S2_L1_Test
// Actors: 4
//   Actor 1 -> actor1
//   Actor 2 -> actor2
//   Actor 3 -> actor3
//   Actor 4 -> actor4
// Arbiter: arbiter
//
// -------------------------------------------------------

public final class S1_L2__S2__S2__S2_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all four workers and replaced between passes by the worker that wins
     * tryStartUpdate. Each worker reads it once per pass into a local, so a replacement takes
     * effect on that worker's next pass. It is volatile, so the instance one worker writes is seen
     * by the others.
     */
    volatile WorkerSync workerSync;

    /**
     * Runner keeps config; it is read later for stride sizes, run time, affinity and spin style.
     */
    public S1_L2__S2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check. A throwable from the API check propagates
     * before the resource check is reached.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on s with the shared result r. t is never read here and is only cleared by
     * purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S2__S2__S2_L1_Test t;
        S1_L2__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2__S2__S2__S2_L1_Test t, S1_L2__S2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references after the join so the test and result objects are no longer held by
         * this thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result, so r is only held and
     * then cleared.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S2__S2__S2_L1_Test t;
        S1_L2__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2__S2__S2__S2_L1_Test t, S1_L2__S2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * As the actor2 check thread: actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S2__S2__S2_L1_Test t;
        S1_L2__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2__S2__S2__S2_L1_Test t, S1_L2__S2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * As the actor1 check thread: actor4 receives the shared result r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L2__S2__S2__S2_L1_Test t;
        S1_L2__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1_L2__S2__S2__S2_L1_Test t, S1_L2__S2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Runs all four actors concurrently on one fresh instance and one result, then runs arbiter
     * and records that single outcome with count 1. Threads are joined in order 1 to 4. The first
     * thread found with a throwable ends the check and its throwable is rethrown, so the later
     * threads are neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1_L2__S2__S2__S2_L1_Test t = new S1_L2__S2__S2__S2_L1_Test();
        IIII_Result r = new IIII_Result();

        // null for t is enough because these threads only call through s.
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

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
        // arbiter runs after all four joins, and Thread.join makes each actor's writes visible
        // here.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays and returns the allocation
     * delta read around that loop. runWith adds that delta into cpuAndAlloc[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * As the actor1 resource thread, but actor2 takes no result, so rs is only held and cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * As the actor2 resource thread, calling actor3 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * As the actor1 resource thread, calling actor4 with the matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Trial runner handed to config.adjustStrideCount. Each runWith call builds stride fresh
     * instances and runs the four actors over all of them concurrently. It then arbitrates every
     * instance and records each result into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * cpuAndAlloc is added to, not overwritten. Index 0 gains the allocation each actor thread
         * reports plus the allocation measured here from start to end, and index 1 gains the
         * elapsed nanoseconds. With stride 0 the arrays are empty, the threads loop zero times and
         * only the setup cost is added.
         */
        @Override
        public void runWith(int stride, long[] cpuAndAlloc) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // All four threads walk these same arrays from index 0, so within a trial every
            // element is touched by every actor.
            S1_L2__S2__S2__S2_L1_Test[] ss = new S1_L2__S2__S2__S2_L1_Test[stride];
            IIII_Result[] rs = new IIII_Result[stride];

            for (int i = 0; i < stride; i++) {
                S1_L2__S2__S2__S2_L1_Test t = new S1_L2__S2__S2__S2_L1_Test();
                IIII_Result r = new IIII_Result();
                rs[i] = r;
                ss[i] = t;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An InterruptedException while joining skips that actor's allocation share and its
            // purge, and the method goes on to the next actor.
            try {
                actor1.join();
                cpuAndAlloc[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // no op
            }
            try {
                actor2.join();
                cpuAndAlloc[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // no op
            }
            try {
                actor3.join();
                cpuAndAlloc[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // no op
            }
            try {
                actor4.join();
                cpuAndAlloc[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // no op
            }
            // Arbitration comes after the join attempts, so the writes of each joined thread are
            // visible to arbiter.
            for (int i = 0; i < stride; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < stride; i++) {
                counter.record(rs[i], 1);
            }
            // The end readings are taken after recording, so the counter updates count toward the
            // measured time and allocation.
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            cpuAndAlloc[0] += (endAlloc - startAlloc);
            cpuAndAlloc[1] += (endTime - startTime);
        }

    }

    /**
     * config runs the estimator with strides of its own choosing and sets the stride count from
     * the figures it gets back.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 instances, walked as 4 strides of
        // 100 in every pass.
        int totalRes = config.strideSize * config.strideCount;

        S1_L2__S2__S2__S2_L1_Test[] ss = new S1_L2__S2__S2__S2_L1_Test[totalRes];
        IIII_Result[] rs = new IIII_Result[totalRes];
        for (int i = 0; i < totalRes; i++) {
            ss[i] = new S1_L2__S2__S2__S2_L1_Test();
            rs[i] = new IIII_Result();
        }
        // The first argument is false here, while the replacements built by workers pass
        // control.stopping. Workers break on the stopping flag of the sync they used for a pass.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start. Workers read it only when one of them builds a
        // replacement WorkerSync.
        control.stopping = false;

        // A failure to bind is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // t is null for every worker. The consume methods receive null for t as well and never
        // read it.
        S1_L2__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor1 EVBELIX_THREAD_actor1 = new S1_L2__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor1(ss, rs, null);
        S1_L2__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor2 EVBELIX_THREAD_actor2 = new S1_L2__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor2(ss, rs, null);
        S1_L2__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor3 EVBELIX_THREAD_actor3 = new S1_L2__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor3(ss, rs, null);
        S1_L2__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor4 EVBELIX_THREAD_actor4 = new S1_L2__S2__S2__S2_L1_Test_jcstress.EvbelixThread_actor4(ss, rs, null);

        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<CounterThread<IIII_Result>>(4);
        list.add(EVBELIX_THREAD_actor1);
        list.add(EVBELIX_THREAD_actor2);
        list.add(EVBELIX_THREAD_actor3);
        list.add(EVBELIX_THREAD_actor4);

        for (CounterThread<IIII_Result> t : list) { t.start(); }

        // With a time of 0 or less there is no wait, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers see this only through the next WorkerSync a worker installs. Each keeps running
        // passes until one ends on such a sync.
        control.stopping = true;

        return list;
    }

    // Each of the 4 actors consumes its own share [tid*totalRes/4, (tid+1)*totalRes/4) of the results.
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test t, int totalRes, int tid) {
        // For example, with totalRes 10: tid 0 gets [0,2), tid 1 [2,5), tid 2 [5,7) and tid 3
        // [7,10). Each end equals the next start, so the four ranges cover every index exactly
        // once even when totalRes is not a multiple of 4.
        int sstart = tid * totalRes / 4;
        int send = (tid + 1) * totalRes / 4;
        // This is the last pass, so results are arbitrated and recorded but not reset.
        for (int i = sstart; i < send; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between passes this arbitrates and records each result, then sets the test object's x1 and
     * x2 and the result's four fields back to 0 for the next pass. The result fields are cleared
     * only after counter.record has been handed r, so the outcome handed over is the one arbiter
     * produced.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test t, int totalRes, int tid) {
        int sstart = tid * totalRes / 4;
        int send = (tid + 1) * totalRes / 4;
        for (int i = sstart; i < send; i++) {
            IIII_Result r = rs[i];
            S1_L2__S2__S2__S2_L1_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker 0. In each pass it runs actor1 on every element, one stride at a time, and it
     * consumes quarter 0 of the arrays between passes and at the end. As an inner class it reads
     * config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test t;

        public EvbelixThread_actor1(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;      
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalRes = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            // Takes slot 0 of the affinity map, matching this worker's quarter index.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so every stride of this pass waits on the same sync object.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalRes; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint target rises by 4 per stride, the worker count given to
                    // WorkerSync. With 3 strides the targets are 4, 8 and 12.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // Checked only after a full pass, so a stop never leaves a stride half done.
                if (s.stopping) {
                    break;
                }

                // Runs after the pass's last checkpoint and before the update step.
                evbelix_consume_reinit(counter, ss, rs, null, totalRes, 0);
                // Only a worker for which tryStartUpdate returns true installs a replacement. The
                // replacement copies control.stopping as it is at that moment.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            // The results of the final pass are consumed without a reset.
            evbelix_ni_consume_final(counter, ss, rs, null, totalRes, 0);
            return counter;
        }

        /**
         * Runs actor1 on indices from c up to, but not including, stridesEnd. The fields are
         * copied into locals for the loop.
         */
        private void evbelix_stride_actor1(int c, int stridesEnd) {
            S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = c; i < stridesEnd; i++) {
                S1_L2__S2__S2__S2_L1_Test s = ss[i];
                IIII_Result r = rs[i];
                // touch the result object before running the actor
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears this worker's references to the shared arrays.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker 1 works like worker 0, but it calls actor2, which takes no result, and consumes
     * quarter 1 with affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test t;

        public EvbelixThread_actor2(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;      
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalRes = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalRes; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    break;
                }

                // Consumes quarter 1, the indices from totalRes/4 up to, but not including,
                // 2*totalRes/4.
                evbelix_consume_reinit(counter, ss, rs, null, totalRes, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalRes, 1);
            return counter;
        }

        /**
         * Only the test objects are passed, since actor2 takes no result.
         */
        private void evbelix_stride_actor2(int c, int stridesEnd) {
            S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = c; i < stridesEnd; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker 2 works like worker 1, but it calls actor3 and consumes quarter 2 with affinity slot
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test t;

        public EvbelixThread_actor3(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;      
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalRes = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalRes; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalRes, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalRes, 2);
            return counter;
        }

        /**
         * As in worker 1, only the test objects are passed to the actor.
         */
        private void evbelix_stride_actor3(int c, int stridesEnd) {
            S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = c; i < stridesEnd; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker 3 works like worker 0: it calls actor4 with the matching result and consumes quarter
     * 3 with affinity slot 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test t;

        public EvbelixThread_actor4(S1_L2__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;      
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalRes = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalRes; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    break;
                }

                // Quarter 3 ends at 4*totalRes/4, which is totalRes itself, so the last index is
                // always covered.
                evbelix_consume_reinit(counter, ss, rs, null, totalRes, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalRes, 3);
            return counter;
        }

        /**
         * Reads r.evbelix_trap before each actor4 call, as worker 0 does before actor1.
         */
        private void evbelix_stride_actor4(int c, int stridesEnd) {
            S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = c; i < stridesEnd; i++) {
                S1_L2__S2__S2__S2_L1_Test s = ss[i];
                IIII_Result r = rs[i];
                // touch the result object before running the actor
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

}
