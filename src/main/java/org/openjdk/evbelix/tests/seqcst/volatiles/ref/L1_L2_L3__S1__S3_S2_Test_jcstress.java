/*
 * Drives a three-actor concurrency test over L1_L2_L3__S1__S3_S2_Test instances and tallies the
 * outcomes left in LLLLLL_Result objects. sanityCheck first runs one instance through all three
 * actors and the arbiter, then has the config size strides with TestResourceEstimator. internalRun
 * builds stride = strideSize * strideCount instances and result slots shared by three worker
 * threads. Each worker runs its actor over all of them stride by stride and waits at WorkerSync
 * checkpoints. Between rounds each worker arbitrates, records and resets its own third of the
 * slots, and control.stopping, copied into the next WorkerSync, ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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

public final class L1_L2_L3__S1__S3_S2_Test_jcstress extends Runner<LLLLLL_Result> {
    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a round. It is volatile so
     * the other workers read the new instance when they start their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L3__S1__S3_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a throwing actor or arbiter aborts before the resource
     * estimator sizes strides.
     */
    @Override
    public void sanityCheck(Counter<LLLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single instance of the API check. evbelix_sanityCheck_API always
     * passes null for t, so only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L3__S1__S3_S2_Test t;
        L1_L2_L3__S1__S3_S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_L3__S1__S3_S2_Test t, L1_L2_L3__S1__S3_S2_Test s, LLLLLL_Result r) {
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
         * Drops the references after join so the finished thread object no longer keeps the test
         * state reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but actor2 takes no result, so r is held without being
     * used.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L3__S1__S3_S2_Test t;
        L1_L2_L3__S1__S3_S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_L3__S1__S3_S2_Test t, L1_L2_L3__S1__S3_S2_Test s, LLLLLL_Result r) {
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
     * Runs actor3 once; like actor2 it takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_L3__S1__S3_S2_Test t;
        L1_L2_L3__S1__S3_S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_L3__S1__S3_S2_Test t, L1_L2_L3__S1__S3_S2_Test s, LLLLLL_Result r) {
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
     * Runs one fresh instance through all three actors concurrently, then the arbiter, and records
     * that single outcome. Threads are joined in order and each throwable is rethrown, so an
     * actor1 failure is reported before any from actor2 or actor3. The arbiter runs only after all
     * three joins, so it sees every actor's writes.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> counter) throws Throwable {
        L1_L2_L3__S1__S3_S2_Test s = new L1_L2_L3__S1__S3_S2_Test();
        LLLLLL_Result r = new LLLLLL_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        a1.start();
        a2.start();
        a3.start();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first count instances and returns the difference between two
     * AllocProfileSupport.getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_L3__S1__S3_S2_Test[] ss;
        LLLLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long adopted = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - adopted;
        }

        private void evbelix_check_actor1(L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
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
     * Same as the actor1 resource thread, but it calls actor2 and ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L3__S1__S3_S2_Test[] ss;
        LLLLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long adopted = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - adopted;
        }

        private void evbelix_check_actor2(L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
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
     * Same as the actor1 resource thread, but it calls actor3 and ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L3__S1__S3_S2_Test[] ss;
        LLLLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long adopted = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - adopted;
        }

        private void evbelix_check_actor3(L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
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
     * Handed to config.adjustStrideCount. runWith builds count fresh instances, runs the three
     * actors over them in parallel, arbitrates and records every result, then reports the cost
     * through result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * result[0] grows by each thread's allocation delta plus the delta measured on this thread
         * around the whole run, and result[1] grows by the elapsed nanoseconds. Both are added to,
         * not overwritten, so totals accumulate over repeated calls with the same array.
         */
        @Override
        public void runWith(int count, long[] result) {
            long start = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();
            L1_L2_L3__S1__S3_S2_Test[] ss = new L1_L2_L3__S1__S3_S2_Test[count];
            LLLLLL_Result[] rs = new LLLLLL_Result[count];
            for (int i = 0; i < count; i++) {
                L1_L2_L3__S1__S3_S2_Test s = new L1_L2_L3__S1__S3_S2_Test();
                LLLLLL_Result r = new LLLLLL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            a1.start();
            a2.start();
            a3.start();
            // An interrupted join is ignored: that thread's bytes are not added and it is not
            // purged, but arbitration below still runs.
            try {
                a1.join();
                result[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ex) {
                // do not care
            }
            try {
                a2.join();
                result[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ex) {
                // do not care
            }
            try {
                a3.join();
                result[0] += a3.result();
                a3.purge();
            } catch (InterruptedException ex) {
                // do not care
            }
            // Arbitration waits for all joins so every actor has finished on each instance;
            // recording is a separate pass after all arbiters.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < count; i++) {
                counter.record(rs[i], 1);
            }
            long stop = System.nanoTime();
            long fini = AllocProfileSupport.getAllocatedBytes();
            result[0] += fini - alloc;
            result[1] += stop - start;
        }
    }

    /**
     * The estimator records real outcomes into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the shared arrays, starts three workers, lets them run for config.time milliseconds,
     * then raises control.stopping and returns the list while the workers may still be running.
     * For example, strideSize 100 and strideCount 5 give 500 instances and 500 result slots, and
     * every worker runs its actor on all 500.
     */
    @Override
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        int stride = config.strideSize * config.strideCount;
        L1_L2_L3__S1__S3_S2_Test[] ss = new L1_L2_L3__S1__S3_S2_Test[stride];
        LLLLLL_Result[] rs = new LLLLLL_Result[stride];
        for (int i = 0; i < stride; i++) {
            ss[i] = new L1_L2_L3__S1__S3_S2_Test();
            rs[i] = new LLLLLL_Result();
        }
        // The first sync is created not stopping; the 3 matches the three workers added below.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind on this thread is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // no bind
            }
        }
        ArrayList<CounterThread<LLLLLL_Result>> list = new ArrayList<>(3);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<LLLLLL_Result> thread : list) thread.start();
        // With time 0 or less there is no wait; the workers still stop only once a WorkerSync
        // created after stopping is raised carries the flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException iex) {
            }
        }
        control.stopping = true;
        return list;
    }

    /**
     * Final pass after the loop: arbitrates and records slots from offset*stride/3 up to
     * (offset+1)*stride/3 without resetting them. With stride 10, offsets 0, 1 and 2 cover 0..2,
     * 3..5 and 6..9, so the three workers cover every slot exactly once even when stride is not a
     * multiple of 3. The s argument is overwritten before use.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> counter, L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, L1_L2_L3__S1__S3_S2_Test s, int stride, int offset) {
        int bound = (offset + 1) * stride / 3;
        for (int c = offset * stride / 3; c < bound; c++) {
            LLLLLL_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Splits slots the same way as evbelix_ni_consume_final. After arbiter and record it nulls the
     * instance's x1 to x3 and the result's r1 to r6, so the next round starts from the same null
     * fields as a freshly built object.
     */
    public static void evbelix_consume_reinit(Counter<LLLLLL_Result> counter, L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, L1_L2_L3__S1__S3_S2_Test s, int stride, int offset) {
        int bound = (offset + 1) * stride / 3;
        for (int c = offset * stride / 3; c < bound; c++) {
            LLLLLL_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            // purge oop references to avoid pinning the garbage
            s.x1 = null;
            s.x2 = null;
            s.x3 = null;
            counter.record(r, 1L);
            // set all reference fields to null to avoid keeping garbage.

r.r1 = null;
r.r2 = null;
r.r3 = null;
r.r4 = null;
r.r5 = null;
r.r6 = null;
        }
    }

    /**
     * Non-static, so it reads the runner's config, control and workerSync fields. It runs actor1
     * and owns the first third of the arbitration work.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
        L1_L2_L3__S1__S3_S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2_L3__S1__S3_S2_Test s;

        public EvbelixThread_actor1(L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, L1_L2_L3__S1__S3_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs in rounds: actor1 goes over every stride with a checkpoint after each, then the
         * worker either stops or arbitrates and resets its third before the next round. With
         * strideCount 4 the checkpoint values are 3, 6, 9 and 12.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so the checkpoints, the stopping test and the update all use
                // the same sync even if another worker replaces workerSync in the meantime.
                WorkerSync sync = workerSync;
                int count = 0;

                for (int check = 0; check < stride; check += strideSize) {
                    evbelix_stride_actor1(check, check + strideSize);
                    count += 3;
                    sync.awaitCheckpoint(count);
                }
                // Stopping is tested only after this worker has run every stride of the round.
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, stride, 0);

                // Only the worker whose tryStartUpdate returns true installs the next sync. It
                // copies control.stopping, which is how the flag raised by internalRun reaches the
                // workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Reached only after a stopping round, whose results were not consumed in the loop;
            // they are recorded here without reset.
            evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
            return counter;
        }

        /**
         * Reads `evbelix_trap` before each actor call.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2_L3__S1__S3_S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2_L3__S1__S3_S2_Test s = ss[i];
                LLLLLL_Result r = rs[i];
                final int t = r.evbelix_trap;
                s.actor1(r);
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
     * Runs actor2, which takes no result, over every slot and arbitrates the middle third of the
     * slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
        L1_L2_L3__S1__S3_S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2_L3__S1__S3_S2_Test s;

        public EvbelixThread_actor2(L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, L1_L2_L3__S1__S3_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1's loop, with affinity entry 1 and consume offset 1.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int count = 0;

                for (int check = 0; check < stride; check += strideSize) {
                    evbelix_stride_actor2(check, check + strideSize);
                    count += 3;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, stride, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
            return counter;
        }

        /**
         * Walks slots from to to; rs is read into a local but actor2 never uses it.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2_L3__S1__S3_S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2_L3__S1__S3_S2_Test s = ss[i];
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
     * Runs actor3 over every slot and arbitrates the last third, which also takes any remainder
     * when stride is not a multiple of 3.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
        L1_L2_L3__S1__S3_S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2_L3__S1__S3_S2_Test s;

        public EvbelixThread_actor3(L1_L2_L3__S1__S3_S2_Test[] ss, LLLLLL_Result[] rs, L1_L2_L3__S1__S3_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1's loop, with affinity entry 2 and consume offset 2.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int count = 0;

                for (int check = 0; check < stride; check += strideSize) {
                    evbelix_stride_actor3(check, check + strideSize);
                    count += 3;
                    sync.awaitCheckpoint(count);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, stride, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2_L3__S1__S3_S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2_L3__S1__S3_S2_Test s = ss[i];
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
}
