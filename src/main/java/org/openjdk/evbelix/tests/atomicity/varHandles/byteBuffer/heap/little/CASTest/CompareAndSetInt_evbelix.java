/*
 * Runs a two-thread test of CompareAndSetInt: on each state object, actor1 and actor2 run on
 * different threads, then arbiter1 fills in the ZZI_Result, and the result is tallied in a
 * Counter. sanityCheck first runs one state through both actors, so that any throwable surfaces.
 * It then gives the config a resource estimator for sizing strides. internalRun allocates
 * strideSize*strideCount state/result pairs and starts two CounterThreads that walk the same
 * arrays chunk by chunk, meeting at WorkerSync checkpoints. The calling thread sleeps for
 * config.time milliseconds and then sets control.stopping.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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

public final class CompareAndSetInt_evbelix extends Runner<ZZI_Result> {
    /**
     * Each round, whichever actor wins tryStartUpdate replaces this object. It is volatile so that
     * the other actor sees the new instance when it re-reads the field at the top of its next
     * round.
     */
    volatile WorkerSync workerSync;

    public CompareAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> result) throws Throwable {
        // The API check runs before resource estimation, so a throwing actor fails the sanity
        // check before any sizing runs start.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on a single state and result for the API check; purge drops the references
     * after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
CompareAndSetInt t;
CompareAndSetInt s;
ZZI_Result r;


        public EvbelixThread_APICheck_actor1(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
super("EvbelixThread_APICheck_actor1");
this.t = t;
this.s = s;
this.r = r;
}

        public void internalRun() {
s.actor1(r);
}

        public void purge() {
t = null;
s = null;
r = null;
}
}
      private static class EvbelixThread_APICheck_actor2 extends VoidThread {
CompareAndSetInt t;
CompareAndSetInt s;
ZZI_Result r;


        public EvbelixThread_APICheck_actor2(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
super("EvbelixThread_APICheck_actor2");
this.t = t;
this.s = s;
this.r = r;
}

        public void internalRun() {
s.actor2(r);
}

        public void purge() {
t = null;
s = null;
r = null;
}
}
    
        /**
         * Both actors share one state and one result and run concurrently. Each is joined and its
         * throwable rethrown before arbiter1 runs, so the arbiter only sees completed actor calls,
         * and a failing actor aborts the check.
         */
        private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {CompareAndSetInt casi = new CompareAndSetInt();
ZZI_Result result = new ZZI_Result();
VoidThread actor1  = new EvbelixThread_APICheck_actor1(null, casi, result);
VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, casi, result);
actor1.start();
actor2.start();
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
casi.arbiter1(result);
// The single outcome is recorded with count 1 into the same counter that the estimator runs use.
counter.record(result, 1L);
}
    /**
     * Runs actor1 over every index of the shared arrays and returns the bytes it allocated during
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
            CompareAndSetInt[] ss;
ZZI_Result[] rs;
int size;


                            public EvbelixThread_ResourceCheck_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
super("EvbelixThread_ResourceCheck_actor1");
this.ss = ss;
this.rs = rs;
this.size = size;
}

            public long internalRun() {
// Allocation is sampled only around the loop, so the count leaves out thread start-up.
long startAlloc = AllocProfileSupport.getAllocatedBytes();
evbelix_check_actor1(ss, rs, size);
long endAlloc = AllocProfileSupport.getAllocatedBytes();
return (endAlloc - startAlloc);
}

                private void evbelix_check_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
        }
    }
        
            public void purge() {
ss = null;
rs = null;
}
}
      private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
            CompareAndSetInt[] ss;
ZZI_Result[] rs;
int size;


                            public EvbelixThread_ResourceCheck_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
super("EvbelixThread_ResourceCheck_actor2");
this.ss = ss;
this.rs = rs;
this.size = size;
}

            public long internalRun() {
long startAlloc = AllocProfileSupport.getAllocatedBytes();
evbelix_check_actor2(ss, rs, size);
long endAlloc = AllocProfileSupport.getAllocatedBytes();
return (endAlloc - startAlloc);
}

                private void evbelix_check_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor2(rs[i]);
        }
    }
        
            public void purge() {
ss = null;
rs = null;
}
}
    
      /**
       * Each runWith call builds size fresh pairs, runs both actors over them, arbitrates and
       * records each pair, and adds allocated bytes to resources[0] and elapsed nanoseconds to
       * resources[1].
       */
      private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] resources) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            CompareAndSetInt[] ss = new CompareAndSetInt[size];
