/*
 * Runs a four-thread concurrency test over arrays of L1_S1_S2__S1__S1__S2_Test objects and tallies
 * each object's III_Result into Counter instances. sanityCheck first runs the four actors once on
 * a single shared object. It then hands TestResourceEstimator to config.adjustStrideCount; the
 * estimator times a run of n objects and measures its allocation. internalRun fills strideSize *
 * strideCount slots and starts four CounterThread workers, which walk every slot stride by stride
 * through the shared volatile workerSync; it then sleeps config.time milliseconds and raises
 * control.stopping. Between rounds each worker judges, records and clears one quarter of the
 * slots, and a worker whose tryStartUpdate succeeds installs a fresh WorkerSync for the next
 * round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Typed on III_Result, so every counter, result array and record call here works on result objects
 * whose r1, r2 and r3 fields evbelix_consume_reinit zeroes.
 */
public final class L1_S1_S2__S1__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {

    /**
     * Volatile because the workers read it at the start of each round and a worker may replace it
     * at the end. Each worker keeps a local copy for the whole round, so a replacement does not
     * change which sync it is waiting on.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    
    
    /**
     * One-shot thread for the API check: runs actor1 once on the shared object s with the shared
     * result r. Field t is only cleared in purge, and its caller passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_S2__S1__S1__S2_Test t;
        L1_S1_S2__S1__S1__S2_Test s;

        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_S2__S1__S1__S2_Test t, L1_S1_S2__S1__S1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor given the result object; actors 2 to 4 take no argument, so
            // anything they contribute to r comes through s and arbiter.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // After this the thread object no longer keeps the test object or result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    
    /**
     * Same shape as the actor1 check thread, but it calls actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_S2__S1__S1__S2_Test t;
        L1_S1_S2__S1__S1__S2_Test s;

        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_S2__S1__S1__S2_Test t, L1_S1_S2__S1__S1__S2_Test s, III_Result r) {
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
        L1_S1_S2__S1__S1__S2_Test t;
        L1_S1_S2__S1__S1__S2_Test s;

        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_S2__S1__S1__S2_Test t, L1_S1_S2__S1__S1__S2_Test s, III_Result r) {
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
        L1_S1_S2__S1__S1__S2_Test t;
        L1_S1_S2__S1__S1__S2_Test s;

        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_S2__S1__S1__S2_Test t, L1_S1_S2__S1__S1__S2_Test s, III_Result r) {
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
     * Runs all four actors once, concurrently, on one fresh test object and one result, then
     * judges and records that single outcome. Any throwable caught inside an actor thread is
     * rethrown from here.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1_S2__S1__S1__S2_Test s = new L1_S1_S2__S1__S1__S2_Test();
        III_Result r = new III_Result();

        // The first argument fills the t slot, which nothing reads, so null is passed.
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        

        // All four threads start before any is joined, so the actors may overlap in time on the
        // same s and r.
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // Joins go in actor order, and the first thread with a throwable ends the check by
        // rethrowing it; the threads after that one are then neither joined nor purged.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        } else {
            a1.purge();
        }
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        } else {
            a2.purge();
        }
        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        } else {
            a3.purge();
        }
        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        } else {
            a4.purge();
        }
        // arbiter runs only after all four joins have returned, so under the Java memory model it
        // sees every actor's writes to s and r.
        s.arbiter(r);
        // This single observation is recorded with weight 1.
        counter.record(r, 1);
    }

    
    
    /**
     * Resource-check worker for actor1. It calls actor1 on each of the first size slots and
     * returns the difference between two AllocProfileSupport.getAllocatedBytes readings taken
     * around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_S2__S1__S1__S2_Test[] ss;

        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        /**
         * Visits slots 0 to evbelix_thread_size - 1 in order, pairing each test object with the
         * result at the same index.
         */
        private void evbelix_check_actor1(L1_S1_S2__S1__S1__S2_Test[] lss, III_Result[] lrs, int evbelix_thread_size) {
            for (int evbelix_i = 0; evbelix_i < evbelix_thread_size; evbelix_i++) {
                lss[evbelix_i].actor1(lrs[evbelix_i]);
            }
        }

