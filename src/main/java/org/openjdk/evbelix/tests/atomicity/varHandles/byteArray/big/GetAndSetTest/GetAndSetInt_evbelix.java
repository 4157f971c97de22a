/*
 * Drives a two-actor concurrency test of GetAndSetInt: each actor method runs on its own thread
 * against shared instances, an arbiter folds the outcome into an III_Result, and the outcomes are
 * counted. sanityCheck first runs one instance a single time, then lets the configuration size its
 * strides through a resource estimator that measures allocation and elapsed time. internalRun
 * builds strideSize*strideCount instances with matching result slots, starts both workers, sleeps
 * config.time milliseconds and then raises control.stopping. Each worker walks the whole array in
 * strideSize chunks and meets the other at a WorkerSync checkpoint after every chunk. Between
 * rounds each worker arbitrates, records and resets its own half, and the stop flag reaches the
 * workers only through the WorkerSync that replaces the current one.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.GetAndSetTest;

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

public final class GetAndSetInt_evbelix extends Runner<III_Result> {
    
            public GetAndSetInt_evbelix(ForkedTestConfig config) { super(config); }
            
            /**
             * Volatile so that a WorkerSync installed by one worker between rounds is seen by the
             * other at the start of its next round; each round copies it into a local, so a
             * replacement never changes the checkpoints of a round already running.
             */
            volatile WorkerSync workerSync;
            

            /**
             * The API check must finish first, since any throwable from an actor ends sanityCheck
             * before the resource estimate runs.
             */
            public void sanityCheck(Counter<III_Result> counter) throws Throwable {
                evbelix_sanityCheck_API(counter);
                evbelix_sanityCheck_Resource(counter);
            }
            

            /**
             * The t field is always passed as null by evbelix_sanityCheck_API; only s and r are
             * used by internalRun.
             */
            private static class EvbelixThread_APICheck_actor1 extends VoidThread {
                GetAndSetInt t;
                GetAndSetInt s;
                III_Result r;

                public EvbelixThread_APICheck_actor1(GetAndSetInt t, GetAndSetInt s, III_Result r) {
                    super("EvbelixThread_APICheck_actor1");
                    this.t = t;
                    this.s = s;
                    this.r = r;
                }

                public void internalRun() {
                    s.actor1(r);
                }

                /**
                 * Clears the references so the thread object no longer keeps the test instance and
                 * its result alive after join.
                 */
                @Override
                public void purge() {
                    t = null;
                    s = null;
                    r = null;
                }
            }
        

            private static class EvbelixThread_APICheck_actor2 extends VoidThread {
                GetAndSetInt t;
                GetAndSetInt s;
                III_Result r;

                public EvbelixThread_APICheck_actor2(GetAndSetInt t, GetAndSetInt s, III_Result r) {
                    super("EvbelixThread_APICheck_actor2");
                    this.t = t;
                    this.s = s;
                    this.r = r;
                }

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
             * Runs actor1 and actor2 once, concurrently, on a single shared instance and result,
             * then arbitrates and records that one outcome with a count of 1.
             */
            private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
                GetAndSetInt gasi = new GetAndSetInt();
                III_Result r = new III_Result();

                VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, gasi, r);
                VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, gasi, r);

                thread1.start();
                thread2.start();

                // If thread1 failed, its throwable is rethrown here and thread2 is never joined or
                // purged.
                thread1.join();
                if (thread1.throwable() != null) {
                    throw thread1.throwable();
                }
                thread1.purge();
                thread2.join();
                if (thread2.throwable() != null) {
                    throw thread2.throwable();
                }
                thread2.purge();

                // Only called after both joins, so the arbiter sees both actors' writes.
                gasi.arbiter1(r);
                counter.record(r, 1L);
            }
        

            /**
             * Returns, as its long result, the change in AllocProfileSupport's allocated-byte
             * count across its loop; that value is added into caps[0] by runWith.
             */
            private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
                GetAndSetInt[] ss;
                III_Result[] rs;
                int size;

                public EvbelixThread_ResourceCheck_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor1");
                    this.ss = ss;
                    this.rs = rs;
                    this.size = size;
                }

                public long internalRun() {
                    long sb = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor1(ss, rs, size);
                    return AllocProfileSupport.getAllocatedBytes() - sb;
                }

                private void evbelix_check_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
                    for (int i = 0; i < size; i++) {
                        GetAndSetInt s = ss[i];
                        III_Result r = rs[i];
                        
                        s.actor1(r);
                    }
                }

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                }
            }
        

            private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
                GetAndSetInt[] ss;
                III_Result[] rs;
                int size;

                public EvbelixThread_ResourceCheck_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor2");
                    this.ss = ss;
                    this.rs = rs;
                    this.size = size;
                }

                public long internalRun() {
                    long sb = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor2(ss, rs, size);
                    return AllocProfileSupport.getAllocatedBytes() - sb;
                }

                private void evbelix_check_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
                    for (int i = 0; i < size; i++) {
                        GetAndSetInt s = ss[i];
                        III_Result r = rs[i];
                        
                        s.actor2(r);
                    }
                }

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                }
            }
        

            private static class TestResourceEstimator implements ResourceEstimator {
                final Counter<III_Result> counter;

                public TestResourceEstimator(Counter<III_Result> counter) {
                    this.counter = counter;
                }

                /**
                 * Adds to caps[0] the byte deltas reported by both actor threads plus the delta
                 * measured around the whole call, and adds to caps[1] the elapsed nanoseconds;
                 * callers accumulate over repeated calls, so caps is added to, not overwritten.
                 */
                public void runWith(int size, long[] caps) {
                    long st = System.nanoTime();
                    long sb = AllocProfileSupport.getAllocatedBytes();
                    // Allocation and construction happen after st and sb are read, so they count
                    // toward both caps.
                    GetAndSetInt[] gasis = new GetAndSetInt[size];
                    III_Result[] rs = new III_Result[size];
                    for (int i = 0; i < size; i++) {
                        GetAndSetInt gasi = new GetAndSetInt();
                        
                        rs[i] = new III_Result();
                        gasis[i] = gasi;
                    }

                    LongThread t1 = new EvbelixThread_ResourceCheck_actor1(gasis, rs, size);
                    LongThread t2 = new EvbelixThread_ResourceCheck_actor2(gasis, rs, size);

                    t1.start();
                    t2.start();

                    // If join is interrupted, that thread's bytes are not added and it is not
                    // purged, but the method still goes on to arbitrate and record.
                    try {
                        t1.join();
                        caps[0] += t1.result();
                        t1.purge();
                    } catch (InterruptedException e) {
                    }
                    try {
                        t2.join();
                        caps[0] += t2.result();
                        t2.purge();
                    } catch (InterruptedException e) {
                    }
                    // Every result is arbitrated before any is recorded; recording starts only
                    // after both threads have joined.
                    for (int i = 0; i < size; i++) {
                        gasis[i].arbiter1(rs[i]);
                    }
                    for (int i = 0; i < size; i++) {
                        counter.record(rs[i], 1L);
                    }

                    long se = System.nanoTime();
                    long eb = AllocProfileSupport.getAllocatedBytes();
                    caps[0] += (eb - sb);
                    caps[1] += (se - st);
                }
            }
        

            /**
             * Hands the estimator to the configuration, which decides how to call runWith and how
             * to change the stride count from what it reports.
             */
            private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
                config.adjustStrideCount(new TestResourceEstimator(counter));
            }
        
        /**
         * Sets up one run and returns the started worker threads; collecting their counters is
         * left to the caller.
         */
        @SuppressWarnings("unchecked")
        public ArrayList<CounterThread<III_Result>> internalRun() {
            // Total slots per round; example strideSize 5, strideCount 4 gives 20 instances, each
            // worker running actor on all 20 per round.
            int stride = config.strideSize * config.strideCount;
            GetAndSetInt[] gasis = new GetAndSetInt[stride];
            III_Result[] rs = new III_Result[stride];

            for (int i = 0; i < stride; i++) {
                gasis[i] = new GetAndSetInt();
                rs[i] = new III_Result();
            }

            // A fresh sync with stopping false and two parties must exist before the threads
            // start, since each worker reads workerSync at the top of its loop.
            workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
            // Must be false before the workers start; the WorkerSync each round builds copies this
            // flag, and that copy is how workers learn to stop.
            this.control.stopping = false;

            // Binding failures are ignored here, so a missing affinity facility never stops the
            // run.
            if (config.localAffinity) {
                try {
                    AffinitySupport.tryBind();
                } catch (Exception ignore) {
                }
            }

            ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
            threads.add(new EvbelixThread_actor1(gasis, rs, null));
            threads.add(new EvbelixThread_actor2(gasis, rs, null));

            // Start the threads now
            for (CounterThread<III_Result> th : threads) {
                th.start();
            }

            // With time 0 or less there is no sleep and stopping is raised at once, yet each
            // worker still finishes the round it is in, because the stop test comes after a full
            // pass.
            if (config.time > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException ignore) {}
            }

            this.control.stopping = true;

            return threads;
        }
        

        /**
         * Final pass for worker me: arbitrates and records its half without resetting. Bounds are
         * me*stride/2 to (me+1)*stride/2; for stride 11, worker 0 takes 0..4 and worker 1 takes
         * 5..10, so the halves cover every slot once.
         */
        public static void evbelix_ni_consume_final(Counter<III_Result> counter, GetAndSetInt[] gasis, III_Result[] rs, GetAndSetInt test, int stride, int me) {
            for (int i = me * stride / 2; i < (me + 1) * stride / 2; i++) {
                III_Result r = rs[i];
                gasis[i].arbiter1(r);
                counter.record(r, 1L);
            }
        }
        

        /**
         * Same half-split as evbelix_ni_consume_final, but also readies the slot for the next
         * round; both workers run it at the same time on disjoint index ranges.
         */
        public static void evbelix_consume_reinit(Counter<III_Result> counter, GetAndSetInt[] gasis, III_Result[] rs, GetAndSetInt test, int stride, int me) {
            for (int i = me * stride / 2; i < (me + 1) * stride / 2; i++) {
                III_Result r = rs[i];
                gasis[i].arbiter1(r);
                // A new instance gives the next round fresh shared state, since the actors mutate
                // it.
                gasis[i] = new GetAndSetInt();
                        counter.record(r, 1L);
                        // Cleared only after record, so the recorded outcome is this round's and
                        // the next round starts from zero fields.
                        r.r1 = 0; r.r2 = 0; r.r3 = 0;
            }
        }
        

        public class EvbelixThread_actor1 extends CounterThread<III_Result> {
            GetAndSetInt[] ss;
            III_Result[] rs;
            GetAndSetInt test;

            public EvbelixThread_actor1(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            public Counter<III_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            /**
             * Counts only the outcomes from worker 0's half of the slots; worker 1's counter holds
             * the other half.
             */
            private Counter<III_Result> evbelix_iteration_actor1() {
                int stride = config.strideCount * config.strideSize;
                int ssize = config.strideSize;
                Counter<III_Result> counter = new Counter<>();

                // Binds to the first entry of the affinity map; the second worker uses the second
                // entry.
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }

                while (true) {
                    final WorkerSync workerSync = GetAndSetInt_evbelix.this.workerSync;
                    int pos = 0;
                    // pos rises by 2 per chunk, one for each worker; both call awaitCheckpoint
                    // with the same sequence, which keeps them on the same chunk. Example: stride
                    // 20, ssize 5 gives checkpoints 2, 4, 6 and 8.
                    for (int c = 0; c < stride; c+=ssize) {
                        evbelix_stride_actor1(c, c+ssize);
                        pos += 2;
                        workerSync.awaitCheckpoint(pos);
                    }
                    // Tested only after a complete pass, so the last round's results are left for
                    // evbelix_ni_consume_final instead of being reset.
                    if (workerSync.stopping) {
                        break;
                    }
                    // Index 0 selects the lower half.
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                    // Only the worker for which tryStartUpdate returns true installs the
                    // replacement, so one new WorkerSync exists per round; it copies
                    // control.stopping at that moment.
                    if (workerSync.tryStartUpdate()) {
                        GetAndSetInt_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Called by both workers whether or not they did the update, before either
                    // begins the next round with the new sync.
                    workerSync.postUpdate();
                }
                // Worker 0 arbitrates and records the final round for its half only.
                evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                return counter;
            }

            private void evbelix_stride_actor1(int c, int stop) {
                GetAndSetInt[] ss = this.ss;
                III_Result[] rs = this.rs;
                
                for (int i = c; i < stop; i++) {
                    GetAndSetInt s = ss[i];
                    III_Result r = rs[i];
                    
                    int trap = r.evbelix_trap;
                    s.actor1(r);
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
         * Mirror of EvbelixThread_actor1 for actor2: affinity map entry 1 and the upper half of
         * the slots, with the same checkpoint sequence so the two threads stay paired chunk by
         * chunk.
         */
        public class EvbelixThread_actor2 extends CounterThread<III_Result> {
            GetAndSetInt[] ss;
            III_Result[] rs;
            GetAndSetInt test;

            public EvbelixThread_actor2(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            public Counter<III_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            private Counter<III_Result> evbelix_iteration_actor2() {
                int stride = config.strideCount * config.strideSize;
                int ssize = config.strideSize;
                Counter<III_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }

                while (true) {
                    final WorkerSync workerSync = GetAndSetInt_evbelix.this.workerSync;
                    int pos = 0;
                    for (int c = 0; c < stride; c+=ssize) {
                        evbelix_stride_actor2(c, c+ssize);
                        pos += 2;
                        workerSync.awaitCheckpoint(pos);
                    }
                    if (workerSync.stopping) {
                        break;
                    }
                    // Index 1 selects the upper half, disjoint from the range worker 0 resets at
                    // the same time.
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                    if (workerSync.tryStartUpdate()) {
                        GetAndSetInt_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
                // Final round for the upper half, recorded into this worker's own counter.
                evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                return counter;
            }

            private void evbelix_stride_actor2(int c, int stop) {
                GetAndSetInt[] ss = this.ss;
                III_Result[] rs = this.rs;
                
                for (int i = c; i < stop; i++) {
                    GetAndSetInt s = ss[i];
                    III_Result r = rs[i];
                    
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
    }
