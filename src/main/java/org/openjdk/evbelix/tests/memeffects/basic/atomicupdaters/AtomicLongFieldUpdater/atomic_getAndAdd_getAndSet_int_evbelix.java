/*
 * Drives a two-actor concurrency test over atomic_getAndAdd_getAndSet_int state objects and
 * tallies the JI_Result outcomes in counters. sanityCheck runs each actor once on one shared
 * object. It then hands a TestResourceEstimator to the config, which can size strides from
 * measured allocation and time. internalRun builds strideSize * strideCount state/result pairs,
 * starts one CounterThread per actor, sleeps for config.time and then raises control.stopping.
 * Each worker makes full passes over the strides, meeting the other at checkpoints of the shared
 * volatile WorkerSync, and between passes it records and resets its own half of the results.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomicupdaters.AtomicLongFieldUpdater;

import org.openjdk.evbelix.infra.results.JI_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Reads config and control from its Runner superclass, since neither is declared in this class.
 */
public final class atomic_getAndAdd_getAndSet_int_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JI_Result> {
    public atomic_getAndAdd_getAndSet_int_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<JI_Result> total) throws Throwable {
        // The single-shot API check runs first, so an exception thrown by either actor surfaces
        // before any stride sizing is attempted.
        evbelix_sanityCheck_API(total);
        evbelix_sanityCheck_Resource(total);
    }

    /**
     * Runs actor1 once on the shared state; actor1 is called without the result object, and the
     * caller passes t as null.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        atomic_getAndAdd_getAndSet_int t;
        atomic_getAndAdd_getAndSet_int s;
        org.openjdk.evbelix.infra.results.JI_Result r;

        public EvbelixThread_APICheck_actor1(atomic_getAndAdd_getAndSet_int t, atomic_getAndAdd_getAndSet_int s, org.openjdk.evbelix.infra.results.JI_Result r) {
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
     * Mirror of the actor1 check thread, except that actor2 is handed the result object r to fill.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        atomic_getAndAdd_getAndSet_int t;
        atomic_getAndAdd_getAndSet_int s;
        org.openjdk.evbelix.infra.results.JI_Result r;

        public EvbelixThread_APICheck_actor2(atomic_getAndAdd_getAndSet_int t, atomic_getAndAdd_getAndSet_int s, org.openjdk.evbelix.infra.results.JI_Result r) {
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
     * Both threads share one state s and one result r, so exactly one racing execution is
     * observed. actor1 is joined first and its failure is rethrown at once, in which case actor2
     * is not joined here.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<JI_Result> total) throws Throwable {
        atomic_getAndAdd_getAndSet_int s = new atomic_getAndAdd_getAndSet_int();

        org.openjdk.evbelix.infra.results.JI_Result r = new org.openjdk.evbelix.infra.results.JI_Result();
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);

        actor1.start();
        actor2.start();
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        // Drops the thread's references only after join, once the thread has finished.
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();

        // One run contributes exactly one count for its observed outcome.
        total.record(r, 1);
    }

    /**
     * LongThread whose result is the change in the allocated-bytes reading across the loop that
     * runs actor1 on the first size states.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        atomic_getAndAdd_getAndSet_int[] ss;
        org.openjdk.evbelix.infra.results.JI_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor1(atomic_getAndAdd_getAndSet_int[] ss, org.openjdk.evbelix.infra.results.JI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {

            // The readings bracket only the loop, so thread creation and start-up stay out of this
            // figure.
            long bs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - bs);
        }

        private void evbelix_check_actor1(atomic_getAndAdd_getAndSet_int[] ss, org.openjdk.evbelix.infra.results.JI_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but it calls actor2 with the matching rs[i], so results
     * are written here.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        atomic_getAndAdd_getAndSet_int[] ss;
        org.openjdk.evbelix.infra.results.JI_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor2(atomic_getAndAdd_getAndSet_int[] ss, org.openjdk.evbelix.infra.results.JI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {

            long bs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - bs);
        }

        private void evbelix_check_actor2(atomic_getAndAdd_getAndSet_int[] ss, org.openjdk.evbelix.infra.results.JI_Result[] rs, int size) {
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
    /**
     * Callback for config.adjustStrideCount. Each runWith builds size fresh state/result pairs,
     * runs both actors over all of them and adds the measurements into res. Every outcome is also
     * recorded into total.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<JI_Result> total;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<JI_Result> total) {
            this.total = total;
        }

        @Override
        public void runWith(int size, long[] res) {
            // res[1] gets the elapsed nanoseconds of the whole call and res[0] allocated bytes;
            // both are added with +=, so resetting between calls is left to the caller.
            long bs1 = System.nanoTime();
            long bs = AllocProfileSupport.getAllocatedBytes();
            atomic_getAndAdd_getAndSet_int[] ss = new atomic_getAndAdd_getAndSet_int[size];
            org.openjdk.evbelix.infra.results.JI_Result[] rs = new org.openjdk.evbelix.infra.results.JI_Result[size];
            for (int i = 0; i < size; i++) {
                atomic_getAndAdd_getAndSet_int s = new atomic_getAndAdd_getAndSet_int();
                rs[i] = new org.openjdk.evbelix.infra.results.JI_Result();
                ss[i] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            actor1.start();
            actor2.start();

            // If interrupted while joining, that actor's result is not added and its purge is
            // skipped, and the method carries on.
            try {
                actor1.join();
                // res[0] first gets each actor's own allocation figure, and later also the delta
                // from bs to be taken on this thread.
                res[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ex) {
            }

            try {
                actor2.join();
                res[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ex) {
            }

            // Results are read only after both joins, so recording does not race with actor2
            // writing into rs.
            for (int i = 0; i < size; i++) {
                total.record(rs[i], 1);
            }

            long be1 = System.nanoTime();
            long be = AllocProfileSupport.getAllocatedBytes();
            res[0] += (be - bs);
            res[1] += (be1 - bs1);
        }
    }
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<JI_Result> total) throws Throwable {
        // Whatever stride count the config settles on, outcomes from every estimator run are still
        // counted in total.
        config.adjustStrideCount(new TestResourceEstimator(total));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<JI_Result>> internalRun() {
        int CFG_STRIDE_SIZE = config.strideSize;
        int CFG_STRIDE_COUNT = config.strideCount;
        // Example: strideSize 4 and strideCount 3 give 12 pairs; the consume methods then split
        // them as 0..5 for actor1 and 6..11 for actor2.
        int capacity = CFG_STRIDE_SIZE * CFG_STRIDE_COUNT;
        atomic_getAndAdd_getAndSet_int[] ss = new atomic_getAndAdd_getAndSet_int[capacity];
        org.openjdk.evbelix.infra.results.JI_Result[] rs = new org.openjdk.evbelix.infra.results.JI_Result[capacity];
        for (int i = 0; i < capacity; i++) {
            ss[i] = new atomic_getAndAdd_getAndSet_int();
            rs[i] = new org.openjdk.evbelix.infra.results.JI_Result();
        }

        // A fresh two-party sync that starts not stopping. control.stopping is cleared before the
        // workers start, so they do not pick up a stop flag that is still set.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind affinity on this thread is ignored and the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (java.lang.Exception ex) {
                       }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<JI_Result>> workerThreads = new java.util.ArrayList<>(2);
        // Both workers share the same ss and rs arrays and split them by index; test is passed as
        // null.
        workerThreads.add(new EvbelixThread_actor1(ss, rs, null));
        workerThreads.add(new EvbelixThread_actor2(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread t : workerThreads) {
            t.start();
        }

        // With time zero or below, the sleep is skipped and stopping is raised immediately after
        // the workers start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                       }
        }

        // Workers do not read control.stopping directly; it reaches them through the WorkerSync
        // objects they create from it between passes.
        control.stopping = true;

        // The threads are still running when returned; the caller collects their counters.
        return workerThreads;
    }

    /**
     * Records each result in this actor's half, [id*capacity/2, (id+1)*capacity/2), without
     * replacing state or clearing results. With an odd capacity of 5, id 0 covers 0..1 and id 1
     * covers 2..4, so every index is counted exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<JI_Result> counter, atomic_getAndAdd_getAndSet_int[] ss, org.openjdk.evbelix.infra.results.JI_Result[] rs, atomic_getAndAdd_getAndSet_int test, int capacity, int id) {
        int begin = (id + 0) * capacity / 2;
        int end = (id + 1) * capacity / 2;

        for (int i = begin; i < end; i++) {
            org.openjdk.evbelix.infra.results.JI_Result r = rs[i];
            atomic_getAndAdd_getAndSet_int s = ss[i];

            counter.record(r,1);
        }
    }

    /**
     * Same index split as the final consume. Each slot gets a fresh state object and its result is
     * recorded before r1 and r2 are zeroed; reversing that order would record zeros.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<JI_Result> counter, atomic_getAndAdd_getAndSet_int[] ss, org.openjdk.evbelix.infra.results.JI_Result[] rs, atomic_getAndAdd_getAndSet_int test, int capacity, int id) {
        int begin = (id + 0) * capacity / 2;
        int end = (id + 1) * capacity / 2;
        for (int i = begin; i < end; i++) {
            org.openjdk.evbelix.infra.results.JI_Result r = rs[i];
            atomic_getAndAdd_getAndSet_int s = ss[i];

            ss[i] = new atomic_getAndAdd_getAndSet_int();

            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
                    }
    }

    /**
     * Inner class rather than static, so it can reach config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JI_Result>  {
        atomic_getAndAdd_getAndSet_int[] ss;
        org.openjdk.evbelix.infra.results.JI_Result[] rs;
        atomic_getAndAdd_getAndSet_int test;

        public EvbelixThread_actor1(atomic_getAndAdd_getAndSet_int[] ss, org.openjdk.evbelix.infra.results.JI_Result[] rs, atomic_getAndAdd_getAndSet_int test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<JI_Result> evbelix_iteration_actor1() {
            int capacity = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int res = 0;
            org.openjdk.evbelix.util.Counter<JI_Result> counter = new org.openjdk.evbelix.util.Counter<JI_Result>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while(true) {
                // The volatile field is read once per pass, so every checkpoint in a pass uses the
                // same sync even if the other worker publishes a new one.
                WorkerSync sync = workerSync;
                res = 0;
                for (int c = 0; c < capacity; c += stride) {
                    evbelix_stride_actor1( c, c + stride);
                    // res grows by 2 per stride; with 3 strides the checkpoints awaited are 2, 4
                    // and 6.
                    res = res + 2;
                    sync.awaitCheckpoint(res);
                }

                if (sync.stopping) {
                    // On stop, this worker counts its half one last time without reinitialising
                    // and leaves the loop.
                    evbelix_ni_consume_final(counter, ss, rs, test, capacity,  0);
                    break;
                }
                else {
                    // Only this worker's half is recorded and reset; the other half belongs to
                    // actor2.
                    evbelix_consume_reinit(counter, ss, rs, test, capacity, 0);

                    // Only the worker for which tryStartUpdate returns true publishes the next
                    // WorkerSync; both then call postUpdate on the old one.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor1 on every state in [i, e), one stride of the shared array.
         */
        private void evbelix_stride_actor1(int i, int e) {
            atomic_getAndAdd_getAndSet_int[] ss = this.ss;
            org.openjdk.evbelix.infra.results.JI_Result[] rs = this.rs;
            for (int c = i; c < e; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Mirror of actor1's worker, using affinity entry 1, half id 1 and actor2, which writes into
     * the result objects.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JI_Result>  {
        atomic_getAndAdd_getAndSet_int[] ss;
        org.openjdk.evbelix.infra.results.JI_Result[] rs;
        atomic_getAndAdd_getAndSet_int test;

        public EvbelixThread_actor2(atomic_getAndAdd_getAndSet_int[] ss, org.openjdk.evbelix.infra.results.JI_Result[] rs, atomic_getAndAdd_getAndSet_int test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<JI_Result> evbelix_iteration_actor2() {
            int capacity = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int res = 0;
            org.openjdk.evbelix.util.Counter<JI_Result> counter = new org.openjdk.evbelix.util.Counter<JI_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while(true) {
                WorkerSync sync = workerSync;
                res = 0;
                for (int c = 0; c < capacity; c += stride) {
                    evbelix_stride_actor2( c, c + stride);
                    res = res + 2;
                    sync.awaitCheckpoint(res);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, capacity, 1);
                    break;
                }
                else {
                    evbelix_consume_reinit(counter, ss, rs, test, capacity, 1);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor2 on each state in [i, e) with the result at the same index, so rs[c] always
         * describes ss[c].
         */
        private void evbelix_stride_actor2(int i, int e) {
            atomic_getAndAdd_getAndSet_int[] ss = this.ss;
            org.openjdk.evbelix.infra.results.JI_Result[] rs = this.rs;
            for (int c = i; c < e; c++) {
                atomic_getAndAdd_getAndSet_int s = ss[c];
                JI_Result r = rs[c];
                int trap = r.evbelix_trap;

                     s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Shared by both workers and replaced between passes; volatile so a sync published by one
     * worker is seen by the other at the top of its next pass.
     */
    volatile WorkerSync workerSync;
}