        /**
         * Clears the array references, so the test objects and results are no longer reachable
         * through this thread; size is left as it is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    
    /**
     * Same as the actor1 resource thread, but it calls actor2 with no result; rs is held only so
     * purge can release it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_S2__S1__S1__S2_Test[] ss;

        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor2(L1_S1_S2__S1__S1__S2_Test[] lss, III_Result[] lrs, int evbelix_thread_size) {
            for (int evbelix_i = 0; evbelix_i < evbelix_thread_size; evbelix_i++) {
                lss[evbelix_i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    
    /**
     * Same as the actor1 resource thread, but it calls actor3 with no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_S2__S1__S1__S2_Test[] ss;

        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor3(L1_S1_S2__S1__S1__S2_Test[] lss, III_Result[] lrs, int evbelix_thread_size) {
            for (int evbelix_i = 0; evbelix_i < evbelix_thread_size; evbelix_i++) {
                lss[evbelix_i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    
    /**
     * Same as the actor1 resource thread, but it calls actor4 with no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_S2__S1__S1__S2_Test[] ss;

        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor4(L1_S1_S2__S1__S1__S2_Test[] lss, III_Result[] lrs, int evbelix_thread_size) {
            for (int evbelix_i = 0; evbelix_i < evbelix_thread_size; evbelix_i++) {
                lss[evbelix_i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * evbelix_sanityCheck_Resource passes this to config.adjustStrideCount. Each runWith(n, stats)
     * call does one full run on n fresh objects and adds its cost to stats.
     */
    static private class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int n, long[] stats) {
            long timeStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            // Every object is created on this thread before any worker starts. Their allocation
            // therefore falls between allocStart and allocEnd, not inside a worker's own measured
            // loop.
            L1_S1_S2__S1__S1__S2_Test[] ss = new L1_S1_S2__S1__S1__S2_Test[n];
            III_Result[] rs = new III_Result[n];

            for (int evbelix_i = 0; evbelix_i < n; evbelix_i++) {
                L1_S1_S2__S1__S1__S2_Test s = new L1_S1_S2__S1__S1__S2_Test();
                III_Result r = new III_Result();

                ss[evbelix_i] = s;
                rs[evbelix_i] = r;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // If the wait is interrupted, that worker's bytes are not added and it is not purged.
            // The run still goes on to the next join and to arbiter.
            try {
                a1.join();
                stats[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a2.join();
                stats[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a3.join();
                stats[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a4.join();
                stats[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Judging starts only after every join, so each arbiter call sees all four actors'
            // effects on its slot. Every slot is judged before any is recorded.
            for (int evbelix_i = 0; evbelix_i < n; evbelix_i++) {
                ss[evbelix_i].arbiter(rs[evbelix_i]);
            }

            for (int evbelix_i = 0; evbelix_i < n; evbelix_i++) {
                counter.record(rs[evbelix_i], 1);
            }

            long timeEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            // The end readings are taken after the arbiter and record passes, so the bytes and
            // time cover the whole run, from setup to recording.
            stats[0] += allocEnd - allocStart;
            stats[1] += timeEnd - timeStart;
        }
    }

    /**
     * Every outcome from the estimator's trial runs is recorded into the counter the API check
     * also used.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total slot count: for strideSize 100 and strideCount 3, n is 300, and each worker walks
        // all 300 slots every round.
        int n = config.strideSize * config.strideCount;

        final L1_S1_S2__S1__S1__S2_Test[] ss = new L1_S1_S2__S1__S1__S2_Test[n];
        final III_Result[] rs = new III_Result[n];

        for (int evbelix_i = 0; evbelix_i < n; evbelix_i++) {
            L1_S1_S2__S1__S1__S2_Test s = new L1_S1_S2__S1__S1__S2_Test();
            III_Result r = new III_Result();

            ss[evbelix_i] = s;
            rs[evbelix_i] = r;
        }

        
        
        
        // The party count 4 matches the four workers created below. This first sync gets false in
        // the position that later receives control.stopping.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        

        
        // Cleared before any worker starts; it is set to true only after the timed sleep below.
        control.stopping = false;
        

        // A failure to bind is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Drop this one.
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        
        // All four workers get the same ss and rs arrays, so every actor touches every slot. The
        // test argument is unused here and given null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less there is no sleep and stopping is raised right after the start.
        // The workers still finish the first round, whose sync was built with false, so that round
        // takes the reset path.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        
        
        // Workers never read control.stopping inside their stride loops. The flag reaches them
        // only through the first argument of the next WorkerSync, built at the end of a round.
        control.stopping = true;
        

        return threads;
    }

    /**
     * Final pass for one worker: it judges and records its quarter of the slots without clearing
     * them, because no later round reuses them. The test parameter is not read.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S1__S2_Test test,
                                                 int n, int actors) {
        // The quarter bounds use integer division, so an uneven n is still covered exactly. For n
        // = 10: worker 0 gets [0,2), worker 1 [2,5), worker 2 [5,7), worker 3 [7,10). The products
        // actors * n and (actors + 1) * n must fit in an int.
        int begin = actors * n / 4;
        int end = (actors + 1) * n / 4;
        for (int i = begin; i < end; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but it also clears the state for the next
     * round. The order matters: arbiter reads x1 and x2 before they are zeroed, and record sees
     * r1..r3 before they are zeroed.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S1__S2_Test test,
                                               int n, int actors) {
        // These are the same bounds as the final pass, and the four workers pass indices 0 to 3.
        // So each slot is judged and reset by exactly one worker per round.
        int begin = actors * n / 4;
        int end = (actors + 1) * n / 4;
        for (int i = begin; i < end; i++) {
            III_Result r = rs[i]; L1_S1_S2__S1__S1__S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            
                counter.record(r, 1);
                r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
            
        }
    }

    

    /**
     * Timed worker for actor1. It is an inner class so it can read config and replace the
     * enclosing workerSync. Its counter holds only the results judged in its own quarter.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S1_S2__S1__S1__S2_Test[] ss;

        III_Result[] rs;
        L1_S1_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until the round's sync reports stopping. Each round covers all slots
         * stride by stride, then either ends with a final consume or resets this worker's quarter
         * and moves on to the sync now in the field.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            // evbelix_thread_size is one stride, not a per-thread share. Each actor visits every
            // slot.
            int evbelix_size = config.strideSize * config.strideCount, evbelix_thread_size = config.strideSize;
            Counter<III_Result> evbelix_counter = new Counter<>();

            // Worker 0 binds to entry 0 of localAffinityMap; the other workers use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round. The checkpoint waits, the stop test, tryStartUpdate and
                // postUpdate below all use this one object, even if the field is replaced
                // meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync evbelix_workerSync = L1_S1_S2__S1__S1__S2_Test_jcstress.this.workerSync;
                // With strideSize 100 and strideCount 3, this runs the strides [0,100), [100,200)
                // and [200,300), with c equal to 4, 8 and 12 after each.
                for (int i = 0, c = 0; i < evbelix_size; i += evbelix_thread_size) {
                    evbelix_stride_actor1(i, i + evbelix_thread_size);
                    c += 4;
                    // All four workers pass the same sequence 4, 8, 12, ... to the same sync
                    // object, which was built with a party count of 4.
                    evbelix_workerSync.awaitCheckpoint(c);
                }

                // The stop decision is read from the sync fetched at the top of the round, the
                // same object the other workers hold.
                if (evbelix_workerSync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_size, 0);
                    return evbelix_counter;
                } else {
                    // Slots have to be judged and zeroed before the next round runs the actors on
                    // them again. Index 0 limits this worker to the slots from 0 up to n / 4.
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_size, 0);
                    // When tryStartUpdate returns true, this worker publishes a new sync through
                    // the volatile field, carrying the current value of control.stopping. Each
                    // worker reads the field again at the start of its next round.
                    if (evbelix_workerSync.tryStartUpdate()) {
                        L1_S1_S2__S1__S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(L1_S1_S2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called whether or not this worker made the replacement.
                    evbelix_workerSync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on the slots from until (inclusive) to s (exclusive), passing each slot's
         * own result object. The arrays are copied to locals, so the fields are read once per
         * stride.
         */
        private void evbelix_stride_actor1(int until, int s) {
            L1_S1_S2__S1__S1__S2_Test[] lss = ss;
            III_Result[] lrs = rs;

            for (int evbelix_i = until; evbelix_i < s; evbelix_i++) {
                L1_S1_S2__S1__S1__S2_Test testObj = lss[evbelix_i];
                III_Result result = lrs[evbelix_i];
                int evbelix_trap = result.evbelix_trap;
                testObj.actor1(lrs[evbelix_i]);
            }
        }

        /**
         * Releases the arrays and the test reference held by this worker.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
    /**
     * Worker for actor2, with the same round structure as the actor1 worker; it uses affinity
     * entry 1 and slot quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1_S2__S1__S1__S2_Test[] ss;

        III_Result[] rs;
        L1_S1_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int evbelix_size = config.strideSize * config.strideCount, evbelix_thread_size = config.strideSize;
            Counter<III_Result> evbelix_counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync evbelix_workerSync = L1_S1_S2__S1__S1__S2_Test_jcstress.this.workerSync;
                for (int i = 0, c = 0; i < evbelix_size; i += evbelix_thread_size) {
                    evbelix_stride_actor2(i, i + evbelix_thread_size);
                    c += 4;
                    evbelix_workerSync.awaitCheckpoint(c);
                }

                if (evbelix_workerSync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_size, 1);
                    return evbelix_counter;
                } else {
                    // Index 1 selects the second quarter: for n = 10 that is slots 2 to 4.
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_size, 1);
                    if (evbelix_workerSync.tryStartUpdate()) {
                        L1_S1_S2__S1__S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(L1_S1_S2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    evbelix_workerSync.postUpdate();
                }
            }
        }

        /**
         * Runs actor2, which takes no result, on the slots from until to s - 1.
         */
        private void evbelix_stride_actor2(int until, int s) {
            L1_S1_S2__S1__S1__S2_Test[] lss = ss;
            III_Result[] lrs = rs;

            for (int evbelix_i = until; evbelix_i < s; evbelix_i++) {
                lss[evbelix_i].actor2();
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
     * Worker for actor3, using affinity entry 2 and slot quarter 2; for n = 10 that is slots 5 and
     * 6.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1_S2__S1__S1__S2_Test[] ss;

        III_Result[] rs;
        L1_S1_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int evbelix_size = config.strideSize * config.strideCount, evbelix_thread_size = config.strideSize;
            Counter<III_Result> evbelix_counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync evbelix_workerSync = L1_S1_S2__S1__S1__S2_Test_jcstress.this.workerSync;
                for (int i = 0, c = 0; i < evbelix_size; i += evbelix_thread_size) {
                    evbelix_stride_actor3(i, i + evbelix_thread_size);
                    c += 4;
                    evbelix_workerSync.awaitCheckpoint(c);
                }

                if (evbelix_workerSync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_size, 2);
                    return evbelix_counter;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_size, 2);
                    if (evbelix_workerSync.tryStartUpdate()) {
                        L1_S1_S2__S1__S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(L1_S1_S2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    evbelix_workerSync.postUpdate();
                }
            }
        }

        /**
         * Runs actor3 on the slots from until to s - 1.
         */
        private void evbelix_stride_actor3(int until, int s) {
            L1_S1_S2__S1__S1__S2_Test[] lss = ss;
            III_Result[] lrs = rs;

            for (int evbelix_i = until; evbelix_i < s; evbelix_i++) {
                lss[evbelix_i].actor3();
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
     * Worker for actor4, using affinity entry 3 and the last quarter, which ends exactly at n
     * because (3 + 1) * n / 4 equals n.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1_S2__S1__S1__S2_Test[] ss;

        III_Result[] rs;
        L1_S1_S2__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S1_S2__S1__S1__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int evbelix_size = config.strideSize * config.strideCount, evbelix_thread_size = config.strideSize;
            Counter<III_Result> evbelix_counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync evbelix_workerSync = L1_S1_S2__S1__S1__S2_Test_jcstress.this.workerSync;
                for (int i = 0, c = 0; i < evbelix_size; i += evbelix_thread_size) {
                    evbelix_stride_actor4(i, i + evbelix_thread_size);
                    c += 4;
                    evbelix_workerSync.awaitCheckpoint(c);
                }

                if (evbelix_workerSync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_size, 3);
                    return evbelix_counter;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_size, 3);
                    if (evbelix_workerSync.tryStartUpdate()) {
                        L1_S1_S2__S1__S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(L1_S1_S2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    evbelix_workerSync.postUpdate();
                }
            }
        }

        /**
         * Runs actor4 on the slots from until to s - 1.
         */
        private void evbelix_stride_actor4(int until, int s) {
            L1_S1_S2__S1__S1__S2_Test[] lss = ss;
            III_Result[] lrs = rs;

            for (int evbelix_i = until; evbelix_i < s; evbelix_i++) {
                lss[evbelix_i].actor4();
            }
        }

        /**
         * Releases the arrays and the test reference, so this worker no longer keeps any slot
         * reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
}
