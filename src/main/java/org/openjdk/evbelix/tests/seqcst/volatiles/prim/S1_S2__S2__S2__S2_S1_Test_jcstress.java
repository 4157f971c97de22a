/*
 * Runs a four-thread concurrency test over arrays of S1_S2__S2__S2__S2_S1_Test instances and
 * tallies each instance's II_Result outcome in a Counter. sanityCheck first runs every actor once
 * on a single instance and rethrows any failure. It then hands a TestResourceEstimator to the
 * config, which sizes the strides from measured allocation and time. internalRun fills the shared
 * arrays, starts four CounterThreads and raises control.stopping after config.time milliseconds.
 * Each worker applies its own actor to every instance stride by stride, meeting the others at
 * WorkerSync checkpoints. After each full pass it calls arbiter on its quarter of the instances
 * and records the results; unless stopping, it resets that quarter, and one worker installs a
 * fresh WorkerSync carrying the current stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * The worker classes below are non-static inner classes, so they reach this runner's config,
 * control and current workerSync.
 */
public final class S1_S2__S2__S2__S2_S1_Test_jcstress extends Runner<II_Result> {

    /**
     * Volatile because any worker may replace it between passes, and the others must see the new
     * object at the start of their next pass. Each worker copies it into a local once per pass, so
     * a single pass uses one WorkerSync throughout.
     */
    volatile WorkerSync workerSync;

