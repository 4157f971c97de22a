/*
 * Runs a four-actor concurrency test on the class L1_S2_S1__S1__S1__S2_Test and counts how often
 * each III_Result outcome appears. Two sanity checks come first: one runs each actor once on a
 * single instance, and one times a trial run to size the work. The forked run then shares two
 * arrays of test instances and result objects among four CounterThreads. Each thread applies its
 * actor to every element, stride by stride, meeting the others through the shared volatile
 * workerSync. After each full round, each thread checks, records and resets only its own quarter
 * of the arrays, and it returns its own Counter when it stops.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/**
 * Holds the shared workerSync that the four worker threads read once per round and replace between
 * rounds.
 */
public final class L1_S2_S1__S1__S1__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Sync across the four threads phases
     */
    volatile WorkerSync workerSync;

    public L1_S2_S1__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counters) throws Throwable {
        // The single-instance API check runs before the resource check, so a failure thrown by an
        // actor is raised before any timed trial starts.
        evbelix_sanityCheck_API(counters);
        evbelix_sanityCheck_Resource(counters);
    }

    /*
     * =========================== API SANITY ===========================
     */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S1__S1__S1__S2_Test t;
        L1_S2_S1__S1__S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S1__S1__S1__S2_Test t, L1_S2_S1__S1__S1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Only actor1 is given the result object; the other three actors are called with no
            // arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S1__S1__S1__S2_Test t;
        L1_S2_S1__S1__S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S1__S1__S1__S2_Test t, L1_S2_S1__S1__S1__S2_Test s, III_Result r) {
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
            s = null;
            t = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S1__S1__S1__S2_Test t;
        L1_S2_S1__S1__S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S1__S1__S1__S2_Test t, L1_S2_S1__S1__S1__S2_Test s, III_Result r) {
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
            s = null;
            t = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_S1__S1__S1__S2_Test t;
        L1_S2_S1__S1__S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_S1__S1__S1__S2_Test t, L1_S2_S1__S1__S1__S2_Test s, III_Result r) {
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
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * Runs each actor exactly once, on one shared test instance and one result object, with each
     * actor on its own thread. The t argument is passed as null and is never read by these thread
     * classes.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counters) throws Throwable {
        L1_S2_S1__S1__S1__S2_Test test = new L1_S2_S1__S1__S1__S2_Test();
        III_Result r = new III_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, test, r);
        // All four threads are started before any join, so the actors can run concurrently on the
        // same instance.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        // Each thread is joined in turn, and the first stored throwable is rethrown from here,
        // which ends the check before the later threads are purged.
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();
        // The arbiter runs only after all four joins, so it sees every actor's writes, and the
        // outcome is recorded once.
        test.arbiter(r);
        counters.record(r, 1L);

    }

    /*
     * =========================== RESOURCE SANITY ===========================
     */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The value returned is the difference in allocated bytes read just before and just
            // after the loop over all size elements.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int length) {
            // length is the trial size from runWith, which equals the length of both arrays, so
            // every index is in range.
            for (int i = 0; i < length; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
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
        L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counters;

        public TestResourceEstimator(Counter<III_Result> counters) {
            this.counters = counters;
        }

        /**
         * Builds size fresh test and result pairs and runs the four actors over all of them on
         * separate threads. It then judges and records every outcome. results[0] grows by each
         * thread's allocation delta plus the whole call's delta, and results[1] grows by the
         * elapsed nanoseconds. Both slots are added to rather than overwritten, so the caller can
         * sum several calls.
         */
        @Override
        public void runWith(final int size, long[] results) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // The arrays are built inside the timed and measured span, so their cost counts toward
            // both results slots.
            L1_S2_S1__S1__S1__S2_Test[] ss = new L1_S2_S1__S1__S1__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int j = 0; j < size; j++) {
                L1_S2_S1__S1__S1__S2_Test s = new L1_S2_S1__S1__S1__S2_Test();
                III_Result r = new III_Result();
                ss[j] = s;
                rs[j] = r;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // Every thread walks the full arrays, so all four actors touch each element.
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // but the remaining joins still run.
            try {
                actor1.join();
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                /* swallow */
            }
            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                /* swallow */
            }
            try {
                actor3.join();
                results[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                /* swallow */
            }
            try {
                actor4.join();
                results[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                /* swallow */
            }
            // Arbiters run only after all joins, and recording follows in a separate pass, so no
            // result is recorded before every element has been judged.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counters.record(rs[i], 1);
            }
            long stopTime = System.nanoTime();
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            // stopBytes and stopTime are read after recording, so the counter updates are included
            // in both measures.
            results[0] += stopBytes - startBytes;
            results[1] += stopTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counters) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counters);
        // runWith fills results[0] with bytes and results[1] with nanoseconds for a given trial
        // size.
        config.adjustStrideCount(estimator);
    }

    /*
     * =========================== FORKED RUNNER ===========================
     */

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Every element of the arrays is allocated up front, and the same objects are reused for
        // every round; between rounds they are reset by evbelix_consume_reinit. For example,
        // strideSize 100 and strideCount 5 give 500 pairs.
        int totalLen = config.strideSize * config.strideCount;
        L1_S2_S1__S1__S1__S2_Test[] ss = new L1_S2_S1__S1__S1__S2_Test[totalLen];
        III_Result[] rs = new III_Result[totalLen];
        for (int i = 0; i < totalLen; i++) {
            ss[i] = new L1_S2_S1__S1__S1__S2_Test();
            rs[i] = new III_Result();
        }
        // A fresh WorkerSync for four parties is built with false, so the first round starts with
        // sync.stopping unset.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binding this thread is best effort; a failure is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // if thread cannot to be bind then keep running
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
        // The test argument is null for every worker; the threads only use the shared ss and rs
        // arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // With time at zero or below, there is no sleep, and stopping is requested right away.
        if(config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Worker threads do not read this flag directly. It is passed into each WorkerSync built
        // between rounds, and the threads test sync.stopping.
        control.stopping = true;

        // The threads are returned without a join, so they may still be running at this point.
        return threads;
    }

    /**
     * Checks and records this thread's share of the results
     */
    public static void evbelix_ni_consume_final(
            final Counter<III_Result> counters,
            final L1_S2_S1__S1__S1__S2_Test[] ss, final III_Result[] rs, final L1_S2_S1__S1__S1__S2_Test test,
            final int totalLen, final int hash) {
        // Splits [0, totalLen) into four slices by integer division. For totalLen 10 the slices
        // are 0..2, 2..5, 5..7 and 7..10. Hash 3 always ends at totalLen, and each end equals the
        // next start, so every index is covered exactly once.
        int s = hash * totalLen / 4;
        int e = (hash + 1) * totalLen / 4;
        for (int i = s; i < e; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counters.record(r, 1);
        }
    }

    /**
     * Checks and records this thread's share of the results, then resets the state
     */
    public static void evbelix_consume_reinit(
            final Counter<III_Result> counters,
            final L1_S2_S1__S1__S1__S2_Test[] ss, final III_Result[] rs, final L1_S2_S1__S1__S1__S2_Test test,
            final int totalLen, final int hash) {
        // Each thread checks and resets only its own quarter, so the four threads never touch the
        // same element here. The slicing matches evbelix_ni_consume_final.
        int s = hash * totalLen / 4;
        int e = (hash + 1) * totalLen / 4;
        for (int i = s; i < e; i++) {
            III_Result r = rs[i];
            L1_S2_S1__S1__S1__S2_Test t = ss[i];
            t.arbiter(r);
            // The instance fields are cleared after the arbiter has read them, so the next round
            // starts from zero values.
            t.x1 = 0;
            t.x2 = 0;
            counters.record(r, 1);
            // The result fields are cleared only after record has been called with r, so the
            // record call receives this round's values.
            r.r1 = r.r2 = r.r3 = 0;
        }
    }

    /**
     * A worker that runs actor1 over every element each round and handles quarter 0 of the arrays.
     * It builds a private Counter, so the threads never share a counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // totalLen is recomputed from config, so it matches the array length built in
            // internalRun only if strideSize and strideCount are unchanged since then.
            int totalLen = config.strideSize * config.strideCount;
            int strideLen = config.strideSize;
            Counter<III_Result> counters = new Counter<>();

            // Each worker binds to its own slot of localAffinityMap, with index 0 for actor1
            // through index 3 for actor4.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            STRIDE_LOOP:
            while (true) {
                // The volatile field is read once per round into a local. Every call in this round
                // then goes to the same object, even if another thread replaces workerSync during
                // the round.
                final WorkerSync sync = workerSync;
                int checks = 0;
                // checks grows by 4 for each stride, once per thread, so it reaches 4 *
                // strideCount at the end of a round. For example, with strideCount 5 the values
                // passed are 4, 8, 12, 16 and 20.
                for (int v = 0; v < totalLen; v += strideLen) {
                    evbelix_stride_actor1(v, v + strideLen);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                // Stopping is checked only after a full round. The results of that last round are
                // left unchecked here and are recorded by evbelix_ni_consume_final after the
                // loop.
                if (sync.stopping) break STRIDE_LOOP;
                // Hash 0 selects the first quarter; the four workers use hashes 0 to 3 and
                // together cover the whole arrays.
                evbelix_consume_reinit(counters, ss, rs, null, totalLen, 0);
                // Only when tryStartUpdate returns true does this thread build the next
                // WorkerSync. control.stopping is read at that moment, so a stop request takes
                // effect through the sync used by the following round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate is called on the old sync held in the local, not on the replacement,
                // and the next loop pass rereads workerSync.
                sync.postUpdate();
            }

            // This records quarter 0 of the round that ended with sync.stopping set, and leaves
            // its state unreset.
            evbelix_ni_consume_final(counters, ss, rs, null, totalLen, 0);
            return counters;
        }

        /**
         * Covers the half-open range [s, e), one stride, calling actor1 with the result object at
         * the same index.
         */
        private void evbelix_stride_actor1(int s, int e) {
            final L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            for (int i = s; i < e; i++) {
                L1_S2_S1__S1__S1__S2_Test s0 = ss[i];
                III_Result r0 = rs[i];
                // touch the result object before the actor writes to it
                int trap0 = r0.evbelix_trap;
                s0.actor1(r0);
            }
        }

        @Override
        public void purge() {
            // Clearing the array references drops this thread's hold on the shared arrays once its
            // results have been collected.
            ss = null;
            rs = null;
            test = null;
        }

    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The round and stop logic matches actor1, but this worker calls actor2 and handles
         * quarter 1.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalLen = config.strideSize * config.strideCount;
            int strideLen = config.strideSize;
            Counter<III_Result> counters = new Counter<>();

            // Slot 1 of localAffinityMap belongs to actor2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            STRIDE_LOOP:
            while (true) {
                final WorkerSync sync = workerSync;
                int checks = 0;
                for (int v = 0; v < totalLen; v += strideLen) {
                    evbelix_stride_actor2(v, v + strideLen);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                if (sync.stopping) break STRIDE_LOOP;
                // Hash 1 selects the second quarter, for example indices 2..5 when totalLen is 10.
                evbelix_consume_reinit(counters, ss, rs, null, totalLen, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Records quarter 1 of the last round without resetting it.
            evbelix_ni_consume_final(counters, ss, rs, null, totalLen, 1);
            return counters;
        }

        private void evbelix_stride_actor2(int s, int e) {
            final L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            // actor2 takes no result object, so only the test instances are read in this loop.
            for (int i = s; i < e; i++) {
                L1_S2_S1__S1__S1__S2_Test s0 = ss[i];
                s0.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * The round and stop logic matches actor1, but this worker calls actor3 and handles
         * quarter 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalLen = config.strideSize * config.strideCount;
            int strideLen = config.strideSize;
            Counter<III_Result> counters = new Counter<>();

            // Slot 2 of localAffinityMap belongs to actor3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            STRIDE_LOOP:
            while (true) {
                final WorkerSync sync = workerSync;
                int checks = 0;
                for (int v = 0; v < totalLen; v += strideLen) {
                    evbelix_stride_actor3(v, v + strideLen);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                if (sync.stopping) break STRIDE_LOOP;
                // Hash 2 selects the third quarter, for example indices 5..7 when totalLen is 10.
                evbelix_consume_reinit(counters, ss, rs, null, totalLen, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Records quarter 2 of the last round without resetting it.
            evbelix_ni_consume_final(counters, ss, rs, null, totalLen, 2);
            return counters;
        }

        private void evbelix_stride_actor3(int s, int e) {
            final L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            // actor3 is called with no arguments on each instance in [s, e).
            for (int i = s; i < e; i++) {
                L1_S2_S1__S1__S1__S2_Test s0 = ss[i];
                s0.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * The round and stop logic matches actor1, but this worker calls actor4 and handles the
         * last quarter.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalLen = config.strideSize * config.strideCount;
            int strideLen = config.strideSize;
            Counter<III_Result> counters = new Counter<>();

            // Slot 3 of localAffinityMap belongs to actor4.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            STRIDE_LOOP:
            while (true) {
                final WorkerSync sync = workerSync;
                int checks = 0;
                for (int v = 0; v < totalLen; v += strideLen) {
                    evbelix_stride_actor4(v, v + strideLen);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }
                if (sync.stopping) break STRIDE_LOOP;
                // Hash 3 ends exactly at totalLen, so this quarter takes any remainder left by the
                // integer division, for example indices 7..10 when totalLen is 10.
                evbelix_consume_reinit(counters, ss, rs, null, totalLen, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Records the last quarter of the final round without resetting it.
            evbelix_ni_consume_final(counters, ss, rs, null, totalLen, 3);
            return counters;
        }

        private void evbelix_stride_actor4(int s, int e) {
            final L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

            // actor4 is called with no arguments on each instance in [s, e).
            for (int i = s; i < e; i++) {
                L1_S2_S1__S1__S1__S2_Test s0 = ss[i];
                s0.actor4();
            }
        }

        @Override
        public void purge() {
            // Once the references are cleared, this thread can no longer reach the shared arrays
            // or the test field.
            ss = null;
            rs = null;
            test = null;
        }

    }

}
