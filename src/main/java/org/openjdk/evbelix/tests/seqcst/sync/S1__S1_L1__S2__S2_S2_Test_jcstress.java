/*
 * Drives a four-actor concurrency test on S1__S1_L1__S2__S2_S2_Test instances, with III_Result
 * holding each outcome. sanityCheck first runs the four actor methods once on one instance, then
 * lets an estimator size the run through config.adjustStrideCount. internalRun builds
 * strideSize*strideCount instances, starts one CounterThread per actor and requests a stop after
 * config.time milliseconds. Each actor thread sweeps the whole array stride by stride, meeting the
 * others at WorkerSync checkpoints, then arbitrates and records its own quarter of the instances
 * into a private Counter. The shared workerSync field is replaced between passes by whichever
 * actor wins tryStartUpdate, and it carries the stop flag that ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class S1__S1_L1__S2__S2_S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Rendezvous object for the current pass, shared by all four actors; volatile so a replacement
     * written by one actor between passes is seen when the others read it at the top of their next
     * pass.
     */
    volatile WorkerSync workerSync;
    public S1__S1_L1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first and its failures propagate out of this method, so the resource
        // estimation only runs after one plain execution has succeeded.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single instance for the API check; t is never read and r is held but
     * not passed to actor1.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S2__S2_S2_Test t;
        S1__S1_L1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_S2_Test t, S1__S1_L1__S2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references once the thread is done, so keeping the thread object does not keep
         * the instance and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, except that actor2 is given the shared result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S2__S2_S2_Test t;
        S1__S1_L1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_S2_Test t, S1__S1_L1__S2__S2_S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S2__S2_S2_Test t;
        S1__S1_L1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_S2_Test t, S1__S1_L1__S2__S2_S2_Test s, III_Result r) {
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
        S1__S1_L1__S2__S2_S2_Test t;
        S1__S1_L1__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_S2_Test t, S1__S1_L1__S2__S2_S2_Test s, III_Result r) {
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
     * records that single outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L1__S2__S2_S2_Test s = new S1__S1_L1__S2__S2_S2_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order t1 to t4 and the first throwable found is rethrown at once;
        // if t1 failed, t2 to t4 are left unjoined and the arbiter never runs.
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
        // The arbiter runs only after all four joins, so it sees every actor's writes to s and r.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check thread for actor1: runs actor1 across every prepared instance and reports the
     * change in AllocProfileSupport's allocated-byte count over that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Same as the actor1 resource thread, except that each instance's actor2 gets the result at
     * the matching index of rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor2(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor3(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor4(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Estimator handed to config.adjustStrideCount; each runWith call executes one batch of
     * instances and adds its cost into the caller's results array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Here threads is the number of instances in the batch, not a thread count: four actor
         * threads always run. results[0] collects allocated bytes and results[1] elapsed
         * nanoseconds; both are added to rather than overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int threads, long[] results) {
            // baseline values
            long before = System.nanoTime();
            long allocated = AllocProfileSupport.getAllocatedBytes();

            // Run the check
            S1__S1_L1__S2__S2_S2_Test[] ss = new S1__S1_L1__S2__S2_S2_Test[threads];
            III_Result[] rs = new III_Result[threads];
            // One fresh instance and result per slot; every actor thread walks the same arrays,
            // and slot c pairs ss[c] with rs[c].
            for (int c = 0; c < threads; c++) {
                S1__S1_L1__S2__S2_S2_Test s = new S1__S1_L1__S2__S2_S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, threads);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, threads);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, threads);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, threads);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's result and purge but does not stop the
            // remaining joins.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }

            // All arbiters run after every join, then every result is recorded, so the counter
            // passed to the estimator also receives these batch outcomes.
            for (int c = 0; c < threads; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < threads; c++) {
                counter.record(rs[c], 1);
            }

            // accumulate
            long after = System.nanoTime();
            long allocatedAfter = AllocProfileSupport.getAllocatedBytes();
            // The whole-call allocation delta is added on top of the per-thread deltas already
            // summed into results[0]; e.g. threads reporting 100, 0, 50 and 0 bytes with a call
            // total of 400 raise results[0] by 550.
            results[0] += allocatedAfter - allocated;
            results[1] += after - before;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // Passes an estimator bound to this counter; the config decides how often runWith is
        // called and with what batch sizes.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the instance pool, starts the four actors and returns them after requesting a stop,
     * while they may still be finishing their last passes.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        ForkedTestConfig L = config;
        // Every actor sweeps all total slots on each pass; e.g. strideSize 4 and strideCount 3
        // give 12 slots in 3 strides of 4.
        int total = L.strideSize * L.strideCount;
        S1__S1_L1__S2__S2_S2_Test[] ss = new S1__S1_L1__S2__S2_S2_Test[total];
        III_Result[] rs = new III_Result[total];
        for (int c2 = 0; c2 < total; c2++) {
            S1__S1_L1__S2__S2_S2_Test s = new S1__S1_L1__S2__S2_S2_Test();
            III_Result r = new III_Result();
            ss[c2] = s;
            rs[c2] = r;
        }
        // First rendezvous for 4 parties, built with stopping false, so the first pass ends in a
        // reinit rather than the final consume.
        workerSync = new WorkerSync(false, 4, L.spinLoopStyle);

        // Cleared before any actor starts; actors copy this flag into each replacement WorkerSync,
        // so its value at swap time decides whether the following pass is the last.
        control.stopping = false;

        // Binding failures on the driver thread are ignored; each actor later binds itself from
        // localAffinityMap.
        if (L.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // Each actor class hard-codes its own affinity slot and consume quarter, 0 for actor1 up
        // to 3 for actor4.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // With time 0 or below there is no sleep, and the stop is requested right after the
        // threads start.
        if (L.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(L.time);
            } catch (InterruptedException e) {}
        }
        // Plain write with no join here: actors pick it up only when one of them builds the next
        // WorkerSync.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records one actor's share of the slots without resetting them, for the last
     * pass. Callers pass the slot total as c and the actor index as acnt, so the slice is
     * [index*total/4, (index+1)*total/4); with total 10 that gives 0-2, 2-5, 5-7 and 7-10,
     * covering every slot once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test t, int c, int acnt) {
        int from = (c * acnt) / 4;
        int to = ((acnt + 1) * c) / 4;
        for (int a = from; a < to; a++) {
            III_Result r = rs[a];
            ss[a].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as evbelix_ni_consume_final, but zeroes x1, x2 and the result fields
     * afterwards so the slot can be reused next pass. The arbiter and the record must come before
     * the reset, or the zeros would be what gets recorded.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test t, int c, int acnt) {
        // Same quarter split as the final consume, so each slot belongs to exactly one actor and
        // no two threads reset the same instance.
        int from = (c * acnt) / 4;
        int to = ((acnt + 1) * c) / 4;
        for (int a = from; a < to; a++){
            III_Result r = rs[a];
            S1__S1_L1__S2__S2_S2_Test ts = ss[a];
            ts.arbiter(r);
            ts.x1 = 0;
            ts.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Main worker for actor1; runs passes over the shared arrays until a pass ends under a
     * WorkerSync whose stopping flag is set, then returns its own counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S2_Test t;

        public EvbelixThread_actor1(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
 
            ForkedTestConfig L = config;
            // Four parties per checkpoint; also used as the party count for each replacement
            // WorkerSync.
            int acnt = 4;
            int csize = L.strideSize;
            int total = L.strideCount * csize;
            int from = 0;
            int to;
            int c = 0;
            Counter<III_Result> counter = new Counter<III_Result>();

            if (L.localAffinity) {
                // Pins this actor to the first entry of the affinity map; actor2 to actor4 use
                // entries 1 to 3.
                AffinitySupport.bind(L.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync s = workerSync;
                c = 0;
                // The checkpoint value grows by acnt after each stride, so with 3 strides every
                // actor passes 4, 8 and 12 to the same WorkerSync in the same order.
                for(from = 0; from < total; from += csize) {
                    to = from + csize;
                    evbelix_stride_actor1(from, to);
                    c += acnt;
                    s.awaitCheckpoint(c);
                }
                // The stop decision is read from the WorkerSync of the pass just finished, so all
                // four actors see the same flag and break after the same pass.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, total, 0);
                    break;
                }
                // Only this actor's quarter is recorded and reset here; the other quarters are
                // handled by the other three actors at the same point.
                evbelix_consume_reinit(counter, ss, rs, null, total, 0);
                // The actor that wins tryStartUpdate installs the next WorkerSync, copying the
                // current control.stopping value; every actor, winner or not, then calls
                // postUpdate on the old s before rereading workerSync at the top of the loop.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, acnt, L.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;          
        }

        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a = from; a < to; a++) {
                ss[a].actor1();
            }
        }

        /**
         * Drops the shared arrays and the unused t once the run is over.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Same loop as actor1, using affinity slot 1 and quarter 1; its strides call actor2 with the
     * result at each slot.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S2_Test t;

        public EvbelixThread_actor2(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
 
            ForkedTestConfig L = config;
            int acnt = 4;
            int csize = L.strideSize;
            int total = L.strideCount * csize;
            int from = 0;
            int to;
            int c = 0;
            Counter<III_Result> counter = new Counter<III_Result>();

            if (L.localAffinity) {
                AffinitySupport.bind(L.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                c = 0;
                for(from = 0; from < total; from += csize) {
                    to = from + csize;
                    evbelix_stride_actor2(from, to);
                    c += acnt;
                    s.awaitCheckpoint(c);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, total, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, total, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, acnt, L.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;          
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a = from; a < to; a++) {
                S1__S1_L1__S2__S2_S2_Test t = ss[a];
                III_Result r = rs[a];
                int trap = r.evbelix_trap;
                // actor2 is the only actor whose stride touches rs.
                t.actor2(r);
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
     * Same loop as actor1, using affinity slot 2 and quarter 2, and calling actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S2_Test t;

        public EvbelixThread_actor3(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
 
            ForkedTestConfig L = config;
            int acnt = 4;
            int csize = L.strideSize;
            int total = L.strideCount * csize;
            int from = 0;
            int to;
            int c = 0;
            Counter<III_Result> counter = new Counter<III_Result>();

            if (L.localAffinity) {
                AffinitySupport.bind(L.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                c = 0;
                for(from = 0; from < total; from += csize) {
                    to = from + csize;
                    evbelix_stride_actor3(from, to);
                    c += acnt;
                    s.awaitCheckpoint(c);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, total, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, total, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, acnt, L.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;          
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a = from; a < to; a++) {
                ss[a].actor3();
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
     * Same loop as actor1, using affinity slot 3 and the last quarter, which ends exactly at
     * total, and calling actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S2_Test t;

        public EvbelixThread_actor4(S1__S1_L1__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
 
            ForkedTestConfig L = config;
            int acnt = 4;
            int csize = L.strideSize;
            int total = L.strideCount * csize;
            int from = 0;
            int to;
            int c = 0;
            Counter<III_Result> counter = new Counter<III_Result>();

            if (L.localAffinity) {
                AffinitySupport.bind(L.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;
                c = 0;
                for(from = 0; from < total; from += csize) {
                    to = from + csize;
                    evbelix_stride_actor4(from, to);
                    c += acnt;
                    s.awaitCheckpoint(c);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, total, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, total, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, acnt, L.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;          
        }

        /**
         * Like the other strides, covers slots from inclusive to to exclusive, one full stride of
         * strideSize slots.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L1__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int a = from; a < to; a++) {
                ss[a].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
