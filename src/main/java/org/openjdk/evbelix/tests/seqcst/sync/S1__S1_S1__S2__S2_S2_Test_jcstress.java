/*
 * Runs a four-actor concurrency test on S1__S1_S1__S2__S2_S2_Test instances and tallies the
 * II_Result each instance's arbiter fills. sanityCheck first runs the four actors once on one
 * shared instance. It then measures time and allocation over arrays of instances through an
 * estimator handed to the config. internalRun builds strideSize*strideCount instances, starts one
 * CounterThread per actor, and sleeps for the configured time before raising control.stopping.
 * Each worker runs its actor across every instance stride by stride, meets the others at
 * WorkerSync checkpoints, then arbitrates and records its own quarter of the array before the next
 * round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * config and control are inherited from Runner rather than declared here; the result type is
 * II_Result, whose r1 and r2 fields are reset between rounds.
 */
public final class S1__S1_S1__S2__S2_S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Shared round barrier for the four workers. It is volatile because a worker replaces it
     * mid-run and the others read it afresh at the start of each round; internalRun sets the first
     * one before any worker starts.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        // The API check runs first, so a throwing actor or arbiter fails the check before the
        // resource estimator spends time on arrays of instances.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; the actor2 to actor4 classes
     * below differ only in which actor method they call.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;

        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1__S2__S2_S2_Test t, S1__S1_S1__S2__S2_S2_Test s, II_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;

        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1__S2__S2_S2_Test t, S1__S1_S1__S2__S2_S2_Test s, II_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;

        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1__S2__S2_S2_Test t, S1__S1_S1__S2__S2_S2_Test s, II_Result r) {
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
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;

        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1__S2__S2_S2_Test t, S1__S1_S1__S2__S2_S2_Test s, II_Result r) {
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
     * Smoke-runs the actors on one instance. All four threads start before any join, so their
     * calls may overlap. Joins go in actor order and the first stored throwable found is rethrown,
     * leaving any later threads unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1_S1__S2__S2_S2_Test s = new S1__S1_S1__S2__S2_S2_Test();
        II_Result ir = new II_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, ir);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, ir);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, ir);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, ir);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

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

        // The arbiter sees the instance only after every join has returned, and the single result
        // is recorded with count 1.
        s.arbiter(ir);
        counter.record(ir, 1);
    }


    /**
     * Resource-check worker for actor1: runs actor1 over the first size instances and returns the
     * change in AllocProfileSupport.getAllocatedBytes read around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Both reads bracket only the actor loop, so thread start-up cost falls outside the
            // returned delta.
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - v);
        }

        private void evbelix_check_actor1(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - v);
        }

        private void evbelix_check_actor2(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - v);
        }

        private void evbelix_check_actor3(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long v = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - v);
        }

        private void evbelix_check_actor4(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator passed to config.adjustStrideCount. Each runWith call performs one full trial with
     * size fresh instances, records its results into the shared counter, and adds its cost to
     * measures.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        @SuppressWarnings("all")
        public void runWith(int size, long[] measures) {
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            S1__S1_S1__S2__S2_S2_Test[] ss = new S1__S1_S1__S2__S2_S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int s = 0; s < size; s++) {
                S1__S1_S1__S2__S2_S2_Test s1 = new S1__S1_S1__S2__S2_S2_Test();
                rs[s] = new II_Result();
                ss[s] = s1;
            }

            // All four workers start before any join, so calls on the same instance may overlap as
            // they do in the measured run.
            LongThread a = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread b = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread c = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread d = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            a.start();
            b.start();
            c.start();
            d.start();

            // An interrupted join is swallowed. That worker's byte delta is then not added and it
            // is not purged, but the remaining joins still run.
            try {
                a.join();
                measures[0] += a.result();
                a.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {

                b.join();
                measures[0] += b.result();
                b.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {

                c.join();
                measures[0] += c.result();
                c.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {

                d.join();
                measures[0] += d.result();
                d.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Arbitration starts only after all four joins have been attempted, and every result
            // is recorded with count 1.
            for (int s = 0; s < size; s++) {
                ss[s].arbiter(rs[s]);
            }
            for (int s = 0; s < size; s++) {
                counter.record(rs[s], 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // measures[0] now holds the four workers' deltas plus the delta read in this thread
            // between a1 and a2. That span covers array setup, thread creation, arbitration and
            // recording.
            measures[0] += a2 - a1;
            measures[1] += t2 - t1;
        }
    }

    /**
     * The config sizes its stride count from this estimator's measurements. Results recorded
     * during estimation go into the same counter as the API check's single result.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 3 give 30 instances, each paired with its own
        // II_Result at the same index.
        int size = config.strideSize * config.strideCount;
        S1__S1_S1__S2__S2_S2_Test[] ss = new S1__S1_S1__S2__S2_S2_Test[size];
        II_Result[] rs = new II_Result[size];
        for (int s = 0; s < size; s++) {
            S1__S1_S1__S2__S2_S2_Test s1 = new S1__S1_S1__S2__S2_S2_Test();
            II_Result r = new II_Result();
            ss[s] = s1;
            rs[s] = r;
        }

        // First barrier: stopping is false and there are 4 parties, matching the four workers
        // added below. It is published before any worker thread starts.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, so a WorkerSync built early in the run carries
        // stopping false.
        control.stopping = false;
        // Binding failures are swallowed so a host without affinity support still runs the test.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Pass. Do not crash.
            }
        }

        ArrayList<CounterThread<II_Result>> list = new ArrayList<>(4);
        // Each worker gets the same ss and rs arrays; its third argument is null, and every worker
        // works on the arrays alone.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> t : list) {
            t.start();
        }

        // With time 0 or less there is no sleep. The first WorkerSync still carries false, so the
        // workers reinit after round one, and the barrier built then carries true, ending them
        // after round two.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass;
            }
        }

        // Raising stopping does not halt the workers directly. It is copied into the next
        // WorkerSync a worker creates, so each worker finishes the round in progress and at least
        // one more full round.
        control.stopping = true;

        // Returned while the workers are still running; each one's counter is the value its
        // internalRun returns.
        return list;
    }

    /**
     * Final pass for worker t: arbitrates and records its quarter of the instances without
     * resetting them, since no round follows. With size 30, off = t*size/4 and end = (t+1)*size/4
     * give ranges 0–7, 7–15, 15–22 and 22–30, end exclusive. Integer division spreads the
     * remainder yet covers every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test s, int size, int t) {
        int off = t * size / 4;
        int end = (t + 1) * size / 4;
        II_Result r;
        S1__S1_S1__S2__S2_S2_Test l;
        for (int i = off; i < end; i++) {
            r = rs[i];
            l = ss[i];
            l.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final pass, but each instance and result is zeroed after use so
     * the next round starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test s, int size, int t) {
        int off = t * size / 4;
        int end = (t + 1) * size / 4;
        II_Result r;
        S1__S1_S1__S2__S2_S2_Test l;
        for (int i = off; i < end; i++) {
            r = rs[i];
            l = ss[i];
            // The arbiter reads each instance before x1 and x2 are cleared, and the result is
            // recorded before r1 and r2 are zeroed. Swapping either order would hand reset values
            // to the arbiter or the counter.
            l.arbiter(r);
            l.x1 = 0;
            l.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Measured worker for actor1. As an inner class it reads config, control and workerSync from
     * the enclosing runner. The actor2 to actor4 workers match it except for the actor called, the
     * affinity slot and the quarter index passed to the consume methods.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S2_Test s;

        public EvbelixThread_actor1(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds until a WorkerSync marked stopping is seen. Each round runs actor1 on
         * every instance, then consumes quarter 0 of the array into this thread's own counter.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of localAffinityMap is this worker's CPU; actors 2 to 4 use slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The barrier is read once per round into a local, so every step of the round uses
                // the same WorkerSync even if the field is replaced meanwhile.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // run the stride tests
                for (int origin = 0; origin < size; origin += s) {
                    // Each stride covers origin up to origin+s. Because size is a whole number of
                    // strides, the last stride ends exactly at size.
                    evbelix_stride_actor1(origin, origin + s);
                    // The checkpoint target rises by 4 per stride, the worker count given to
                    // WorkerSync; with strideCount 3 the targets are 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                // Checked only after all strides, so a stopping round still runs in full before
                // the final consume and exit.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                // Only quarter 0 is consumed here; the other three workers consume theirs, so each
                // instance is arbitrated once per round.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // The worker for which tryStartUpdate returns true publishes the next barrier with
                // the current control.stopping. Every worker calls postUpdate on the old barrier
                // before the loop rereads the field.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        private void evbelix_stride_actor1(int origin, int edge) {
            // Runs actor1 on instances origin up to edge, exclusive, with the array fields copied
            // to locals before the loop.
            S1__S1_S1__S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            
            for (int t = origin; t < edge; t++) {
                ss[t].actor1();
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
     * Measured worker for actor2; it uses affinity slot 1 and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S2_Test s;

        public EvbelixThread_actor2(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as the actor1 worker, calling actor2 and consuming indices from
         * size/4 up to 2*size/4.
         */
        private Counter<II_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // run the stride tests
                for (int origin = 0; origin < size; origin += s) {
                    evbelix_stride_actor2(origin, origin + s);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        private void evbelix_stride_actor2(int origin, int edge) {
            S1__S1_S1__S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            
            for (int t = origin; t < edge; t++) {
                ss[t].actor2();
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
     * Measured worker for actor3; it uses affinity slot 2 and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S2_Test s;

        public EvbelixThread_actor3(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the actor1 worker, calling actor3 and consuming indices from
         * 2*size/4 up to 3*size/4.
         */
        private Counter<II_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // run the stride tests
                for (int origin = 0; origin < size; origin += s) {
                    evbelix_stride_actor3(origin, origin + s);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        private void evbelix_stride_actor3(int origin, int edge) {
            S1__S1_S1__S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            
            for (int t = origin; t < edge; t++) {
                ss[t].actor3();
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
     * Measured worker for actor4; it uses affinity slot 3 and consumes the last quarter, whose end
     * is always size.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S2_Test s;

        public EvbelixThread_actor4(S1__S1_S1__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the actor1 worker, calling actor4. Its quarter runs from
         * 3*size/4 to size, so it takes whatever the integer division leaves over.
         */
        private Counter<II_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // run the stride tests
                for (int origin = 0; origin < size; origin += s) {
                    evbelix_stride_actor4(origin, origin + s);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                // Resetting quarter 3 here completes the array-wide reset, since the other three
                // workers clear theirs in the same round.
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        private void evbelix_stride_actor4(int origin, int edge) {
            S1__S1_S1__S2__S2_S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            
            for (int t = origin; t < edge; t++) {
                ss[t].actor4();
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
