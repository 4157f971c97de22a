/*
 * Runs one four-actor concurrency test class under a harness: four threads each call their own
 * actor method on every element of a shared array of test instances, and an arbiter then folds
 * each instance's final state into a result that is counted. internalRun builds the arrays,
 * creates a WorkerSync for four parties, starts the threads, sleeps for the configured time and
 * raises control.stopping. The threads repeat rounds over all strides, and at each round end every
 * thread consumes its own quarter of the array. sanityCheck runs first: one instance on four plain
 * threads, then a sizing pass through a resource estimator.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class S1__S1_L2__S1_L2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {

    /**
     * Shared by all four actor threads for the current round. It is volatile so that a replacement
     * installed by one actor at a round end is seen by the others when they reread it at the top
     * of their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S1_L2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception from an actor method
        // propagates before any stride sizing happens.
        evbelix_sanityCheck_API(counter);

        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single shared instance. evbelix_sanityCheck_API passes t as null,
     * and internalRun reads only s.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

    S1__S1_L2__S1_L2__S2_Test t;

    S1__S1_L2__S1_L2__S2_Test s;

    IIII_Result r;

    public EvbelixThread_APICheck_actor1(S1__S1_L2__S1_L2__S2_Test t, S1__S1_L2__S1_L2__S2_Test s, IIII_Result r) {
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
        // Clearing the references lets the instance and result be collected while the thread
        // object itself is still reachable.
        t = null;
        s = null;
        r = null;
    }
  }

    /**
     * Runs actor2 once, handing it the shared result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

    S1__S1_L2__S1_L2__S2_Test t;

    S1__S1_L2__S1_L2__S2_Test s;

    IIII_Result r;

    public EvbelixThread_APICheck_actor2(S1__S1_L2__S1_L2__S2_Test t, S1__S1_L2__S1_L2__S2_Test s, IIII_Result r) {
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
     * Runs actor3 once, handing it the same shared result object as actor2.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

    S1__S1_L2__S1_L2__S2_Test t;

    S1__S1_L2__S1_L2__S2_Test s;

    IIII_Result r;

    public EvbelixThread_APICheck_actor3(S1__S1_L2__S1_L2__S2_Test t, S1__S1_L2__S1_L2__S2_Test s, IIII_Result r) {
        super("EvbelixThread_APICheck_actor3");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        s.actor3(r);
    }
    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
  }

    /**
     * Runs actor4 once; like actor1, it passes no result to the actor method.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

    S1__S1_L2__S1_L2__S2_Test t;

    S1__S1_L2__S1_L2__S2_Test s;

    IIII_Result r;

    public EvbelixThread_APICheck_actor4(S1__S1_L2__S1_L2__S2_Test t, S1__S1_L2__S1_L2__S2_Test s, IIII_Result r) {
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
     * Smoke test: all four actors run concurrently on one fresh instance and result, then arbiter
     * fills the result, which is recorded once in the counter.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        S1__S1_L2__S1_L2__S2_Test test = new S1__S1_L2__S1_L2__S2_Test();
        IIII_Result r = new IIII_Result();
        // t is null because none of the APICheck threads reads it; they use only s and r.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in start order, and the first stored throwable in that order is
        // rethrown. If t1 failed, t2 to t4 are neither joined nor checked.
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
        // arbiter runs only after all four joins, so by the join happens-before rule it sees every
        // actor's writes to the instance.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the bytes that AllocProfileSupport
     * reports as allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

    S1__S1_L2__S1_L2__S2_Test[] ss;

    IIII_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        // Sampled only around the actor loop, so building the thread and the arrays is not counted
        // in this delta.
        long start = AllocProfileSupport.getAllocatedBytes();

        evbelix_check_actor1(ss, rs, size);

        return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor1(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor1 probe, but passes rs[i] to actor2 for each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

    S1__S1_L2__S1_L2__S2_Test[] ss;

    IIII_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long start = AllocProfileSupport.getAllocatedBytes();

        evbelix_check_actor2(ss, rs, size);

        return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor2(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            // Index i pairs instance ss[i] with result rs[i]; both arrays must hold at least size
            // entries.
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
     * Same as the actor2 probe, but calls actor3 with rs[i].
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

    S1__S1_L2__S1_L2__S2_Test[] ss;

    IIII_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long start = AllocProfileSupport.getAllocatedBytes();

        evbelix_check_actor3(ss, rs, size);

        return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor3(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor3(rs[i]);
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
  }

    /**
     * Same as the actor1 probe, but calls actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

    S1__S1_L2__S1_L2__S2_Test[] ss;

    IIII_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long start = AllocProfileSupport.getAllocatedBytes();

        evbelix_check_actor4(ss, rs, size);

        return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor4(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
 * Sizing probe handed to config.adjustStrideCount. Each runWith builds size fresh instances, runs
 * the four actors over them concurrently, arbitrates and counts them, and adds allocation and
 * elapsed-time totals into the caller's results array.
 */
