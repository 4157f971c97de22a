/*
 * Runs a four-actor concurrency test on S1__S1__S1_S2_L1__S2_Test objects and counts the
 * III_Result outcomes that arbiter produces. sanityCheck first runs every actor once on fresh
 * threads so exceptions surface, then gives a TestResourceEstimator to the config to size strides
 * from measured time and allocation. internalRun fills shared arrays of test objects and results
 * and starts four CounterThreads, each sweeping the whole array with its own actor; it stops them
 * after config.time milliseconds through control.stopping. The workers meet at WorkerSync
 * checkpoints after each stride. Between rounds each worker arbitrates, records and resets only
 * its own quarter of the slots, and one of them installs a fresh WorkerSync for the next round.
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
 * Actor numbering is fixed throughout: actor1 to actor4 map to affinity slots 0 to 3 and to
 * consume stages 0 to 3, and only actor3 writes into a result.
 */
public final class S1__S1__S1_S2_L1__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Written by the runner thread and replaced between rounds by whichever worker wins
     * tryStartUpdate; volatile so the four workers see each replacement when they re-read it at
     * the top of a round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S2_L1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws fails here before any
     * stride sizing is attempted.
     */
    @Override
    public void sanityCheck(Counter<III_Result> c) throws Throwable {
        evbelix_sanityCheck_API(c);
        evbelix_sanityCheck_Resource(c);
    }


    /**
     * One-shot thread for the API check; t is always passed as null by evbelix_sanityCheck_API,
     * and purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor1();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor2();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor3(r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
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
     * Uses a single test object and a single result shared by all four threads, so this is one
     * full trial whose outcome is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> c) throws Throwable {
        S1__S1__S1_S2_L1__S2_Test s = new S1__S1__S1_S2_L1__S2_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap as they would in
        // the real run.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in actor order and rethrows the first recorded failure it meets, which ends the
        // check before arbiter or record is reached.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();

        // arbiter runs only after all joins, so it sees every actor's final writes.
        s.arbiter(r);

        c.record(r, 1);
    }



    /**
     * Resource-check thread: runs its actor over all s slots and returns the allocated-byte delta
     * measured around that loop, which runWith adds into results[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = size;
        }
        public long internalRun() {
            // Reading the counter just before and after the loop keeps thread start-up out of the
            // measured delta.
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }
        private void evbelix_check_actor1(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor1();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = size;
        }
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }
        private void evbelix_check_actor2(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = size;
        }
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }
        private void evbelix_check_actor3(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor3(rs[i]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = size;
        }
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }
        private void evbelix_check_actor4(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor4();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call performs a complete trial of
     * s slots and records its outcomes into the same counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> c;

        public TestResourceEstimator(Counter<III_Result> c) {
            this.c = c;
        }

        /**
         * Adds allocated bytes to results[0] and elapsed nanoseconds to results[1], accumulating
         * rather than overwriting so repeated calls sum up.
         */
        public void runWith(int s, long[] results) {
            // The timer and allocation baseline start before the arrays are built, so array and
            // object creation are included in both totals.
            long t_start = System.nanoTime();
            long a_start = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_S2_L1__S2_Test[] ss = new S1__S1__S1_S2_L1__S2_Test[s];
            III_Result[] rs = new III_Result[s];
            for (int i = 0; i < s; i++) {
                S1__S1__S1_S2_L1__S2_Test sInst = new S1__S1__S1_S2_L1__S2_Test();
                III_Result rInst = new III_Result();
                ss[i] = sInst;
                rs[i] = rInst;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, s);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed; that thread's allocation delta is then not added
            // and its purge is skipped.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* pass */ }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* pass */ }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { /* pass */ }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { /* pass */ }
            // Arbitration starts only after every join above has returned, so each slot's actors
            // have finished with it.
            for (int i = 0; i < s; i++) {
                S1__S1__S1_S2_L1__S2_Test sInst = ss[i];
                III_Result rInst = rs[i];
                sInst.arbiter(rInst);
            }
            // Recording is a separate pass after all arbiter calls, so every slot is complete
            // before any is counted.
            for (int i = 0; i < s; i++) {
                III_Result rInst = rs[i];
                c.record(rInst, 1);
            }
            long t_end = System.nanoTime();
            long a_end = AllocProfileSupport.getAllocatedBytes();
            // results[0] thus sums the four per-thread deltas plus this method's own delta from
            // a_start to a_end.
            results[0] += a_end - a_start;
            results[1] += t_end - t_start;
        }
    }

    /**
     * Outcomes recorded while sizing land in c, the same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> c) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(c));
    }

    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One test object and one result per slot, reused across rounds and reset by
        // evbelix_consume_reinit.
        int totalSize = config.strideSize * config.strideCount;
        // For example strideSize 50 and strideCount 4 give 200 slots; every worker runs its actor
        // on all 200 each round.
        S1__S1__S1_S2_L1__S2_Test[] ss = new S1__S1__S1_S2_L1__S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new S1__S1__S1_S2_L1__S2_Test();
            rs[i] = new III_Result();
        }
        // Built with stopping false and 4 workers, so at least one full round runs before any stop
        // is seen.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so that a replacement WorkerSync made during the first
        // rounds carries false.
        control.stopping = false;

        // Binding failure is ignored; the test still runs without the placement.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // cannot do much about it
            }
        }

        // List order matches actor order and stage numbers 0 to 3; the null third argument becomes
        // each worker's t.
        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : list) {
            t.start();
        }

        // run for config.time millis
        if (config.time > 0) {
            // With config.time of zero or less there is no sleep and stopping is set as soon as
            // the threads are started.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* pass */ }
        }

        // Workers never read control.stopping directly; the flag reaches them only through the
        // next WorkerSync built in tryStartUpdate, so a stop set mid-round takes effect at the end
        // of the following round.
        control.stopping = true;

        return list;
    }




    /**
     * Worker for actor1; ss and rs are the arrays shared with the other three workers, and each
     * worker consumes only the quarter given by its stage.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test t;
        public EvbelixThread_actor1(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps all slots stride by stride, consumes stage 0's quarter, then either
         * leaves after a final consume or takes part in installing the next WorkerSync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            WorkerSync workerSync;
            int totalSize = config.strideSize * config.strideCount;
            int sz = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            // Binds this worker to affinity slot 0; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Copied into a local once per round, so the whole round, including its
                // postUpdate, uses one instance even if another worker replaces the field
                // meanwhile.
                workerSync = S1__S1__S1_S2_L1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // Stride starts step by sz up to totalSize, so with 200 slots and sz 50 the loop
                // covers 0, 50, 100 and 150.
                for (int i = 0; i < totalSize; i += sz) {
                    evbelix_stride_actor1(i, i + sz);
                    // The checkpoint grows by 4 per stride, matching the worker count of 4 given
                    // to WorkerSync; after the four strides in the example it reaches 16.
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // Consuming without reset on the stopping round leaves the objects as they are,
                // since no later round reuses them.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 0);
                    break;
                } else {
                    // The reset of stage 0's slots comes before tryStartUpdate and postUpdate, so
                    // the slots are cleared before the next round's sweep.
                    evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 0);
                }
                // Only the winner replaces the shared field; the new instance carries the current
                // control.stopping, which is how the stop request reaches the workers.
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_S2_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old instance, including the winner.
                workerSync.postUpdate();
            }
            return cnt;
        }
        /**
         * Reads the array fields into locals once per stride; rs is not passed to actor1.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor1();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test t;
        public EvbelixThread_actor2(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, using affinity slot 1 and consume stage 1.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            WorkerSync workerSync;
            int totalSize = config.strideSize * config.strideCount;
            int sz = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                workerSync = S1__S1__S1_S2_L1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalSize; i += sz) {
                    evbelix_stride_actor2(i, i + sz);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 1);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 1);
                }
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_S2_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return cnt;
        }
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test t;
        public EvbelixThread_actor3(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, using affinity slot 2 and consume stage 2; this is the
         * only actor whose stride passes the slot's result.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            WorkerSync workerSync;
            int totalSize = config.strideSize * config.strideCount;
            int sz = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                workerSync = S1__S1__S1_S2_L1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalSize; i += sz) {
                    evbelix_stride_actor3(i, i + sz);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 2);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 2);
                }
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_S2_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return cnt;
        }
        /**
         * Runs actor3 on slots from to to, each with its matching rs entry.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1__S1_S2_L1__S2_Test t = ss[i];
                III_Result r = rs[i];
                // read the trap field before running the actor
                int skip = r.evbelix_trap;
                
                t.actor3(r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test t;
        public EvbelixThread_actor4(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, using affinity slot 3 and consume stage 3.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            WorkerSync workerSync;
            int totalSize = config.strideSize * config.strideCount;
            int sz = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                workerSync = S1__S1__S1_S2_L1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalSize; i += sz) {
                    evbelix_stride_actor4(i, i + sz);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 3);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 3);
                }
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_S2_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return cnt;
        }
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor4();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Final consume for one stage: arbitrates and records that stage's quarter of slots with no
     * reset; the t parameter is not read.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> c, S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test t, int totalSize, int stage) {
        // Bounds come from integer division and the end of stage k equals the start of stage k+1,
        // so the four quarters cover every slot exactly once; with 10 slots the ranges are 0 to 2,
        // 2 to 5, 5 to 7 and 7 to 10.
        for (int i = (totalSize * stage ) / 4; i < (totalSize * (stage + 1)) / 4; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            c.record(r, 1);
        }
    }

    /**
     * Between-round consume for one stage: arbitrates and records each slot in that stage's
     * quarter, then zeroes the test fields x1 and x2 and the result fields r1 to r3 for reuse.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> c, S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test t, int totalSize, int stage) {
        for (int i = (totalSize * stage ) / 4; i < (totalSize * (stage + 1)) / 4; i++) {
            III_Result r = rs[i];
            S1__S1__S1_S2_L1__S2_Test s = ss[i];
            // arbiter must see the actors' writes, so x1 and x2 are cleared only after it has run.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            c.record(r, 1);
            // The result fields are zeroed only after record, so the recorded outcome is the one
            // arbiter just completed.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
}