    public S1_S2__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

/**
 * Runs actor1 once on the shared instance s for the API check; purge clears all three references
 * after the thread has been joined.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1_S2__S2__S2__S2_S1_Test t;
    S1_S2__S2__S2__S2_S1_Test s;
    II_Result r;
    public EvbelixThread_APICheck_actor1(S1_S2__S2__S2__S2_S1_Test t, S1_S2__S2__S2__S2_S1_Test s, II_Result r) {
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
    public void purge() { t = null; s = null; r = null; }
}

/**
 * Same as EvbelixThread_APICheck_actor1, but calls actor2.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1_S2__S2__S2__S2_S1_Test t;
    S1_S2__S2__S2__S2_S1_Test s;
    II_Result r;
    public EvbelixThread_APICheck_actor2(S1_S2__S2__S2__S2_S1_Test t, S1_S2__S2__S2__S2_S1_Test s, II_Result r) {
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
    public void purge() { t = null; s = null; r = null; }
}

/**
 * Same as EvbelixThread_APICheck_actor1, but calls actor3.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1_S2__S2__S2__S2_S1_Test t;
    S1_S2__S2__S2__S2_S1_Test s;
    II_Result r;
    public EvbelixThread_APICheck_actor3(S1_S2__S2__S2__S2_S1_Test t, S1_S2__S2__S2__S2_S1_Test s, II_Result r) {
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
    public void purge() { t = null; s = null; r = null; }
}

/**
 * Same as EvbelixThread_APICheck_actor1, but calls actor4.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    S1_S2__S2__S2__S2_S1_Test t;
    S1_S2__S2__S2__S2_S1_Test s;
    II_Result r;
    public EvbelixThread_APICheck_actor4(S1_S2__S2__S2__S2_S1_Test t, S1_S2__S2__S2__S2_S1_Test s, II_Result r) {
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
    public void purge() { t = null; s = null; r = null; }
}

    /**
     * Runs all four actors concurrently on one instance and checks each thread's throwable in
     * actor order, so a failure in actor1 is reported ahead of one in a later actor. Only when all
     * four finish cleanly does arbiter fill r, and that single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        final S1_S2__S2__S2__S2_S1_Test s = new S1_S2__S2__S2__S2_S1_Test();
        final II_Result r = new II_Result();

        VoidThread evbelixThread_APICheck_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread evbelixThread_APICheck_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread evbelixThread_APICheck_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread evbelixThread_APICheck_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors can overlap on the same
        // instance.
        evbelixThread_APICheck_actor1.start();
        evbelixThread_APICheck_actor2.start();
        evbelixThread_APICheck_actor3.start();
        evbelixThread_APICheck_actor4.start();

        evbelixThread_APICheck_actor1.join();
        if (evbelixThread_APICheck_actor1.throwable() != null) {
            throw evbelixThread_APICheck_actor1.throwable();
        }
        evbelixThread_APICheck_actor1.purge();
        evbelixThread_APICheck_actor2.join();
        if (evbelixThread_APICheck_actor2.throwable() != null) {
            throw evbelixThread_APICheck_actor2.throwable();
        }
        evbelixThread_APICheck_actor2.purge();
        evbelixThread_APICheck_actor3.join();
        if (evbelixThread_APICheck_actor3.throwable() != null) {
            throw evbelixThread_APICheck_actor3.throwable();
        }
        evbelixThread_APICheck_actor3.purge();
        evbelixThread_APICheck_actor4.join();
        if (evbelixThread_APICheck_actor4.throwable() != null) {
            throw evbelixThread_APICheck_actor4.throwable();
        }
        evbelixThread_APICheck_actor4.purge();

        // arbiter runs only after every join has returned, so it sees the instance after all four
        // actors have finished.
        s.arbiter(r);
        counter.record(r, 1);
    }

/**
 * Runs actor1 over the first length instances for resource sizing. It returns the difference in
 * AllocProfileSupport.getAllocatedBytes() taken before and after the loop; for example, readings
 * of 1000 and 1640 give 640.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    int length;
    public EvbelixThread_ResourceCheck_actor1(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int length) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.length = length;
    }
    @Override
    public long internalRun() {
        long memStart = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, length);
        return AllocProfileSupport.getAllocatedBytes() - memStart;
    }
    private void evbelix_check_actor1(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int length) {
        for (int i = 0; i < length; i++) {
            ss[i].actor1();
        }
    }
    @Override
    public void purge() { ss = null; rs = null; }
}

/**
 * Same as EvbelixThread_ResourceCheck_actor1, but calls actor2.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    int length;
    public EvbelixThread_ResourceCheck_actor2(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int length) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.length = length;
    }
    @Override
    public long internalRun() {
        long memStart = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, length);
        return AllocProfileSupport.getAllocatedBytes() - memStart;
    }
    private void evbelix_check_actor2(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int length) {
        for (int i = 0; i < length; i++) {
            ss[i].actor2();
        }
    }
    @Override
    public void purge() { ss = null; rs = null; }
}

/**
 * Same as EvbelixThread_ResourceCheck_actor1, but calls actor3.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    int length;
    public EvbelixThread_ResourceCheck_actor3(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int length) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.length = length;
    }
    @Override
    public long internalRun() {
        long memStart = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, length);
        return AllocProfileSupport.getAllocatedBytes() - memStart;
    }
    private void evbelix_check_actor3(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int length) {
        for (int i = 0; i < length; i++) {
            ss[i].actor3();
        }
    }
    @Override
    public void purge() { ss = null; rs = null; }
}

/**
 * Same as EvbelixThread_ResourceCheck_actor1, but calls actor4.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    int length;
    public EvbelixThread_ResourceCheck_actor4(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int length) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.length = length;
    }
    @Override
    public long internalRun() {
        long memStart = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, length);
        return AllocProfileSupport.getAllocatedBytes() - memStart;
    }
    private void evbelix_check_actor4(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int length) {
        for (int i = 0; i < length; i++) {
            ss[i].actor4();
        }
    }
    @Override
    public void purge() { ss = null; rs = null; }
}

    /**
     * Estimator passed to config.adjustStrideCount. Each runWith call does one full run over len
     * fresh instances and adds its cost into values. It also records every outcome into counter,
     * so sizing runs add to the results as well.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;
        public TestResourceEstimator(Counter<II_Result> counter) { this.counter = counter; }

        /**
         * values[0] gathers bytes and values[1] gathers nanoseconds; both are added to rather than
         * overwritten, so several calls accumulate. values[0] receives each worker's own
         * allocation plus this method's start-to-end allocation difference, and that difference
         * also covers building the arrays and recording results.
         */
        @Override
        public void runWith(int len, long[] values) {
            // Timing and allocation are read before the arrays are built, so setup cost is counted
            // too.
            long startNanos = System.nanoTime();
            long startMemory = AllocProfileSupport.getAllocatedBytes();

            final S1_S2__S2__S2__S2_S1_Test[] ss = new S1_S2__S2__S2__S2_S1_Test[len];
            final II_Result[] rs = new II_Result[len];
            for (int i = 0; i < len; i++) {
                S1_S2__S2__S2__S2_S1_Test s = new S1_S2__S2__S2__S2_S1_Test();
                II_Result r = new II_Result();

                rs[i] = r;
                ss[i] = s;
            }

            // All four threads get the same ss array and the same len, so every instance is run by
            // every actor.
            LongThread evbelixThread_ResourceCheck_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, len);
            LongThread evbelixThread_ResourceCheck_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, len);
            LongThread evbelixThread_ResourceCheck_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, len);
            LongThread evbelixThread_ResourceCheck_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, len);

            evbelixThread_ResourceCheck_actor1.start();
            evbelixThread_ResourceCheck_actor2.start();
            evbelixThread_ResourceCheck_actor3.start();
            evbelixThread_ResourceCheck_actor4.start();

            // If a join is interrupted, that thread's allocation is not added and its purge is
            // skipped, but the following joins still proceed.
            try {
                evbelixThread_ResourceCheck_actor1.join();
                values[0] += evbelixThread_ResourceCheck_actor1.result();
                evbelixThread_ResourceCheck_actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                evbelixThread_ResourceCheck_actor2.join();
                values[0] += evbelixThread_ResourceCheck_actor2.result();
                evbelixThread_ResourceCheck_actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                evbelixThread_ResourceCheck_actor3.join();
                values[0] += evbelixThread_ResourceCheck_actor3.result();
                evbelixThread_ResourceCheck_actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                evbelixThread_ResourceCheck_actor4.join();
                values[0] += evbelixThread_ResourceCheck_actor4.result();
                evbelixThread_ResourceCheck_actor4.purge();
            } catch (InterruptedException e) {
            }

            // arbiter is called only after all joins, and outcomes are recorded in a separate pass
            // once every instance has been judged.
            for (int i = 0; i < len; i++) {
                S1_S2__S2__S2__S2_S1_Test s = ss[i];
                II_Result r = rs[i];
                s.arbiter(r);
            }
            for (int i = 0; i < len; i++) {
                counter.record(rs[i], 1);
            }
            long endNanos = System.nanoTime();
            long endMemory = AllocProfileSupport.getAllocatedBytes();

            // Worked example: worker results of 100, 200, 300 and 400 plus a start-to-end
            // difference of 5000 add 6000 to values[0].
            values[0] += (endMemory - startMemory);
            values[1] += (endNanos - startNanos);
        }
    }

    /**
     * How many runWith calls happen, and with which len, is decided inside
     * config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        TestResourceEstimator testResourceEstimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(testResourceEstimator);
    }

    /**
     * Sets up one run and returns the started workers without joining them; each worker yields its
     * Counter when it finishes. The method returns only after the sleep, once control.stopping is
     * true.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Total instances per pass: with strideSize 3 and strideCount 4 this is 12, walked in 4
        // strides of 3.
        final int locLengthSize = config.strideSize * config.strideCount;

        // The arrays are built once and reused across passes; evbelix_consume_reinit zeroes fields
        // in place instead of allocating new objects.
        final S1_S2__S2__S2__S2_S1_Test[] ss = new S1_S2__S2__S2__S2_S1_Test[locLengthSize];
        final II_Result[] rs = new II_Result[locLengthSize];
        for (int i = 0; i < locLengthSize; i++) {
            ss[i] = new S1_S2__S2__S2__S2_S1_Test();
            rs[i] = new II_Result();
        }
        // Starts with stopping false and 4 parties, one per worker; the workers replace it at each
        // pass boundary.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Must be false before the workers start, because each replacement WorkerSync copies
        // control.stopping, and a true value would end the run after the next pass.
        control.stopping = false;

        // With local affinity, the runner thread tries to bind itself before starting the workers;
        // each worker then binds to its own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }
        ArrayList<CounterThread<II_Result>> collectors = new ArrayList<CounterThread<II_Result>>(4);
        // The third argument s is null; the consume methods assign it from ss before each use.
        collectors.add(new EvbelixThread_actor1(ss, rs, null));
        collectors.add(new EvbelixThread_actor2(ss, rs, null));
        collectors.add(new EvbelixThread_actor3(ss, rs, null));
        collectors.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<II_Result> collector : collectors) {
            collector.start();
        }
        // With config.time at zero or below there is no sleep, and stopping is raised right after
        // the workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read this flag directly. It reaches them only when a worker builds the
        // next WorkerSync, so each worker finishes at the end of the first pass that uses a
        // WorkerSync built after this assignment.
        control.stopping = true;
        return collectors;
    }

/**
 * Final-pass consumer: worker evbelix_myIndex calls arbiter on its quarter of the instances and
 * records the results without resetting anything, since no pass follows. The bounds use integer
 * division: for locLengthSize 10, indexes 0 to 3 get [0,2), [2,5), [5,7) and [7,10), which tile
 * the array with no gap or overlap.
 */
