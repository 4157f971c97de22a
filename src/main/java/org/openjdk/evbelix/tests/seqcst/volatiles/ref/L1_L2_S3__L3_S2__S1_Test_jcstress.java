/*
 * Drives a three-actor concurrency test. It fills parallel arrays of state objects and result
 * objects, and three threads each apply one actor method to every element, stride by stride. The
 * arbiter then reads each state, and the results are tallied in counters. Rounds are coordinated
 * through the shared volatile workerSync: every actor thread waits on it after each stride, and
 * one thread replaces it between rounds. sanityCheck runs first: it runs one instance of each
 * actor on its own thread, then hands a resource estimator to the config. internalRun then starts
 * the real threads, sleeps for the configured time and raises the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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

public final class L1_L2_S3__L3_S2__S1_Test_jcstress extends Runner<LLLLLL_Result> {

    /**
     * Shared by all three actor threads. Each thread reads it once at the top of a round and keeps
     * that copy, while the single thread that wins tryStartUpdate installs a fresh one for the
     * next round. Being volatile is what makes that replacement visible to the other two threads.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S3__L3_S2__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(final Counter<LLLLLL_Result> counter) throws Throwable {
        // The single-instance API run comes before the resource run, so an actor that throws ends
        // the check before the estimator is ever handed to the config.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on its own thread against the shared state s and result r; purge drops all
     * three references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    	L1_L2_S3__L3_S2__S1_Test t;
        L1_L2_S3__L3_S2__S1_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S3__L3_S2__S1_Test t, L1_L2_S3__L3_S2__S1_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.s = s;
            this.t = t;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }
   		@Override
        public void purge() {
			t = null;
			s = null;
			r = null;
        }
    }

    
    /**
     * Same shape as the actor1 API check thread, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    	L1_L2_S3__L3_S2__S1_Test t;
        L1_L2_S3__L3_S2__S1_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S3__L3_S2__S1_Test t, L1_L2_S3__L3_S2__S1_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.s = s;
            this.t = t;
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
     * actor3 takes no result, so r is only held here until purge clears it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    	L1_L2_S3__L3_S2__S1_Test t;
        L1_L2_S3__L3_S2__S1_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S3__L3_S2__S1_Test t, L1_L2_S3__L3_S2__S1_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.s = s;
            this.t = t;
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
     * All three threads are started before any join, so the actors can overlap on one state
     * object. Joins run in actor order, and the first stored throwable found is rethrown, which
     * leaves later threads unjoined and unpurged. The arbiter reads the state only after all three
     * have finished, and its result is recorded exactly once.
     */
    private void evbelix_sanityCheck_API(final Counter<LLLLLL_Result> counter) throws Throwable {
        L1_L2_S3__L3_S2__S1_Test s = new L1_L2_S3__L3_S2__S1_Test();
        LLLLLL_Result r = new LLLLLL_Result();
        VoidThread evbelix_API_threads_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);

        VoidThread evbelix_API_threads_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);

        VoidThread evbelix_API_threads_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);

        evbelix_API_threads_actor1.start();

        evbelix_API_threads_actor2.start();

        evbelix_API_threads_actor3.start();

        evbelix_API_threads_actor1.join();

        if (evbelix_API_threads_actor1.throwable() != null) throw evbelix_API_threads_actor1.throwable();

        evbelix_API_threads_actor1.purge();


        evbelix_API_threads_actor2.join();

        if (evbelix_API_threads_actor2.throwable() != null) throw evbelix_API_threads_actor2.throwable();

        evbelix_API_threads_actor2.purge();


        evbelix_API_threads_actor3.join();

        if (evbelix_API_threads_actor3.throwable() != null) throw evbelix_API_threads_actor3.throwable();

        evbelix_API_threads_actor3.purge();

        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Applies actor1 to the first size elements. It returns the bytes allocated in between, as the
     * difference of two getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S3__L3_S2__S1_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor1(L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor1(rs[index]);
            }
        }
        @Override
        public void purge() {
			ss = null;
			rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, calling actor2 on each element instead.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S3__L3_S2__S1_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor2(L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor2(rs[index]);
            }
        }
        @Override
        public void purge() {
			ss = null;
			rs = null;
        }
    }

    /**
     * actor3 writes state only, so this loop indexes ss alone and rs is held just for purge to
     * clear.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S3__L3_S2__S1_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor3(L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor3();
            }
        }
        @Override
        public void purge() {
			ss = null;
			rs = null;
        }
    }

    /**
     * Builds a batch of size fresh states and results, runs the three actors over it on separate
     * threads, then arbitrates and records every element. It adds cost figures into the caller's
     * array: slot 0 gains allocated bytes and slot 1 gains elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] identityHashCodeResult) {
            // Both baselines are taken before the arrays are allocated, so the final allocation
            // delta of this method also covers building the batch.
            long time = System.nanoTime();
            long answer = AllocProfileSupport.getAllocatedBytes();
            
            final L1_L2_S3__L3_S2__S1_Test[] ss = new L1_L2_S3__L3_S2__S1_Test[size];
            final LLLLLL_Result[] rs = new LLLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                final L1_L2_S3__L3_S2__S1_Test s = new L1_L2_S3__L3_S2__S1_Test();
                final LLLLLL_Result r = new LLLLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            

            LongThread evbelix_threads_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);

            LongThread evbelix_threads_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            LongThread evbelix_threads_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            evbelix_threads_actor1.start();

            evbelix_threads_actor2.start();

            evbelix_threads_actor3.start();

            // An interrupted join skips that thread's byte count and its purge, but the other
            // joins and the arbiter pass still go ahead.
            try {

                evbelix_threads_actor1.join();
                identityHashCodeResult[0] += evbelix_threads_actor1.result();
                evbelix_threads_actor1.purge();

            } catch (InterruptedException e) {
            }

            try {

                evbelix_threads_actor2.join();
                identityHashCodeResult[0] += evbelix_threads_actor2.result();
                evbelix_threads_actor2.purge();

            } catch (InterruptedException e) {
            }

            try {

                evbelix_threads_actor3.join();
                identityHashCodeResult[0] += evbelix_threads_actor3.result();
                evbelix_threads_actor3.purge();

            } catch (InterruptedException e) {
            }


            // Arbitration runs over the whole batch after the joins, and recording is a separate
            // pass made only once every element has been arbitrated.
            for (int i = 0; i < size; i++) {
                final L1_L2_S3__L3_S2__S1_Test s = ss[i];
                LLLLLL_Result r = rs[i];
                s.arbiter(r);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long time2 = System.nanoTime();
            long answer2 = AllocProfileSupport.getAllocatedBytes();
            // Slot 0 sums the threads' own deltas and this method's total delta; for example,
            // thread figures of 1000, 2000 and 0 plus 50000 measured here add 53000.
            identityHashCodeResult[0] += (answer2 - answer);
            identityHashCodeResult[1] += (time2 - time);
        }
    }

    /**
     * Every runWith call the config makes with this estimator records its batch into the same
     * counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(final Counter<LLLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        // Every state is allocated up front: with strideSize 100 and strideCount 5 the arrays hold
        // 500 elements, and each actor thread walks all 500 per round in five strides.
        final int size = config.strideSize * config.strideCount;
        final L1_L2_S3__L3_S2__S1_Test[] ss = new L1_L2_S3__L3_S2__S1_Test[size];
        final LLLLLL_Result[] rs = new LLLLLL_Result[size];
        
        for (int i = 0; i < size; i++) {
            final L1_L2_S3__L3_S2__S1_Test s = new L1_L2_S3__L3_S2__S1_Test();
            final LLLLLL_Result r = new LLLLLL_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // Three parties, one per actor, built with stopping false, so the first round never ends
        // the run. control.stopping is reset to match, because later WorkerSync objects copy its
        // value.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are swallowed and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<LLLLLL_Result>> threads = new ArrayList<>(3);

        
        // All three threads share the same two arrays and get a null single-state argument.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        
        
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        
        
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        

        for (CounterThread<LLLLLL_Result> t : threads) {
            t.start();
        }

        // The threads are not joined here; after the optional sleep the flag is raised and the
        // still-running threads are returned to the caller. A time of zero or less raises the flag
        // at once. Even so, each thread runs at least one more full round, since the flag reaches
        // threads only through the next WorkerSync built.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        
        control.stopping = true;
        
        
        return threads;
    }

    /**
     * Arbitrates and records one third of the elements, chosen by actor id, without clearing
     * anything; it is called only on the stopping round. With len 10, the ids get [0,3), [3,6) and
     * [6,10). Each range ends where the next begins, and id 2 ends at len, so every element is
     * handled once across the three threads.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> counter, L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, L1_L2_S3__L3_S2__S1_Test s, int len, int id) {
        
        int from = len * id / 3;
        int to = len * (id + 1) / 3;
        
        for (int i = from; i < to; i++) {
            LLLLLL_Result result = rs[i];
            ss[i].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Per-round cleanup for one third of the elements. The arbiter reads the final values, then
     * the state fields are nulled so the next round starts from null again. The result is recorded
     * before its six fields are cleared; clearing first would tally all-null results.
     */
    public static void evbelix_consume_reinit(Counter<LLLLLL_Result> counter, L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, L1_L2_S3__L3_S2__S1_Test s, int len, int id) {
        
        // This is the same split as in evbelix_ni_consume_final, so each state is arbitrated by
        // exactly one actor.
        int from = len * id / 3;
        int to = len * (id + 1) / 3;
        
        for (int i = from; i < to; i++) {
            LLLLLL_Result r = rs[i];
            L1_L2_S3__L3_S2__S1_Test s2 = ss[i];
            s2.arbiter(r);
            s2.x1 = null;
            s2.x2 = null;
            s2.x3 = null;

            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }
    }

    // Generated actor runners
    
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
        
        L1_L2_S3__L3_S2__S1_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2_S3__L3_S2__S1_Test s;

        public EvbelixThread_actor1(L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, L1_L2_S3__L3_S2__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One round walks all len elements stride by stride. After each stride the thread waits on
         * the round's WorkerSync at a checkpoint that grows by 3, matching its three parties, so
         * five strides pass checkpoints 3, 6, 9, 12 and 15.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int thisStride = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<>();
            L1_L2_S3__L3_S2__S1_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            int actorId = 0;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint of this round uses the same object even
                // after another thread installs the replacement.
                WorkerSync sync = workerSync;
                int current = 0;

                for (int i = 0; i < len; i += thisStride) {
                    evbelix_stride_actor1(i, i + thisStride);

                    current += 3;
                    sync.awaitCheckpoint(current);
                }

                
                // stopping is fixed when the WorkerSync is built, from control.stopping at the end
                // of the previous round, so all three threads take this branch on the same round.
                if (sync.stopping) {
                    L1_L2_S3__L3_S2__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, len, actorId);
                    break;
                }
                
                
                // Runs before the update step, so this thread's third is reset before the next
                // WorkerSync is published.
                L1_L2_S3__L3_S2__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, len, actorId);
                
                // Only the thread that wins the update builds the next round's WorkerSync; every
                // thread, winner or not, then calls postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            
            
            
            
            
            L1_L2_S3__L3_S2__S1_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            
            for (int j = from; j < to; j++) {
                L1_L2_S3__L3_S2__S1_Test s = ss[j];
                LLLLLL_Result r = rs[j];
                
                int evbelix_trap = r.evbelix_trap;
                
                s.actor1(r);
            }
        }
        /**
         * Drops the array references so this thread object no longer holds the batch.
         */
        @Override
        public void purge() {
			ss = null;
			rs = null;
			s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
        
        L1_L2_S3__L3_S2__S1_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2_S3__L3_S2__S1_Test s;

        public EvbelixThread_actor2(L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, L1_L2_S3__L3_S2__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1; actor id 1 arbitrates and resets the middle third of the
         * elements.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int thisStride = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<>();
            L1_L2_S3__L3_S2__S1_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            int actorId = 1;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Local copy keeps this round's checkpoints on one object while the field may be
                // replaced.
                WorkerSync sync = workerSync;
                int current = 0;

                for (int i = 0; i < len; i += thisStride) {
                    evbelix_stride_actor2(i, i + thisStride);

                    current += 3;
                    sync.awaitCheckpoint(current);
                }

                
                if (sync.stopping) {
                    L1_L2_S3__L3_S2__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, len, actorId);
                    break;
                }
                
                
                L1_L2_S3__L3_S2__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, len, actorId);
                
                if (sync.tryStartUpdate()) {
                    // Copies control.stopping as it stands now, so a stop raised during this round
                    // ends the next one.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            
            
            
            
            
            L1_L2_S3__L3_S2__S1_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            
            for (int j = from; j < to; j++) {
                L1_L2_S3__L3_S2__S1_Test s = ss[j];
                LLLLLL_Result r = rs[j];
                
                int evbelix_trap = r.evbelix_trap;
                
                s.actor2(r);
            }
        }
        @Override
        public void purge() {
			ss = null;
			rs = null;
			s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
        
        L1_L2_S3__L3_S2__S1_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2_S3__L3_S2__S1_Test s;

        public EvbelixThread_actor3(L1_L2_S3__L3_S2__S1_Test[] ss, LLLLLL_Result[] rs, L1_L2_S3__L3_S2__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure; actor id 2 takes the last third, which also absorbs the remainder
         * when len is not a multiple of 3, as in 4 of 10 elements.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int thisStride = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<>();
            L1_L2_S3__L3_S2__S1_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            int actorId = 2;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int current = 0;

                for (int i = 0; i < len; i += thisStride) {
                    evbelix_stride_actor3(i, i + thisStride);

                    current += 3;
                    sync.awaitCheckpoint(current);
                }

                
                if (sync.stopping) {
                    L1_L2_S3__L3_S2__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, len, actorId);
                    break;
                }
                
                
                L1_L2_S3__L3_S2__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, len, actorId);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Only the state array is walked, because actor3 produces no result values.
         */
        private void evbelix_stride_actor3(int from, int to) {
            
            
            
            
            
            L1_L2_S3__L3_S2__S1_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            
            for (int j = from; j < to; j++) {
                L1_L2_S3__L3_S2__S1_Test s = ss[j];
                
                s.actor3();
            }
        }
        /**
         * Same cleanup as the other actor threads, run after the thread's counter has been
         * collected.
         */
        @Override
        public void purge() {
			ss = null;
			rs = null;
			s = null;
        }
    }

  }
