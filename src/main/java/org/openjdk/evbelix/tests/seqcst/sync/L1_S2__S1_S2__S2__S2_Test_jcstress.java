/*
 * Drives a four-actor concurrency test on L1_S2__S1_S2__S2__S2_Test instances and counts the
 * III_Result outcomes that each instance's arbiter produces. sanityCheck first runs the four
 * actors once on a single instance. It then hands a resource estimator to the config so the stride
 * count can be tuned from measured allocation and time. internalRun allocates strideSize *
 * strideCount instances with matching results, starts four CounterThread workers, sleeps for
 * config.time milliseconds and then raises control.stopping. Each worker walks the whole array in
 * strides and syncs with the others through the shared WorkerSync; it then arbitrates, records and
 * resets only its own quarter of the slots.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Every counter in this class records III_Result values; config and control are inherited, since
 * neither is declared here.
 */
public final class L1_S2__S1_S2__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {


    public L1_S2__S1_S2__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(
        org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        // The API check runs first, so a failing actor is reported before any sizing work starts
        // in the resource check.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread wrapper for the single-instance API check; the t field is passed null by its only
     * caller here, so only s and r matter.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1_S2__S2__S2_Test t;
        L1_S2__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_S2__S2__S2_Test t, L1_S2__S1_S2__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
         public void internalRun() {
            // Only actor1 receives the result object; actors 2 to 4 take no arguments in this
            // test.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references after the thread finishes lets the instance and result be
            // collected even if the thread object is kept.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1_S2__S2__S2_Test t;
        L1_S2__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_S2__S2__S2_Test t, L1_S2__S1_S2__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1_S2__S2__S2_Test t;
        L1_S2__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_S2__S2__S2_Test t, L1_S2__S1_S2__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1_S2__S2__S2_Test t;
        L1_S2__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1_S2__S2__S2_Test t, L1_S2__S1_S2__S2__S2_Test s, III_Result r) {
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
     * Runs each actor once, on its own thread, against one fresh instance, then arbitrates and
     * records that single outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        L1_S2__S1_S2__S2__S2_Test s = new L1_S2__S1_S2__S2__S2_Test();
        III_Result r = new III_Result();
        // All four threads share the same s and r, so they race on one instance just as the real
        // workers do.
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four are started before any join, so the actors can overlap instead of running one
        // after another.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins and failure checks go in actor order, so when several actors throw, the first
        // failing actor in that order is the one rethrown.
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
        // The arbiter runs only after all four joins, so it sees every actor's effects on s.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over s instances and reports, as its long result, the byte delta that
     * AllocProfileSupport reports around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
         public long internalRun() {
            // The reading is taken just before and just after the loop, so setup of the thread is
            // kept out of the measured cost.
            long newCost = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            newCost = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - newCost;
            return newCost;
        }

        /**
         * Calls actor1 on every slot from 0 to size - 1, always pairing ss[i] with rs[i].
         */
        private void evbelix_check_actor1(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same measurement as the actor1 version, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
         public long internalRun() {
            long newCost = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            newCost = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - newCost;
            return newCost;
        }

        private void evbelix_check_actor2(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same measurement pattern, calling actor3 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
         public long internalRun() {
            long newCost = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            newCost = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - newCost;
            return newCost;
        }

        private void evbelix_check_actor3(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Same measurement pattern, calling actor4 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
         public long internalRun() {
            long newCost = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            newCost = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - newCost;
            return newCost;
        }

        private void evbelix_check_actor4(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Measures one run of s instances: runWith adds allocated bytes into cost[0] and elapsed
     * nanoseconds into cost[1], and records every outcome into the shared counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<III_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
         public void runWith(int s, long[] cost) {
            long startTime = System.nanoTime();
            // The outer allocation reading spans array setup, all four threads and the arbiter
            // pass, and is added to cost[0] at the end.
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // initialize shared state
            final L1_S2__S1_S2__S2__S2_Test[] ss = new L1_S2__S1_S2__S2__S2_Test[s];
            final III_Result[] rs = new III_Result[s];
            // Each slot gets its own instance and its own result, so slot i is never shared with
            // slot j.
            for (int i = 0; i < s; i++) {
                final L1_S2__S1_S2__S2__S2_Test test = new L1_S2__S1_S2__S2__S2_Test();
                rs[i] = new III_Result();
                ss[i] = test;
            }
            // initialize threads
            final org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            final org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
            final org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
            final org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, s);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            try {
                actor1.join();
                // result() is read only after join returns, so it holds the thread's final
                // allocation delta.
                cost[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                cost[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                cost[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                cost[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration waits until all four threads have been joined, so each instance holds
            // the effects of all four actors.
            for (int i = 0; i < s; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Each of the s outcomes is recorded once with weight 1; for s = 100 the counter gains
            // 100 entries in total.
            for (int i = 0; i < s; i++) {
                counter.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Both cost slots are accumulated with +=, so repeated runWith calls with the same
            // array keep summing.
            cost[0] += endAlloc - startAlloc;
            cost[1] += endTime - startTime;
        }
    }

    /**
     * Sizing is delegated to the config, which gets an estimator able to run any requested count
     * of instances.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Shared by the four workers and replaced between passes by whichever worker wins
     * tryStartUpdate; volatile so the next read by any worker sees the replacement.
     */
    volatile WorkerSync workerSync;

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> internalRun() {
        // One slot per step of a full pass; for strideSize 10 and strideCount 5 there are 50
        // instances, walked as 5 strides of 10.
        int size = config.strideSize * config.strideCount;
        final L1_S2__S1_S2__S2__S2_Test[] ss = new L1_S2__S1_S2__S2__S2_Test[size];
        final III_Result[] rs = new III_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S2__S1_S2__S2__S2_Test();
            rs[i] = new III_Result();
        }
        // Created with a false stopping flag and a party count of 4, one for each worker added
        // below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so syncs created for replacement during the run
        // inherit false until the sleep ends.
        control.stopping = false;
        // A failure to bind here is swallowed; the run continues without this binding.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // (ignored)
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> list = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>>(4);
        // The s argument is null for every worker; the shared arrays are the only per-slot state
        // they act on.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<III_Result> t : list) {
            t.start();
        }
        // With config.time zero or negative there is no sleep, so stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // The workers are still running when this returns; they exit only after a WorkerSync
        // created with this flag reaches the end of a pass.
        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records the worker's quarter one last time without resetting state, since no
     * pass follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<III_Result> counter, L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S2__S2__S2_Test s, int size, int index) {
        // Splits [0, size) into four ranges by integer division; for size 10 the ranges are 0-2,
        // 2-5, 5-7 and 7-10, which together cover every slot once.
        int base = index * size / 4;
        int end = (index + 1) * size / 4;
        for (int i = base; i < end; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            // Each outcome goes into the caller's own Counter, so workers never write to a shared
            // counter here.
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<III_Result> counter, L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S2__S2__S2_Test s, int size, int index) {
        // This uses the same quarter split as evbelix_ni_consume_final, so each slot is
        // arbitrated and reset by exactly one worker. No two workers touch the same instance while
        // the results are consumed.
        int base = index * size / 4;
        int end = (index + 1) * size / 4;
        for (int i = base; i < end; i++) {
            III_Result r = rs[i];
            L1_S2__S1_S2__S2__S2_Test s_ = ss[i];
            s_.arbiter(r);
            // Zeroing x1 and x2 lets the next pass reuse the same instance as if freshly built,
            // without reallocating the array.
            s_.x1 = 0;
            s_.x2 = 0;
            // The outcome is recorded before r is zeroed, so the count reflects the values
            // produced in this pass.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1, bound to affinity slot 0 and consuming quarter 0; it returns its private
     * Counter of outcomes when it stops.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {

        L1_S2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
         public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor1() {
            // Must match the size used to build the arrays in internalRun, which is also
            // strideSize * strideCount.
            final int totalSteps = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> cnt = new org.openjdk.evbelix.util.Counter<III_Result>();
            if (config.localAffinity) {
                // Each worker binds to its own entry of localAffinityMap, by the same index as its
                // quarter.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per pass, so the whole pass and its stopping
                // check use the same WorkerSync even if another worker installs a new one
                // meanwhile.
                final WorkerSync sync = workerSync;
                int check = 0;
                final L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
                final III_Result[] rs = this.rs;
                // Each worker walks all slots, not just its quarter, so all four actors run on
                // every instance during a pass.
                for (int i = 0; i < totalSteps; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    // The value grows by 4 per stride, the same 4 passed to WorkerSync as the
                    // worker count; for 5 strides the checkpoints are 4, 8, 12, 16 and 20.
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // end of criticals, aggregate individual results to shared counter
                if (sync.stopping) {
                    // consume final results, nobody else needs them.
                    evbelix_ni_consume_final(cnt, ss, rs, s, totalSteps, 0);
                    break;
                } else {
                    // consume the results, try to reinit state:
                    evbelix_consume_reinit(cnt, ss, rs, s, totalSteps, 0);
                    // some might have burnt their chances to reinit the state in the above lines,
                    // just spend the time for reallocating the sync,
                    // wait for other critical loops to get to post-sync.
                    if (sync.tryStartUpdate()) {
                        // The replacement copies control.stopping as it is now; if the sleep ended
                        // mid-pass, this sync carries true, so one more full pass runs and then
                        // every worker takes the final branch.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker, whether or not it created the replacement, before
                    // the loop reads workerSync again.
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * Runs actor1 on slots from to to - 1 and writes each outcome into the matching rs entry.
         */
        private void evbelix_stride_actor1(int from, int to) {
            final L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_S2__S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                final int trap = r.evbelix_trap;
                // The result object is shared by slot index, so actor1's write lands in the same
                // rs[i] the arbiter later fills and the counter records.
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
     * Worker for actor2, bound to affinity slot 1 and consuming quarter 1; its loop matches
     * actor1's except for the actor call.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {

        L1_S2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
         public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor2() {
            final int totalSteps = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> cnt = new org.openjdk.evbelix.util.Counter<III_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int check = 0;
                final L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
                final III_Result[] rs = this.rs;
                for (int i = 0; i < totalSteps; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // end of criticals, aggregate individual results to shared counter
                if (sync.stopping) {
                    // consume final results, nobody else needs them.
                    evbelix_ni_consume_final(cnt, ss, rs, s, totalSteps, 1);
                    break;
                } else {
                    // consume the results, try to reinit state:
                    evbelix_consume_reinit(cnt, ss, rs, s, totalSteps, 1);
                    // some might have burnt their chances to reinit the state in the above lines,
                    // just spend the time for reallocating the sync,
                    // wait for other critical loops to get to post-sync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        private void evbelix_stride_actor2(int from, int to) {
            final L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_S2__S2__S2_Test s = ss[i];
                // actor2 is called with no result, so this worker only changes the instance and
                // leaves rs untouched during the stride.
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
     * Worker for actor3, bound to affinity slot 2 and consuming quarter 2, with the same pass and
     * sync structure as the other workers.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {

        L1_S2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
         public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor3() {
            final int totalSteps = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> cnt = new org.openjdk.evbelix.util.Counter<III_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int check = 0;
                final L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
                final III_Result[] rs = this.rs;
                for (int i = 0; i < totalSteps; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // end of criticals, aggregate individual results to shared counter
                if (sync.stopping) {
                    // consume final results, nobody else needs them.
                    evbelix_ni_consume_final(cnt, ss, rs, s, totalSteps, 2);
                    break;
                } else {
                    // consume the results, try to reinit state:
                    evbelix_consume_reinit(cnt, ss, rs, s, totalSteps, 2);
                    // some might have burnt their chances to reinit the state in the above lines,
                    // just spend the time for reallocating the sync,
                    // wait for other critical loops to get to post-sync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        private void evbelix_stride_actor3(int from, int to) {
            final L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_S2__S2__S2_Test s = ss[i];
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

    /**
     * Worker for actor4, bound to affinity slot 3 and consuming the last quarter, whose end is
     * always size itself.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {

        L1_S2__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S2__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
         public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor4() {
            final int totalSteps = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> cnt = new org.openjdk.evbelix.util.Counter<III_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int check = 0;
                final L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
                final III_Result[] rs = this.rs;
                for (int i = 0; i < totalSteps; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // end of criticals, aggregate individual results to shared counter
                if (sync.stopping) {
                    // consume final results, nobody else needs them.
                    evbelix_ni_consume_final(cnt, ss, rs, s, totalSteps, 3);
                    break;
                } else {
                    // consume the results, try to reinit state:
                    evbelix_consume_reinit(cnt, ss, rs, s, totalSteps, 3);
                    // some might have burnt their chances to reinit the state in the above lines,
                    // just spend the time for reallocating the sync,
                    // wait for other critical loops to get to post-sync.
                    if (sync.tryStartUpdate()) {
                        // Any of the four workers may win this update; the loop code is identical
                        // for all, apart from the actor, affinity slot and quarter index.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        private void evbelix_stride_actor4(int from, int to) {
            final L1_S2__S1_S2__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_S2__S2__S2_Test s = ss[i];
                // Like actors 2 and 3, actor4 acts on the instance alone; only actor1 and the
                // arbiter write into the result.
                s.actor4();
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