ZZI_Result[] rs = new ZZI_Result[size];
for (int j = 0; j < size; j++) {
    CompareAndSetInt s = new CompareAndSetInt();
    ZZI_Result r = new ZZI_Result();
    ss[j] = s;
    rs[j] = r;
}
LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
actor1.start();
actor2.start();
// If a join is interrupted, the exception is swallowed and that actor's allocation and purge are
// skipped, but arbitration and recording still run.
try {
    actor1.join();
    resources[0] += actor1.result();
    actor1.purge();
} catch (InterruptedException e) {
}
try {
    actor2.join();
    resources[0] += actor2.result();
    actor2.purge();
} catch (InterruptedException e) {
}
// Arbitration happens only after both actors have been joined, so every result holds both actor
// calls.
for (int j = 0; j < size; j++) {
    ss[j].arbiter1(rs[j]);
}
for (int j = 0; j < size; j++) {
    counter.record(rs[j], 1L);
}
long endTime = System.nanoTime();
long endAlloc = AllocProfileSupport.getAllocatedBytes();
// resources[0] therefore holds both threads' allocations plus this thread's allocations from the
// start to the end of the method, covering the arrays, states and arbitration. resources[1] is
// wall time for the whole method.
resources[0] += (endAlloc - startAlloc);
resources[1] += (endTime - startTime);
        }
    }

    
        private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator is handed to the config's adjustStrideCount. Any runs it makes record
        // their outcomes into the counter passed to sanityCheck.
        config.adjustStrideCount(estimator);
    }

        @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // One state/result pair exists per stride slot; for example, strideSize 100 and
        // strideCount 10 give 1000 pairs.
        int totalStrides = config.strideSize * config.strideCount;
        CompareAndSetInt[] ss = new CompareAndSetInt[totalStrides];
ZZI_Result[] rs = new ZZI_Result[totalStrides];
for (int i = 0; i < totalStrides; i++) {
    ss[i] = new CompareAndSetInt();
    rs[i] = new ZZI_Result();
}
        // The first sync object is created for two parties and not stopping; each later round
        // publishes a replacement.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // stopping is cleared before the threads start, so the first sync objects they create
        // carry false.
        control.stopping = false;
        // A failure to bind affinity is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<ZZI_Result>> list = new ArrayList<>(2);
        list.add(new EvbelixThread_actor1(ss,rs, null));      list.add(new EvbelixThread_actor2(ss,rs, null));
        for (CounterThread<ZZI_Result> t : list) {
            t.start();
        }

        // Only this thread sleeps; the actors keep cycling until a new WorkerSync carries
        // stopping=true. The threads are returned still running, without being joined here.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        control.stopping = true;

        return list;
    }

    
    
    
    
        /**
         * Each actor owns half of the index range, chosen by nt. For totalStrides 7, nt 0 covers
         * 0..3 (7*0/2 to 7*1/2) and nt 1 covers 3..7, so the halves meet with no gap and no
         * overlap. States are not reset because this is the last round.
         */
        public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test, int totalStrides, int nt) {
        // Consume strides
        int startOffset = totalStrides * nt / 2;
        int endOffset   = totalStrides * (nt + 1) / 2;
        for (int index = startOffset; index < endOffset; index++) {
            ZZI_Result data = rs[index];
            ss[index].arbiter1(data);
            counter.record(data, 1L);
        }
    }
    
        /**
         * Same split as the final consume, but after recording, each slot gets a fresh
         * CompareAndSetInt and a cleared result, so the next round starts from default values.
         */
        public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test, int totalStrides, int nt) {
        int startOffset = totalStrides * nt / 2;
        int endOffset   = totalStrides * (nt + 1) / 2;
        for (int index = startOffset; index < endOffset; index++) {
            ZZI_Result data = rs[index];
            ss[index].arbiter1(data);
            ss[index] = new CompareAndSetInt();
            counter.record(data, 1L);

            // Fields are cleared only after record, so the tallied outcome is taken before the
            // reset.
            data.r1 = false;
            data.r2 = false;
            data.r3 = 0;
        }
    }
    
        /**
         * An inner class, so it reads config, control and the shared workerSync of the enclosing
         * runner.
         */
        public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        // Locally cached state fields
        CompareAndSetInt[] ss;
ZZI_Result[] rs;
CompareAndSetInt test;

        public EvbelixThread_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
