/*
 * Runs the two actors of BooleanTest concurrently and counts what the reader observes. sanityCheck
 * first runs each actor once on one shared state and result, then hands a resource estimator to
 * config.adjustStrideCount. internalRun allocates strideSize * strideCount state/result pairs and
 * starts two worker threads. Each worker walks the whole array stride by stride, waiting at
 * numbered checkpoints on the shared workerSync, then records and resets its own half of the
 * results. The runner sets control.stopping after config.time milliseconds, and workers exit once
 * a pass runs under a WorkerSync built with stopping true.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.volatiles;

import org.openjdk.evbelix.infra.results.Z_Result;

public final class BooleanTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<Z_Result> {
    /** CTOR */
    public BooleanTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<Z_Result> cnt) throws Throwable {
        // The single-shot API check runs before the resource check, so a failing actor surfaces as
        // a thrown exception before any sizing work.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        BooleanTest t, s; Z_Result r;

        /** CTOR */
        public EvbelixThread_APICheck_actor1(BooleanTest t, BooleanTest s, Z_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
            
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        BooleanTest t, s; Z_Result r;

        /** CTOR */
        public EvbelixThread_APICheck_actor2(BooleanTest t, BooleanTest s, Z_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
            
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Both threads share one state s and one result r, so r holds whatever actor2 read, with no
     * ordering imposed between the threads; exactly one result is recorded.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<Z_Result> cnt) throws Throwable {
        BooleanTest s = new BooleanTest();
        Z_Result r = new Z_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        // Errors thrown inside an actor are rethrown here, actor1's before actor2's.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        cnt.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        BooleanTest[] ss;
        Z_Result[] rs;
        int size;

        /** CTOR */
        public EvbelixThread_ResourceCheck_actor1(BooleanTest[] ss, Z_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /** STEP */
        @Override
        public long internalRun() {
            // Returns the change in AllocProfileSupport.getAllocatedBytes across the actor loop,
            // which runWith adds into objectCounts[0].
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor1(BooleanTest[] ss, Z_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        BooleanTest[] ss;
        Z_Result[] rs;
        int size;

        /** CTOR */
        public EvbelixThread_ResourceCheck_actor2(BooleanTest[] ss, Z_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /** STEP */
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(BooleanTest[] ss, Z_Result[] rs, int size) {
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
     * Used during sizing. Each runWith call allocates size fresh pairs and runs both actors over
     * all of them on two threads. It records every result into the shared counter and accumulates
     * bytes in objectCounts[0] and elapsed nanoseconds in objectCounts[1].
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<Z_Result> cnt;

        /** CTOR */
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<Z_Result> cnt) {
            this.cnt = cnt;
        }

        /** ITER */
        @Override
        public void runWith(int size, long[] objectCounts) {
            long before = System.nanoTime();
            long beforeBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            BooleanTest[] ss = new BooleanTest[size];
            Z_Result[] rs = new Z_Result[size];
            for (int i = 0; i < size; i++) {
                BooleanTest s = new BooleanTest();
                Z_Result r = new Z_Result();
                ss[i] = s;
                rs[i] = r;
            }

            org.openjdk.evbelix.infra.runners.LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t_actor1.start();
            t_actor2.start();
            try {
                t_actor1.join();
                // Both actor threads' byte deltas and the whole call's delta further down are
                // summed into the same slot, objectCounts[0].
                objectCounts[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {}
            try {
                t_actor2.join();
                objectCounts[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {}

            for (int i = 0; i < size; i++) {
                cnt.record(rs[i], 1);
            }

            long after = System.nanoTime();
            long afterBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            objectCounts[0] += (afterBytes - beforeBytes);
            objectCounts[1] += (after - before);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<Z_Result> cnt) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(cnt);
        // The estimator and its counter are passed to config.adjustStrideCount; results from any
        // runWith calls it makes land in cnt.
        config.adjustStrideCount(estimator);
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<Z_Result>> internalRun() {
        // One state/result pair per slot, e.g. strideSize 100 and strideCount 4 give 400 pairs;
        // the product is computed in int, so it must stay within int range.
        int _total = config.strideSize * config.strideCount;
        BooleanTest[] ss = new BooleanTest[_total];
        Z_Result[] rs = new Z_Result[_total];
        for (int i = 0; i < _total; i++) {
            ss[i] = new BooleanTest();
            rs[i] = new Z_Result();
        }
        // Built before the workers start so their first read of workerSync sees a live object. Its
        // stopping is false, so every worker makes at least two passes before stopping.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures on the launching thread are tolerated; the workers bind separately to
        // localAffinityMap entries.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // happens, ignore
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<Z_Result>> threads = new java.util.ArrayList<>(2);
        // Both workers share the same arrays and get null for s; actor1 only writes states, actor2
        // reads states into results.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<Z_Result> t : threads) {
            t.start();
        }
        // With time 0 or less the sleep is skipped and stopping is raised at once.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this flag only through a WorkerSync built after it is set, and the thread
        // list is returned while they may still be running.
        control.stopping = true;
        return threads;
    }

    /**
     * Shared by both workers. Each pass reads it once into a local, so the whole pass, including
     * the stopping test, uses one object even if the field is replaced meanwhile.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /** FINL */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<Z_Result> counter, BooleanTest[] ss, Z_Result[] rs, BooleanTest s, int _total, int tid) {
        // Thread tid handles indexes from tid*_total/2 up to (tid+1)*_total/2 in integer division.
        // With _total 5, tid 0 gets 0 and 1 and tid 1 gets 2 to 4, so the halves cover every slot
        // once.
        int start = (tid * _total) / 2;
        int end = ((tid + 1) * _total) / 2;
        for (int i = start; i < end; i++) {
            Z_Result result = rs[i];
            BooleanTest t = ss[i];
            
            // Results are recorded as they stand, without reset, because no further pass follows
            // for this worker.
            counter.record(result, 1);
        }
    }

    /** REIN */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<Z_Result> counter, BooleanTest[] ss, Z_Result[] rs, BooleanTest s, int _total, int tid) {
        int start = (tid * _total) / 2;
        int end = ((tid + 1) * _total) / 2;
        for (int i = start; i < end; i++) {
            Z_Result result = rs[i];
            BooleanTest t = ss[i];
            // A fresh state restores the element to false before the next pass. The result is
            // recorded before its r1 is cleared; reversing those two steps would record false for
            // every slot.
            ss[i] = new BooleanTest();
            
            counter.record(result, 1);
            result.r1 = false;
        }
    }

    /** DESC */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<Z_Result> {
        BooleanTest[] ss;
        Z_Result[] rs;
        BooleanTest s;

        /** CTOR */
        public EvbelixThread_actor1(BooleanTest[] ss, Z_Result[] rs, BooleanTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        /** RUNS */
        @Override
        public org.openjdk.evbelix.util.Counter<Z_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /** ITER */
        private org.openjdk.evbelix.util.Counter<Z_Result> evbelix_iteration_actor1() {
            // Inner class, so config, control and workerSync are the enclosing runner's fields.
            // Each outer loop is one pass over all _total slots in strides of _size.
            int _total = config.strideSize * config.strideCount;
            int _size = config.strideSize;
            org.openjdk.evbelix.util.Counter<Z_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Worker 0 binds to localAffinityMap[0]; the actor2 worker uses entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int i = 0;
                for (int m = 0; m < _total; m += _size) {
                    int s = m;
                    int e = m + _size;
                    evbelix_stride_actor1(s, e);
                    // i grows by 2 per stride, so with 4 strides the checkpoints are 2, 4, 6 and
                    // 8; the other worker computes the same sequence on the same sync.
                    i += 2;
                    sync.awaitCheckpoint(i);
                }
                // The stop decision uses the sync captured at the start of this pass, the same
                // object the checkpoints used.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, _total, 0);
                    return counter;
                } else {
                    // tid 0 records and resets the first half of the slots; the actor2 worker
                    // handles the second half.
                    evbelix_consume_reinit(counter, ss, rs, null, _total, 0);
                    // When tryStartUpdate returns true, this worker publishes a new WorkerSync
                    // carrying the current control.stopping, which decides whether the next pass
                    // is the last. postUpdate is then called on the old sync either way.
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /** DESC */
        private void evbelix_stride_actor1(int s, int e) {
            BooleanTest[] ss = this.ss;
            Z_Result[] rs = this.rs;
        for (int l = s; l < e; l++) {
                    // Runs actor1 on every state in the half-open range [s, e).
                    ss[l].actor1();
                }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /** DESC */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<Z_Result> {
        BooleanTest[] ss;
        Z_Result[] rs;
        BooleanTest s;

        /** CTOR */
        public EvbelixThread_actor2(BooleanTest[] ss, Z_Result[] rs, BooleanTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        /** RUNS */
        @Override
        public org.openjdk.evbelix.util.Counter<Z_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /** ITER */
        private org.openjdk.evbelix.util.Counter<Z_Result> evbelix_iteration_actor2() {
            int _total = config.strideSize * config.strideCount;
            int _size = config.strideSize;
            org.openjdk.evbelix.util.Counter<Z_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int i = 0;
                for (int m = 0; m < _total; m += _size) {
                    int s = m;
                    int e = m + _size;
                    evbelix_stride_actor2(s, e);
                    i += 2;
                    sync.awaitCheckpoint(i);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, _total, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, _total, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /** DESC */
        private void evbelix_stride_actor2(int s, int e) {
            BooleanTest[] ss = this.ss;
            Z_Result[] rs = this.rs;
        for (int l = s; l < e; l++) {
                    BooleanTest t = ss[l];
                    Z_Result r = rs[l];
                    int evbelix_trap = r.evbelix_trap;
                    // Each slot's actor2 writes into the result at the same index, which
                    // consume_reinit later records.
                    t.actor2(r);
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