public static void evbelix_ni_consume_final(Counter<II_Result> evbelix_consumer, S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test s, int locLengthSize, int evbelix_myIndex) {
    int ILim = (evbelix_myIndex + 1) * locLengthSize / 4;
    for (int i = evbelix_myIndex * locLengthSize / 4; i < ILim; i++) {
        II_Result r = rs[i];
        s = ss[i];
        s.arbiter(r);
        evbelix_consumer.record(r, 1);
    }
}

/**
 * Between-pass consumer with the same quarter split as evbelix_ni_consume_final. After recording
 * each outcome, it zeroes the instance's x1 and x2 and the result's r1 and r2, so the next pass
 * starts every instance from zero. Each worker resets only its own quarter, and the four quarters
 * together cover every instance once.
 */
public static void evbelix_consume_reinit(Counter<II_Result> evbelix_consumer, S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test s, int locLengthSize, int evbelix_myIndex) {
    int ILim = (evbelix_myIndex + 1) * locLengthSize / 4;
    for (int i = evbelix_myIndex * locLengthSize / 4; i < ILim; i++) {
        II_Result r = rs[i];
        s = ss[i];
        // arbiter is called before x1 and x2 are cleared, and record receives r before r1 and r2
        // are zeroed.
        s.arbiter(r);
        s.x1 = 0;
        s.x2 = 0;
        evbelix_consumer.record(r, 1);
        r.r1 = 0;
        r.r2 = 0;
    }
}