this.rs = rs;
this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

                /**
                 * Loops round after round over all strides until a round's sync object reports
                 * stopping, then returns this actor's counter.
                 */
                private Counter<ZZI_Result> evbelix_iteration_actor1()  {
        // Cache the fields for faster access
                        CompareAndSetInt[] ss = this.ss;
ZZI_Result[] rs = this.rs;
               int totalStrides = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        // Counter for this actor's results
        Counter<ZZI_Result> counter = new Counter<>();

        // actor1 binds to the first affinity entry and actor2 to the second.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        while (true) {
            // Cache the current sync object
            WorkerSync sync = workerSync;

            int syncStep = 0;
            // syncStep grows by 2 per chunk; with total 1000 and strideSize 100 there are 10
            // checkpoints, at steps 2 through 20.
            for (int chunkStart = 0; chunkStart < totalStrides; chunkStart += strideSize) {
                // Chunk
                int chunkStop = chunkStart + strideSize;

                // Body
                evbelix_stride_actor1(chunkStart, chunkStop);
                
                // Wait for the other actor at this checkpoint
                syncStep += 2;
            sync.awaitCheckpoint(syncStep);
            }

            // We are exiting the loop
            if (sync.stopping) {
                                evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 0);
                                return counter;
            }

            // Consume this iteration's results and reinitialize the states
            evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 0);
                                    // Only the thread that wins tryStartUpdate publishes the next
                                    // WorkerSync, carrying the current control.stopping; both
                                    // threads then call postUpdate on the old object.
                                    if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        }
    

        /**
         * Runs actor1 on each index in [chunkStart, chunkStop) against the shared arrays, which
         * actor2 walks over the same indices.
         */
        private void evbelix_stride_actor1(int chunkStart, int chunkStop) {
        // Tighten the inner loop by caching the fields in local vars.
                        CompareAndSetInt[] ss = this.ss;
ZZI_Result[] rs = this.rs;

        for (int iState = chunkStart; iState < chunkStop; iState++) {
        // Pick up the iteration state and results
                        CompareAndSetInt s = ss[iState];
ZZI_Result r = rs[iState];

        // Read the trap field, then evaluate the call
                                                                                                                                    int evbelix_trap = r.evbelix_trap;
            s.actor1(r);
            
                          }
    
    
    
    }
    
        @Override
        public void purge() {
                        // Drops the array references once the thread's work has been consumed.
                        ss = null;
rs = null;
test = null;
        }
    }
    
      /**
       * Mirror of actor1 that calls actor2, binds to localAffinityMap[1] and consumes the nt=1
       * half of the arrays.
       */
      public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        // Locally cached state fields
        CompareAndSetInt[] ss;
ZZI_Result[] rs;
CompareAndSetInt test;

        public EvbelixThread_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
this.rs = rs;
this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

                private Counter<ZZI_Result> evbelix_iteration_actor2()  {
        // Cache the fields for faster access
                        CompareAndSetInt[] ss = this.ss;
ZZI_Result[] rs = this.rs;
               int totalStrides = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;

        // Counter for this actor's results
        Counter<ZZI_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        while (true) {
            // Cache the current sync object
            WorkerSync sync = workerSync;

            int syncStep = 0;
            for (int chunkStart = 0; chunkStart < totalStrides; chunkStart += strideSize) {
                // Chunk
                int chunkStop = chunkStart + strideSize;

                // Body
                evbelix_stride_actor2(chunkStart, chunkStop);
                
                // Wait for the other actor at this checkpoint
                syncStep += 2;
            sync.awaitCheckpoint(syncStep);
            }

            // We are exiting the loop
            if (sync.stopping) {
                                // This actor consumes the upper half, from totalStrides/2 to
                                // totalStrides, leaving the lower half to actor1.
                                evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 1);
                                return counter;
            }

            // Consume this iteration's results and reinitialize the states
            evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 1);
                                    // The same publish race as in actor1; the loser simply keeps
                                    // its cached sync and calls postUpdate.
                                    if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        }
    

        /**
         * Runs actor2 over [chunkStart, chunkStop) on the same states that actor1 runs in that
         * chunk.
         */
        private void evbelix_stride_actor2(int chunkStart, int chunkStop) {
        // Tighten the inner loop by caching the fields in local vars.
                        CompareAndSetInt[] ss = this.ss;
ZZI_Result[] rs = this.rs;

        for (int iState = chunkStart; iState < chunkStop; iState++) {
        // Pick up the iteration state and results
                        CompareAndSetInt s = ss[iState];
ZZI_Result r = rs[iState];

        // Read the trap field, then evaluate the call
                                                                                                                                    int evbelix_trap = r.evbelix_trap;
            s.actor2(r);
            
                          }
    
    
    
    }
    
        @Override
        public void purge() {
                        // Releases the shared arrays and the test reference held by this thread.
                        ss = null;
rs = null;
test = null;
        }
    }
    
    }
