/*
 * Runs four actor methods of S1__S1_L2_L1__S2__S2_Test at once on separate threads, judges each
 * instance with its arbiter into an IIII_Result, and tallies the outcomes in Counter objects. The
 * sanity check first runs one instance through four plain threads. It then hands a resource
 * estimator to the config so the stride count can be sized from measured time and allocation. The
 * main run fills shared arrays of instances and results and starts four CounterThreads that sweep
 * those arrays stride by stride, passing WorkerSync checkpoints; after config.time milliseconds it
 * raises control.stopping. After every full pass each worker judges and resets its own quarter of
 * the arrays, and it returns its counter once a pass runs under a WorkerSync whose stopping flag
 * is set.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class S1__S1_L2_L1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by all four workers and replaced between passes; being volatile, a replacement
     * written by one worker is visible to the others when they read the field at the start of
     * their next pass.
     */
    volatile WorkerSync workerSync;
            

    public S1__S1_L2_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first and rethrows any actor failure, so a broken actor or arbiter
     * surfaces before any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> r) throws Throwable {
        evbelix_sanityCheck_API(r);
        evbelix_sanityCheck_Resource(r);
    }

        
    /**
     * Runs actor1 once on the shared instance s; t and r are stored but internalRun does not use
     * them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2_L1__S2__S2_Test t;
        S1__S1_L2_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, IIII_Result r) {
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
         * Dropping the references keeps the finished thread object from holding the instance and
         * result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
            
    /**
     * Same shape as the actor1 check thread, except that actor2 is the only one of the four actors
     * handed the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_L1__S2__S2_Test t;
        S1__S1_L2_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 check thread, calling actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_L1__S2__S2_Test t;
        S1__S1_L2_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 check thread, calling actor4 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2_L1__S2__S2_Test t;
        S1__S1_L2_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, IIII_Result r) {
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
     * Runs each actor exactly once on one fresh instance, starting all four threads before joining
     * any, so their calls may overlap. Threads are joined in actor order, and the first stored
     * throwable found is rethrown at once, leaving the later threads unjoined and unpurged. Only
     * after all four joins does arbiter fill v, which is then recorded once with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> r) throws Throwable {
        S1__S1_L2_L1__S2__S2_Test t = new S1__S1_L2_L1__S2__S2_Test();
        IIII_Result v = new IIII_Result();

        // null is passed for t because these check threads never read it.
        EvbelixThread_APICheck_actor1 tactor1 = new EvbelixThread_APICheck_actor1(null, t, v);
        EvbelixThread_APICheck_actor2 tactor2 = new EvbelixThread_APICheck_actor2(null, t, v);
        EvbelixThread_APICheck_actor3 tactor3 = new EvbelixThread_APICheck_actor3(null, t, v);
        EvbelixThread_APICheck_actor4 tactor4 = new EvbelixThread_APICheck_actor4(null, t, v);

        tactor1.start();
        tactor2.start();
        tactor3.start();
        tactor4.start();

        tactor1.join();
        if (tactor1.throwable() != null) throw tactor1.throwable();
        tactor1.purge();

        tactor2.join();
        if (tactor2.throwable() != null) throw tactor2.throwable();
        tactor2.purge();

        tactor3.join();
        if (tactor3.throwable() != null) throw tactor3.throwable();
        tactor3.purge();

        tactor4.join();
        if (tactor4.throwable() != null) throw tactor4.throwable();
        tactor4.purge();


        // The arbiter must come after every join, since the joins order all actor writes before it
        // and v then reflects the finished run.
        t.arbiter(v);
        r.record(v, 1);
    }
        
            
    /**
     * Runs actor1 over the first size instances and returns, as its long result, the difference
     * AllocProfileSupport reports around that loop; rs is held only so purge can drop it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor1(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            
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
     * Same as the actor1 resource thread, except that actor2 receives rs[i] for each index i.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            
            for (int i = 0; i < size; i++) {
                                              
                // Index i pairs instance ss[i] with result rs[i], the same pairing the arbiter
                // loop in runWith uses.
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
     * Same as the actor1 resource thread, calling actor3 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor3(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            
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
     * Same as the actor1 resource thread, calling actor4 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor4(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            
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
     * Lets the config try stride counts: each runWith call performs one full pass of all four
     * actors over strides fresh instances and adds its cost into the array it is given.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * array[0] accumulates bytes and array[1] nanoseconds, only ever added to, so a caller can
         * sum several runs. array[0] receives each actor thread's own figure plus the difference
         * measured around the whole call on this thread. For example, actors reporting 100, 0, 200
         * and 0 with an outer difference of 5000 add 5300.
         */
        @Override
        public void runWith(int strides, long[] array) {
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // The arrays are built inside the measured span, so their allocation and setup time
            // count toward the estimate.
            S1__S1_L2_L1__S2__S2_Test[] ss = new S1__S1_L2_L1__S2__S2_Test[strides];
            IIII_Result[] rs = new IIII_Result[strides];
            for (int i = 0; i < strides; i++) {
                S1__S1_L2_L1__S2__S2_Test s = new S1__S1_L2_L1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strides);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strides);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // If a join is interrupted, that actor's figure is not added and its thread is not
            // purged; the remaining actors are still joined.
            try {
                actor1.join();
                array[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                array[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                array[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                array[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }

            // Every instance is judged in this loop before any result is counted in the next one.
            for (int i = 0; i < strides; i++) {
                S1__S1_L2_L1__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.arbiter(r);
            }
            for (int i = 0; i < strides; i++) {
                counter.record(rs[i], 1);
            }

            // End readings are taken after recording, so the recording work counts toward both
            // figures.
            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            array[0] += (endAlloc - startAlloc);
            array[1] += (end - start);
        }
    }
            

    /**
     * The estimator records each trial outcome into r, so outcomes produced while sizing strides
     * land in the same counter as the API check's single result.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> r) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(r));
    }
        
            

    /**
     * Returns the worker threads while they are still running; each one ends only after it
     * completes a pass under a WorkerSync whose stopping flag is set.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 3 and strideCount 2 give 6 instances, which each worker sweeps as
        // strides [0,3) and [3,6).
        int totalStrides = config.strideSize * config.strideCount;
        S1__S1_L2_L1__S2__S2_Test[] ss = new S1__S1_L2_L1__S2__S2_Test[totalStrides];
        IIII_Result[] rs = new IIII_Result[totalStrides];
        for (int i = 0; i < totalStrides; i++) {
            ss[i] = new S1__S1_L2_L1__S2__S2_Test();
            rs[i] = new IIII_Result();
        }
        // Workers receive a null test reference; the consume methods accept it but never read it.
        S1__S1_L2_L1__S2__S2_Test test = null;

        // The first WorkerSync always carries stopping false, so every worker completes at least
        // two full passes: the first ends in a reset, and only a later one can end in the final
        // consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before any worker starts, because workers copy this flag into each replacement
        // WorkerSync.
        control.stopping = false;
        // A failed bind is ignored and the run proceeds unbound; each worker later binds itself to
        // its own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing;
            }
        }
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, test));
        list.add(new EvbelixThread_actor2(ss, rs, test));
        list.add(new EvbelixThread_actor3(ss, rs, test));
        list.add(new EvbelixThread_actor4(ss, rs, test));

        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }

        // With a time of zero or less there is no sleep, and the stop request is raised right
        // after the workers start; they still run the two or more passes described above.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers never read this flag directly; it takes effect when a worker builds the next
        // replacement WorkerSync from it at the end of a pass.
        control.stopping = true;

        return list;
    }
            
    /**
     * Judges and records this actor's quarter of the instances without resetting them; it is used
     * after the last pass. The bounds use floor division of actor times total over four, so the
     * four ranges tile the array with no gap or overlap even when the total is not a multiple of
     * four. With 10 instances, actors 0 to 3 cover [0,2), [2,5), [5,7) and [7,10); with 0
     * instances every range is empty.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                                       S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs,
                                       S1__S1_L2_L1__S2__S2_Test test,
                                       int totalStrides, int actor) {
        int sStart = (actor + 0) * totalStrides / 4;
        int sEnd   = (actor + 1) * totalStrides / 4;
        for (int i = sStart; i < sEnd; i++) {
            IIII_Result r = rs[i];
            S1__S1_L2_L1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }
    
    
    /**
     * Called after every non-final pass: judges and records the quarter, then zeroes x1 and x2 on
     * each instance and r1 to r4 on each result so the next pass starts from zero values.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                                       S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs,
                                       S1__S1_L2_L1__S2__S2_Test test,
                                       int totalStrides, int actor) {
        // Same four-way split as in evbelix_ni_consume_final, so each index is judged and reset
        // by exactly one actor per round.
        int sStart = (actor + 0) * totalStrides / 4;
        int sEnd   = (actor + 1) * totalStrides / 4;
        for (int i = sStart; i < sEnd; i++) {
            IIII_Result r = rs[i];
            S1__S1_L2_L1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            // The instance fields are cleared only after arbiter has run on this instance.
            s.x1 = 0;
            s.x2 = 0;
            // The result is recorded before its fields are zeroed, so record sees the values
            // arbiter just produced.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    

    /**
     * Worker for actor1 in the timed run; as an inner class it reads config, control and
     * workerSync of the enclosing runner.
     */
    public  class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L2_L1__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass sweeps every stride and passes a checkpoint after each one. It then either
         * does the final consume and returns, or resets its quarter and moves on to a possibly new
         * WorkerSync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            // Actor k binds to entry k of localAffinityMap; unlike the tryBind in internalRun, an
            // exception here is not caught.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so the whole pass, including the stopping check and the
                // update calls, uses one WorkerSync even if another worker installs a replacement
                // meanwhile.
                WorkerSync sync = workerSync;
                int version = 0;
                // Since totalStrides equals strideSize times strideCount, the loop runs exactly
                // strideCount strides.
                for (int s = 0; s < totalStrides; s += strideSize) {
                    evbelix_stride_actor1(s, s + strideSize);
                    // version is local and restarts at 0 each pass, rising 4, 8, 12 in every
                    // worker, so all four hand the same sequence to awaitCheckpoint on a given
                    // WorkerSync.
                    version += 4;
                    sync.awaitCheckpoint(version);
                }
                // Judging happens only after the pass's last checkpoint, and each worker judges
                // only its own quarter, selected by the actor index passed here.
                if (sync.stopping) {
                    S1__S1_L2_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 0);
                    return counter;
                }
                S1__S1_L2_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 0);
                // Only the worker for which tryStartUpdate returns true builds the replacement,
                // copying the current control.stopping into it; every worker still calls
                // postUpdate on the old sync.
                if(sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int sStart, int sEnd) {
            S1__S1_L2_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int i = sStart; i < sEnd; i++) {
                                              
                ss[i].actor1();
            
            }
        }

        /**
         * Clears the array references once the thread is done; test was passed as null by
         * internalRun.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

                    
    }
            
    

    /**
     * Same loop as the actor1 worker, using index 1 for affinity and for its consume quarter.
     */
    public  class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L2_L1__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int version = 0;
                for (int s = 0; s < totalStrides; s += strideSize) {
                    evbelix_stride_actor2(s, s + strideSize);
                    version += 4;
                    sync.awaitCheckpoint(version);
                }
                if (sync.stopping) {
                    S1__S1_L2_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 1);
                    return counter;
                }
                S1__S1_L2_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 1);
                if(sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Pairs each instance ss[i] with its own result rs[i] when calling actor2.
         */
        private void evbelix_stride_actor2(int sStart, int sEnd) {
            S1__S1_L2_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int i = sStart; i < sEnd; i++) {
                                              
                S1__S1_L2_L1__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                int jc_x1 = r.evbelix_trap;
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
     * Same loop as the actor1 worker, using index 2 for affinity and for its consume quarter.
     */
    public  class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L2_L1__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int version = 0;
                for (int s = 0; s < totalStrides; s += strideSize) {
                    evbelix_stride_actor3(s, s + strideSize);
                    version += 4;
                    sync.awaitCheckpoint(version);
                }
                if (sync.stopping) {
                    S1__S1_L2_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 2);
                    return counter;
                }
                S1__S1_L2_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 2);
                if(sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int sStart, int sEnd) {
            S1__S1_L2_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int i = sStart; i < sEnd; i++) {
                                              
                ss[i].actor3();
            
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
     * Same loop as the actor1 worker, using index 3 for affinity and for its consume quarter.
     */
    public  class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L2_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L2_L1__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int version = 0;
                for (int s = 0; s < totalStrides; s += strideSize) {
                    evbelix_stride_actor4(s, s + strideSize);
                    version += 4;
                    sync.awaitCheckpoint(version);
                }
                if (sync.stopping) {
                    S1__S1_L2_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 3);
                    return counter;
                }
                S1__S1_L2_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 3);
                if(sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Covers the half-open range [sStart, sEnd), matching one stride of the pass loop.
         */
        private void evbelix_stride_actor4(int sStart, int sEnd) {
            S1__S1_L2_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            for (int i = sStart; i < sEnd; i++) {
                                              
                ss[i].actor4();
            
            }
        }

        /**
         * Clears the references once the thread is done, as in the other three workers.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

                    
    }
            

}
