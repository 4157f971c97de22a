/*
 * Runs a four-thread stress harness around S1__S1_L1_L2__S2__S2_Test and tallies LLLL_Result
 * outcomes in Counters. sanityCheck first runs each actor once on one shared instance and records
 * one arbitrated result. It then hands an allocation-and-time estimator to the config so the
 * stride count can be adjusted. internalRun fills arrays of strideSize*strideCount instance/result
 * pairs and starts four CounterThreads that each apply one actor across the shared arrays, stride
 * by stride, waiting at WorkerSync checkpoints. After config.time milliseconds it sets
 * control.stopping; each round, every worker arbitrates and records only its own quarter, and one
 * worker may install a fresh WorkerSync carrying the current stop flag.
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

/**
 * The four worker classes are non-static inner classes, so they read config, control and the
 * workerSync field of this runner directly; the API-check and resource-check threads are static
 * and get everything through their constructors.
 */
public final class S1__S1_L1_L2__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    public S1__S1_L1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by any actor ends the sanity check before
     * the resource estimation starts.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared instance during the API check; purge drops all three
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1_L2__S2__S2_Test t;
        S1__S1_L1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(
                S1__S1_L1_L2__S2__S2_Test t,
                S1__S1_L1_L2__S2__S2_Test s,
                LLLL_Result r) {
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
     * The only API-check thread that passes the result object into its actor, since actor2 is the
     * one actor that takes an LLLL_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1_L2__S2__S2_Test t;
        S1__S1_L1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(
                S1__S1_L1_L2__S2__S2_Test t,
                S1__S1_L1_L2__S2__S2_Test s,
                LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor3 once on the shared instance during the API check.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1_L2__S2__S2_Test t;
        S1__S1_L1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(
                S1__S1_L1_L2__S2__S2_Test t,
                S1__S1_L1_L2__S2__S2_Test s,
                LLLL_Result r) {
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
     * Runs actor4 once on the shared instance during the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1_L2__S2__S2_Test t;
        S1__S1_L1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(
                S1__S1_L1_L2__S2__S2_Test t,
                S1__S1_L1_L2__S2__S2_Test s,
                LLLL_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one result, then arbitrates and
     * records a single outcome. Threads are joined in actor order and the first stored throwable
     * is rethrown, so when actor1 fails its error is the one reported, and threads after the
     * failing one are neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> cnt) throws Throwable {
        S1__S1_L1_L2__S2__S2_Test s = new S1__S1_L1_L2__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        // The first constructor argument is null for every thread; the actors only need the
        // instance and the result.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s,  r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s,  r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s,  r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s,  r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joining before reading throwable makes sure the actor has finished and that whatever it
        // stored is visible to this thread.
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
        // arbiter runs only after all four joins, so it sees every actor's writes; the outcome is
        // recorded with a count of 1.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over the first count instances and measures how many bytes the thread allocates
     * while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(
                S1__S1_L1_L2__S2__S2_Test[] ss,
                LLLL_Result[] rs,
                int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // Sampling just before and just after the loop limits the measurement to the actor
            // calls; internalRun returns the byte delta.
            long start = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, count);

            long finish = AllocProfileSupport.getAllocatedBytes();
            return (finish - start);
        }

        /**
         * Only ss is touched; count must not exceed the array length or the loop throws.
         */
        private void evbelix_check_actor1(
                S1__S1_L1_L2__S2__S2_Test[] ss,
                LLLL_Result[] rs,
                int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but for actor2, which also needs the results
     * array.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(
                S1__S1_L1_L2__S2__S2_Test[] ss,
                LLLL_Result[] rs,
                int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, count);

            long finish = AllocProfileSupport.getAllocatedBytes();
            return (finish - start);
        }

        private void evbelix_check_actor2(
                S1__S1_L1_L2__S2__S2_Test[] ss,
                LLLL_Result[] rs,
                int count) {
            for (int i = 0; i < count; i++) {
                // actor2 writes into the result at the same index as its instance.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, applied to actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(
                S1__S1_L1_L2__S2__S2_Test[] ss,
                LLLL_Result[] rs,
                int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, count);

            long finish = AllocProfileSupport.getAllocatedBytes();
            return (finish - start);
        }

        private void evbelix_check_actor3(
                S1__S1_L1_L2__S2__S2_Test[] ss,
                LLLL_Result[] rs,
                int count) {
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
     * Same measurement as the actor1 resource thread, applied to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(
                S1__S1_L1_L2__S2__S2_Test[] ss,
                LLLL_Result[] rs,
                int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, count);

            long finish = AllocProfileSupport.getAllocatedBytes();
            return (finish - start);
        }

        private void evbelix_check_actor4(
                S1__S1_L1_L2__S2__S2_Test[] ss,
                LLLL_Result[] rs,
                int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimates the cost of one run over count pairs: v[0] accumulates allocated bytes and v[1]
     * elapsed nanoseconds. The caller owns v, which must hold at least two elements, and repeated
     * calls keep adding to it.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> cnt;

        public TestResourceEstimator(Counter<LLLL_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int count, long[] v) {
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            // Fresh instances and results are built on every call, so each estimate starts from
            // untouched state; this setup falls inside the outer a1..a2 and t1..t2 windows.
            S1__S1_L1_L2__S2__S2_Test s[] = new S1__S1_L1_L2__S2__S2_Test[count];
            LLLL_Result r[] =  new LLLL_Result[count];

            for (int i = 0; i < count; i++) {
                S1__S1_L1_L2__S2__S2_Test test = new S1__S1_L1_L2__S2__S2_Test();
                r[i] = new LLLL_Result();
                s[i] = test;
            }
            LongThread t1_g =  new EvbelixThread_ResourceCheck_actor1(s, r, count);
            LongThread t2_g =  new EvbelixThread_ResourceCheck_actor2(s, r, count);
            LongThread t3_g =  new EvbelixThread_ResourceCheck_actor3(s, r, count);
            LongThread t4_g =  new EvbelixThread_ResourceCheck_actor4(s, r, count);

            t1_g.start();
            t2_g.start();
            t3_g.start();
            t4_g.start();

            // Each join has its own try block, so an interrupt while waiting for one thread still
            // lets the later threads be joined and counted; an interrupted join adds nothing to
            // v[0] and skips that thread's purge.
            try {
                t1_g.join();
                v[0] += t1_g.result();
                t1_g.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2_g.join();
                v[0] += t2_g.result();
                t2_g.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3_g.join();
                v[0] += t3_g.result();
                t3_g.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4_g.join();
                v[0] += t4_g.result();
                t4_g.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration and recording start only after all joins, so each result reflects all
            // four actors; with count 0 nothing is recorded.
            for (int i = 0; i < count; i++) {
                s[i].arbiter(r[i]);
            }
            for (int i = 0; i < count; i++) {
                cnt.record(r[i], 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // v[0] receives both the per-thread deltas added above and this whole-call delta,
            // which also covers array setup, arbitration and recording.
            v[0] += (a2 - a1);
            v[1] += (t2 - t1);
        }
    }

    /**
     * The config drives the estimator; every runWith call records its results into cnt, the same
     * counter the API check wrote to.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Each worker computes the same product from config, so the arrays sized here match every
        // worker's loops; for example strideSize 2 and strideCount 3 give 6 pairs.
        int count = config.strideSize * config.strideCount;

        S1__S1_L1_L2__S2__S2_Test[] ss = new S1__S1_L1_L2__S2__S2_Test[count];
        LLLL_Result[] rs = new LLLL_Result[count];

        for (int i = 0; i < count; i++) {
            ss[i] = new S1__S1_L1_L2__S2__S2_Test();
            rs[i] = new LLLL_Result();
        }

        // Four parties, stopping false; the sync is published before any worker starts, so each
        // worker's first read of workerSync sees it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start because every replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;

        // A failure to bind the launching thread is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<LLLL_Result>> l = new ArrayList<>(4);

        // The third argument is null for every worker; it is only forwarded to the consume
        // helpers.
        l.add(new EvbelixThread_actor1(ss, rs, null));
        l.add(new EvbelixThread_actor2(ss, rs, null));
        l.add(new EvbelixThread_actor3(ss, rs, null));
        l.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t : l) {
            t.start();
        }

        // With time 0 or less the flag is set at once; workers only see it through the next
        // WorkerSync a worker builds, so they run at least one more full round after it is set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing, we are going to stop anyhow
            }
        }

        control.stopping = true;

        // The threads may still be running when this method returns.
        return l;
    }

    /**
     * Arbitrates and records this actor's quarter of the arrays without resetting anything;
     * workers call it on the round whose sync says stopping. The slice is actor*count/4 up to
     * (actor+1)*count/4: with count 10, actors 0 to 3 get indices 0-1, 2-4, 5-6 and 7-9, so the
     * four slices cover every index exactly once even when count is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> cnt,
                                   S1__S1_L1_L2__S2__S2_Test[] ss,
                                   LLLL_Result[] rs,
                                   S1__S1_L1_L2__S2__S2_Test e,
                                   int count,
                                   int actor) {
        int start = actor * count / 4;
        int stop  = (actor + 1) * count / 4;
        for (int c = start; c < stop; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same slice as evbelix_ni_consume_final, but after recording it resets each
     * instance's x1 and x2 and each result's r1 to r4 to null, so the next round starts every pair
     * from that state.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> cnt,
                                   S1__S1_L1_L2__S2__S2_Test[] ss,
                                   LLLL_Result[] rs,
                                   S1__S1_L1_L2__S2__S2_Test e,
                                   int count, int actor) {
        int start = actor * count / 4;
        int stop  = (actor + 1) * count / 4;
        for (int c = start; c < stop; c++) {
            LLLL_Result r = rs[c];
            S1__S1_L1_L2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            
            // Instance fields are cleared only after arbiter has read them.
            s.x1 = null;
            s.x2 = null;

            // Result fields are cleared only after the result has been recorded.
            cnt.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * volatile so a replacement installed by one worker is visible to the others; each worker
     * reads it once per round into a local.
     */
    volatile WorkerSync workerSync;

    /**
     * Worker for actor1: it runs actor1 over every pair, not just its quarter, but consumes only
     * quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1_L2__S2__S2_Test e;

        public EvbelixThread_actor1(S1__S1_L1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1_L2__S2__S2_Test e) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round over all count pairs in strides; outcomes accumulate in a
         * Counter private to this thread, which is returned when a round ends under a stopping
         * WorkerSync.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            final int count = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<>();
            // Slot 0 of localAffinityMap belongs to this worker; the other workers use 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reading the field once keeps this whole round on one WorkerSync even if the
                // field is replaced meanwhile.
                WorkerSync poll = workerSync;

                int n = 0;
                // the synchronization parts
                for (int i = 0; i < count; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // n grows by 4, the worker count, per stride, so all four workers pass the
                    // same checkpoint values: with count 6 and stride 2 they wait at 4, 8 and 12.
                    n += 4;

                    poll.awaitCheckpoint(n);

                }

                // stopping is fixed when a WorkerSync is built from control.stopping, so the run
                // ends on the first round that uses a sync built after the flag was set.
                if (poll.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, e, count, 0);
                    return cnt;
                }

                // Each worker consumes a disjoint quarter, so results are recorded and reset once
                // per round.
                evbelix_consume_reinit(cnt, ss, rs, e, count, 0);

                // Only the worker for which tryStartUpdate returns true builds the next sync,
                // copying the current control.stopping into it.
                if (poll.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it built the
                // replacement.
                poll.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int stop) {
            final S1__S1_L1_L2__S2__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                S1__S1_L1_L2__S2__S2_Test s = ss[c];

                s.actor1();

            }
        }

        /**
         * Drops the array references so the finished thread object no longer keeps the instances
         * and results reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.e = null;
        }
    }
    /**
     * Worker for actor2, the only worker whose stride loop also indexes the results array; it
     * consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1_L2__S2__S2_Test e;

        public EvbelixThread_actor2(S1__S1_L1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1_L2__S2__S2_Test e) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int count = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Slot 1 of localAffinityMap belongs to this worker.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync poll = workerSync;

                int n = 0;
                // the synchronization parts
                for (int i = 0; i < count; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    n += 4;

                    poll.awaitCheckpoint(n);

                }

                if (poll.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, e, count, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, e, count, 1);

                if (poll.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                poll.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int stop) {
            final S1__S1_L1_L2__S2__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                S1__S1_L1_L2__S2__S2_Test s = ss[c];
                // Dereferencing r here throws before actor2 runs if the result slot is null.
                LLLL_Result r = rs[c];
                // read the result object before the actor call
                int trap = r.evbelix_trap;

                s.actor2(r);

            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.e = null;
        }
    }
    /**
     * Worker for actor3; it runs actor3 over every pair and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1_L2__S2__S2_Test e;

        public EvbelixThread_actor3(S1__S1_L1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1_L2__S2__S2_Test e) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int count = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Slot 2 of localAffinityMap belongs to this worker.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync poll = workerSync;

                int n = 0;
                // the synchronization parts
                for (int i = 0; i < count; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    n += 4;

                    poll.awaitCheckpoint(n);

                }

                if (poll.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, e, count, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, e, count, 2);

                if (poll.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                poll.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int stop) {
            final S1__S1_L1_L2__S2__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                S1__S1_L1_L2__S2__S2_Test s = ss[c];

                s.actor3();

            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.e = null;
        }
    }
    /**
     * Worker for actor4; it runs actor4 over every pair and consumes quarter 3, the slice that
     * ends at count.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1_L2__S2__S2_Test e;

        public EvbelixThread_actor4(S1__S1_L1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1_L2__S2__S2_Test e) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int count = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Slot 3 of localAffinityMap belongs to this worker.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync poll = workerSync;

                int n = 0;
                // the synchronization parts
                for (int i = 0; i < count; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    n += 4;

                    poll.awaitCheckpoint(n);

                }

                if (poll.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, e, count, 3);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, e, count, 3);

                if (poll.tryStartUpdate()) {
                    // The replacement built here carries control.stopping as it is now, and that
                    // value decides whether the next round is the last.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                poll.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int stop) {
            final S1__S1_L1_L2__S2__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                S1__S1_L1_L2__S2__S2_Test s = ss[c];

                s.actor4();

            }
        }

        @Override
        public void purge() {
            // Drops the array references once the worker's counter has been produced.
            this.ss = null;
            this.rs = null;
            this.e = null;
        }
    }

}