/**
 * Worker for actor1, which uses index 0 in both the quarter split and the affinity map. It repeats
 * passes until the WorkerSync of a finished pass reports stopping, then returns its Counter.
 */
public class EvbelixThread_actor1 extends CounterThread<II_Result> {
    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    S1_S2__S2__S2__S2_S1_Test s;

    public EvbelixThread_actor1(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test s) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<II_Result> evbelix_iteration_actor1() {
        final int locLengthSize = config.strideSize * config.strideCount;
        final int locStrideSize = config.strideSize;

        // Only this worker records into this Counter, and it is the value internalRun hands back.
        Counter<II_Result> evbelix_consumer = new Counter<II_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        while (true) {
            // Read once per pass, so a replacement published by another worker mid-pass is not
            // used until the next pass.
            WorkerSync workerSync = S1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync;
            int checkpoint = 0;
            // The checkpoint target rises by 4, one step per worker, for each stride: with 4
            // strides the targets are 4, 8, 12 and 16.
            for (int ISome = 0; ISome < locLengthSize; ISome += locStrideSize) {
                evbelix_stride_actor1(ISome, ISome + locStrideSize);

                checkpoint += 4;
                workerSync.awaitCheckpoint(checkpoint);
            }

            // stopping comes from the WorkerSync of the pass just finished, and its value was
            // fixed when that object was built.
            if (workerSync.stopping) {
                evbelix_ni_consume_final(evbelix_consumer, ss, rs, s, locLengthSize, 0);
                return evbelix_consumer;
            }

            evbelix_consume_reinit(evbelix_consumer, ss, rs, s, locLengthSize, 0);

            // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
            // taking the current control.stopping. The write goes to the volatile field, so the
            // other workers pick it up at their next pass.
            if (workerSync.tryStartUpdate()) {
                S1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Every worker calls this on the WorkerSync of the finished pass, whether or not it
            // built the replacement.
            workerSync.postUpdate();
        }
    }

    /**
     * Bounds come from the stride loop: ISome is a multiple of strideSize below
     * strideSize*strideCount, so ILim never exceeds the array length.
     */
    private void evbelix_stride_actor1(int ISome, int ILim) {
        final S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int i = ISome; i < ILim; i++) {
            ss[i].actor1();
        }
    }

    /**
     * Drops this worker's references to the shared arrays and to s.
     */
    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }

}

/**
 * Same pass loop as EvbelixThread_actor1, but it runs actor2, binds to localAffinityMap[1] and
 * consumes quarter index 1.
 */
public class EvbelixThread_actor2 extends CounterThread<II_Result> {
    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    S1_S2__S2__S2__S2_S1_Test s;