private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

    /**
     * Probe outcomes are recorded into the same counter that sanityCheck received.
     */
    final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
        this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] results) {
        // Time and allocation are sampled before the arrays are built, so both totals include
        // constructing the size instances and results.
        long t_before = System.nanoTime();
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

        // Filled index by index so that ss[i] and rs[i] always belong together.
        S1__S1_L2__S1_L2__S2_Test[] ss = new S1__S1_L2__S1_L2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            S1__S1_L2__S1_L2__S2_Test test = new S1__S1_L2__S1_L2__S2_Test();
            rs[i] = new IIII_Result();
            ss[i] = test;
        }

        LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Each join has its own try, so an interrupt while waiting on one thread does not skip the
        // later joins; that thread's result is then not added.
        try {
            t1.join();
            // results[0] collects bytes: first each thread's actor-loop delta, then the whole-run
            // delta at the end. For example, thread deltas of 100, 200, 0 and 50 and a run delta
            // of 4000 add 4350.
            results[0] += t1.result();
            t1.purge();
        } catch (InterruptedException e) { /* does nothing */ }
        try {
            t2.join();
            results[0] += t2.result();
            t2.purge();
        } catch (InterruptedException e) { /* does nothing */ }
        try {
            t3.join();
            results[0] += t3.result();
            t3.purge();
        } catch (InterruptedException e) { /* does nothing */ }
        try {
            t4.join();
            results[0] += t4.result();
            t4.purge();
        } catch (InterruptedException e) { /* does nothing */ }

        // Arbitration happens only after the joins, so each result reflects all four actors'
        // writes to its instance.
        for (int i = 0; i < size; i++) {
            ss[i].arbiter(rs[i]);
        }

        for (int i = 0; i < size; i++) {
            counter.record(rs[i], 1);
        }

        long t_after = System.nanoTime();
        long endAlloc = AllocProfileSupport.getAllocatedBytes();

        results[0] += endAlloc - startAlloc;
        // Both slots use +=, so repeated runWith calls with the same array accumulate totals;
        // results[1] holds nanoseconds.
        results[1] += t_after   - t_before;
    }
}

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // The estimator records into the counter given to sanityCheck.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every actor walks all len entries in strides of strideSize. For example, strideSize 256
        // and strideCount 4 give len 1024 and four checkpoints per round.
        int len = config.strideSize * config.strideCount;
        S1__S1_L2__S1_L2__S2_Test[] ss = new S1__S1_L2__S1_L2__S2_Test[len];
        IIII_Result[] rs = new IIII_Result[len];
        for (int i = 0; i < len; i++) {
            S1__S1_L2__S1_L2__S2_Test test = new S1__S1_L2__S1_L2__S2_Test();
            rs[i] = new IIII_Result();
            ss[i] = test;
        }

        // Created before any actor starts, with stopping false and four parties, so the first
        // round always ends with a reinit rather than a final consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Each later WorkerSync copies this flag when it is created at a round end, so it must be
        // false before the actors start.
        control.stopping = false;
        // Any exception from tryBind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // All four threads share the same ss and rs arrays, and t is passed as null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, and stopping is raised as soon as the threads
        // have been started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue stopping
            }
        }

        // Actors never read this flag directly; it reaches them through the next WorkerSync
        // created at a round end. Rounds whose WorkerSync was created before the flag was set
        // still end with a reinit, and the first round whose WorkerSync was created after it ends
        // with the final consume.
        control.stopping = true;
        // The threads are returned while still running; each leaves its loop after its final
        // consume.
        return threads;
    }

    /**
     * Arbitrates and records quarter nn of the arrays without resetting anything; each actor calls
     * it once, after its last round.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter, S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test t, int len, int nn) {
        // Bounds run from nn*len/4 up to, but not including, (nn+1)*len/4. With len 10 the
        // quarters are [0,2), [2,5), [5,7) and [7,10), so nn 0 to 3 cover every index exactly once
        // even when len is not a multiple of 4.
        int slice = nn * len / 4;
        for (int i = slice,
             max = (nn + 1) * len / 4; i < max; i++) {
            IIII_Result r = rs[i];
            S1__S1_L2__S1_L2__S2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * This is the same slice split as evbelix_ni_consume_final. After recording, it zeroes the
     * test fields and result fields so the next round starts from a known state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter, S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test t, int len, int nn) {
        int slice = nn * len / 4;
        for (int i = slice,
             max = (nn + 1) * len / 4; i < max; i++) {
            IIII_Result r = rs[i];
            S1__S1_L2__S1_L2__S2_Test s = ss[i];
            s.arbiter(r);
            // The instance is reset only after arbiter has read its state into r.
            s.x1 = 0;
            s.x2 = 0;
    counter.record(r, 1);
            // record must stay before these writes so that it sees the arbitrated values rather
            // than zeros.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
    }
}
  /**
   * Long-running actor1 worker. As an inner class it reads the runner's config, control and
   * workerSync. It repeats rounds over the shared arrays until a round's WorkerSync reports
   * stopping, then returns its own Counter holding the outcomes of quarter 0.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

    S1__S1_L2__S1_L2__S2_Test[] ss;

    IIII_Result[] rs;

    S1__S1_L2__S1_L2__S2_Test t;

    public EvbelixThread_actor1(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test t) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
        // Recomputed from config, so it must equal the len that internalRun used to size ss and
        // rs.
        int ssLen = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
            // Each actor binds to its own slot of localAffinityMap: index 0 here, and 1 to 3 for
            // the other actors.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
        }
        // Run all strides, meeting the other actors at a checkpoint after each one
        int i = 0;
        while (true) {
            // Read once per round, so all strides and the stopping test use the same WorkerSync
            // even if another actor installs a new one meanwhile.
            WorkerSync state = workerSync;
            int checkpoint = 0;
            for (i = 0; i < ssLen; i += stride) {
                evbelix_stride_actor1(i, i + stride);
                // Checkpoint targets grow by 4 per stride, matching the four parties given to
                // WorkerSync; after the third stride the target is 12.
                checkpoint += 4;
                state.awaitCheckpoint(checkpoint);
            }
            // This flag belongs to the round's WorkerSync and was fixed when that object was
            // created.
            if (state.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, t, ssLen, 0);
                break;
            } else {
                // Each actor resets only its own quarter, so the four together cover every entry
                // once per round.
                evbelix_consume_reinit(counter, ss, rs, t, ssLen, 0);
                // When tryStartUpdate returns true, this actor installs the next WorkerSync,
                // copying control.stopping into it. postUpdate is called whether or not it did.
                if (state.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                state.postUpdate();
            }
        }
        return counter;
    }

      /**
       * Runs actor1 on entries from stridePos up to, but not including, strideNext. Because ssLen
       * is a whole number of strides, strideNext never exceeds ssLen.
       */
      private void evbelix_stride_actor1(int stridePos, int strideNext) {
        S1__S1_L2__S1_L2__S2_Test[] ss_local = this.ss;
        IIII_Result[] rs_local = this.rs;
        for (int itr = stridePos; itr < strideNext; itr++) {
            S1__S1_L2__S1_L2__S2_Test s = ss_local[itr];
            s.actor1();
        }
      }
      @Override
      public void purge() {
          ss = null;
          rs = null;
          t = null;
      }
  }

  /**
   * actor2 worker: same round structure as actor1, but it passes each instance its paired result
   * and consumes quarter 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

    S1__S1_L2__S1_L2__S2_Test[] ss;

    IIII_Result[] rs;

    S1__S1_L2__S1_L2__S2_Test t;

    public EvbelixThread_actor2(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test t) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
        int ssLen = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
            // Uses affinity slot 1.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
        }
        // Run all strides, meeting the other actors at a checkpoint after each one
        int i = 0;
        while (true) {
            WorkerSync state = workerSync;
            int checkpoint = 0;
            for (i = 0; i < ssLen; i += stride) {
                evbelix_stride_actor2(i, i + stride);
                checkpoint += 4;
                state.awaitCheckpoint(checkpoint);
            }
            if (state.stopping) {
                // Quarter 1 covers indexes from len/4 up to 2*len/4.
                evbelix_ni_consume_final(counter, ss, rs, t, ssLen, 1);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, t, ssLen, 1);
                if (state.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                state.postUpdate();
            }
        }
        return counter;
    }

      private void evbelix_stride_actor2(int stridePos, int strideNext) {
        S1__S1_L2__S1_L2__S2_Test[] ss_local = this.ss;
        IIII_Result[] rs_local = this.rs;
        for (int itr = stridePos; itr < strideNext; itr++) {
            S1__S1_L2__S1_L2__S2_Test s = ss_local[itr];
            // actor2 takes the result paired with its instance, so rs[itr] must line up with
            // ss[itr].
            IIII_Result r = rs_local[itr];
            int evbelix_trap = r.evbelix_trap;
            s.actor2(r);
        }
      }
      @Override
      public void purge() {
          // Dropping the array references lets the shared arrays be collected once every holder
          // has released them.
          ss = null;
          rs = null;
          t = null;
      }
  }

  /**
   * actor3 worker: same round structure as actor2, passing the paired result, but it consumes
   * quarter 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

    S1__S1_L2__S1_L2__S2_Test[] ss;

    IIII_Result[] rs;

    S1__S1_L2__S1_L2__S2_Test t;

    public EvbelixThread_actor3(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test t) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
        int ssLen = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
        }
        // Run all strides, meeting the other actors at a checkpoint after each one
        int i = 0;
        while (true) {
            WorkerSync state = workerSync;
            int checkpoint = 0;
            for (i = 0; i < ssLen; i += stride) {
                evbelix_stride_actor3(i, i + stride);
                checkpoint += 4;
                state.awaitCheckpoint(checkpoint);
            }
            if (state.stopping) {
                // Quarter 2 covers indexes from 2*len/4 up to 3*len/4.
                evbelix_ni_consume_final(counter, ss, rs, t, ssLen, 2);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, t, ssLen, 2);
                if (state.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                state.postUpdate();
            }
        }
        return counter;
    }

      private void evbelix_stride_actor3(int stridePos, int strideNext) {
        S1__S1_L2__S1_L2__S2_Test[] ss_local = this.ss;
        IIII_Result[] rs_local = this.rs;
        for (int itr = stridePos; itr < strideNext; itr++) {
            S1__S1_L2__S1_L2__S2_Test s = ss_local[itr];
            IIII_Result r = rs_local[itr];
            int evbelix_trap = r.evbelix_trap;
            // actor3 also receives the result paired with the instance at the same index.
            s.actor3(r);
        }
      }
      @Override
      public void purge() {
          ss = null;
          rs = null;
          t = null;
      }
  }

  /**
   * actor4 worker: same round structure as actor1, with no result argument, and it consumes the
   * last quarter.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

    S1__S1_L2__S1_L2__S2_Test[] ss;

    IIII_Result[] rs;

    S1__S1_L2__S1_L2__S2_Test t;

    public EvbelixThread_actor4(S1__S1_L2__S1_L2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S1_L2__S2_Test t) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
        int ssLen = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
            // Uses affinity slot 3, so localAffinityMap needs at least four entries when
            // localAffinity is on.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
        }
        // Run all strides, meeting the other actors at a checkpoint after each one
        int i = 0;
        while (true) {
            WorkerSync state = workerSync;
            int checkpoint = 0;
            for (i = 0; i < ssLen; i += stride) {
                evbelix_stride_actor4(i, i + stride);
                checkpoint += 4;
                state.awaitCheckpoint(checkpoint);
            }
            if (state.stopping) {
                // Quarter 3 ends exactly at len, since 4*len/4 equals len, so no trailing entry is
                // left unconsumed.
                evbelix_ni_consume_final(counter, ss, rs, t, ssLen, 3);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, t, ssLen, 3);
                // Any of the four actors may be the one that installs the next WorkerSync; the
                // code does not favour a particular one.
                if (state.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                state.postUpdate();
            }
        }
        return counter;
    }

      private void evbelix_stride_actor4(int stridePos, int strideNext) {
        S1__S1_L2__S1_L2__S2_Test[] ss_local = this.ss;
        IIII_Result[] rs_local = this.rs;
        for (int itr = stridePos; itr < strideNext; itr++) {
            S1__S1_L2__S1_L2__S2_Test s = ss_local[itr];
            // Like actor1, actor4 takes no result, so this loop reads only ss.
            s.actor4();
        }
      }
      @Override
      public void purge() {
          // Clearing t as well leaves this thread holding no test objects after it is purged.
          ss = null;
          rs = null;
          t = null;
      }
  }

}