    public EvbelixThread_actor2(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<II_Result> evbelix_iteration_actor2() {
        final int locLengthSize = config.strideSize * config.strideCount;
        final int locStrideSize = config.strideSize;

        Counter<II_Result> evbelix_consumer = new Counter<II_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        while (true) {
            WorkerSync workerSync = S1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync;
            int checkpoint = 0;
            for (int ISome = 0; ISome < locLengthSize; ISome += locStrideSize) {
                evbelix_stride_actor2(ISome, ISome + locStrideSize);

                checkpoint += 4;
                workerSync.awaitCheckpoint(checkpoint);
            }

            if (workerSync.stopping) {
                // Index 1 selects the second quarter, from locLengthSize/4 up to
                // 2*locLengthSize/4.
                evbelix_ni_consume_final(evbelix_consumer, ss, rs, s, locLengthSize, 1);
                return evbelix_consumer;
            }

            evbelix_consume_reinit(evbelix_consumer, ss, rs, s, locLengthSize, 1);

            // Whichever of the four workers wins tryStartUpdate builds the replacement, so this
            // may or may not be the thread that does it.
            if (workerSync.tryStartUpdate()) {
                S1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
    }

    private void evbelix_stride_actor2(int ISome, int ILim) {
        final S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int i = ISome; i < ILim; i++) {
            ss[i].actor2();
        }
    }

    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }

}

/**
 * Same pass loop as EvbelixThread_actor1, but it runs actor3, binds to localAffinityMap[2] and
 * consumes quarter index 2.
 */
public class EvbelixThread_actor3 extends CounterThread<II_Result> {
    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    S1_S2__S2__S2__S2_S1_Test s;

    public EvbelixThread_actor3(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<II_Result> evbelix_iteration_actor3() {
        final int locLengthSize = config.strideSize * config.strideCount;
        final int locStrideSize = config.strideSize;

        Counter<II_Result> evbelix_consumer = new Counter<II_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }

        while (true) {
            WorkerSync workerSync = S1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync;
            int checkpoint = 0;
            for (int ISome = 0; ISome < locLengthSize; ISome += locStrideSize) {
                evbelix_stride_actor3(ISome, ISome + locStrideSize);

                checkpoint += 4;
                workerSync.awaitCheckpoint(checkpoint);
            }

            if (workerSync.stopping) {
                // Index 2 selects the third quarter, from 2*locLengthSize/4 up to
                // 3*locLengthSize/4.
                evbelix_ni_consume_final(evbelix_consumer, ss, rs, s, locLengthSize, 2);
                return evbelix_consumer;
            }

            evbelix_consume_reinit(evbelix_consumer, ss, rs, s, locLengthSize, 2);

            if (workerSync.tryStartUpdate()) {
                S1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
    }

    private void evbelix_stride_actor3(int ISome, int ILim) {
        final S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int i = ISome; i < ILim; i++) {
            ss[i].actor3();
        }
    }

    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }

}

/**
 * Same pass loop as EvbelixThread_actor1, but it runs actor4, binds to localAffinityMap[3] and
 * consumes quarter index 3.
 */
public class EvbelixThread_actor4 extends CounterThread<II_Result> {
    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    S1_S2__S2__S2__S2_S1_Test s;

    public EvbelixThread_actor4(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test s) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<II_Result> evbelix_iteration_actor4() {
        final int locLengthSize = config.strideSize * config.strideCount;
        final int locStrideSize = config.strideSize;

        Counter<II_Result> evbelix_consumer = new Counter<II_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }

        while (true) {
            WorkerSync workerSync = S1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync;
            int checkpoint = 0;
            for (int ISome = 0; ISome < locLengthSize; ISome += locStrideSize) {
                evbelix_stride_actor4(ISome, ISome + locStrideSize);

                checkpoint += 4;
                workerSync.awaitCheckpoint(checkpoint);
            }

            if (workerSync.stopping) {
                // Index 3 selects the last quarter, whose upper bound 4*locLengthSize/4 equals
                // locLengthSize, so the final element is always covered.
                evbelix_ni_consume_final(evbelix_consumer, ss, rs, s, locLengthSize, 3);
                return evbelix_consumer;
            }

            evbelix_consume_reinit(evbelix_consumer, ss, rs, s, locLengthSize, 3);

            if (workerSync.tryStartUpdate()) {
                S1_S2__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            workerSync.postUpdate();
        }
    }

    /**
     * Same bounds rule as the other stride methods, applied with actor4.
     */
    private void evbelix_stride_actor4(int ISome, int ILim) {
        final S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int i = ISome; i < ILim; i++) {
            ss[i].actor4();
        }
    }

    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }

}


}
