/*
 * Drives a four-thread stress run over arrays of L1_L1__S1__S1__S1_L1_Test instances and tallies
 * each instance's LLLL_Result into Counters. sanityCheck first runs the four actor methods once on
 * a single instance, then hands a resource estimator to config.adjustStrideCount. internalRun then
 * builds strideSize × strideCount instance/result pairs and starts four CounterThreads that sweep
 * the whole array stride by stride with their own actor method. Between rounds the workers share
 * one volatile WorkerSync. Each worker scores and resets only its own quarter of the array, and
 * the run ends once a WorkerSync created after control.stopping was set reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Runner bound to LLLL_Result; config and control come from the Runner superclass and are read by
 * the inner worker classes.
 */
public final class L1_L1__S1__S1__S1_L1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Read by every worker at the start of each round and replaced between rounds; it is volatile
     * so all four workers see the replacement.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S1__S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * One-shot thread for the API check that calls actor1 with the shared result; the three
     * classes below differ only in which actor they call and whether it receives the result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread{
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r){
            super("EvbelixThread_APICheck_actor1");
            this.t=t;
            this.s=s;
            this.r=r;
        }

        /**
         * Runs on the started thread; any throwable is left for the caller to fetch through
         * throwable() after join.
         */
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the thread's references once its outcome has been checked.
         */
        public void purge(){
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread{
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r){
            super("EvbelixThread_APICheck_actor2");
            this.t=t;
            this.s=s;
            this.r=r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge(){
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread{
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r){
            super("EvbelixThread_APICheck_actor3");
            this.t=t;
            this.s=s;
            this.r=r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge(){
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread{
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r){
            super("EvbelixThread_APICheck_actor4");
            this.t=t;
            this.s=s;
            this.r=r;
        }

        public void internalRun() {
            s.actor4(r);
        }

        public void purge(){
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs all four actors concurrently on one fresh instance and one result, then applies arbiter
     * and records that single outcome with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> cnt) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
        // The first constructor argument is passed as null here; only s and r are used by
        // internalRun.
        EvbelixThread_APICheck_actor1 evbelixThread_actor1 =  new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 evbelixThread_actor2 =  new EvbelixThread_APICheck_actor2(null, s, r);
        EvbelixThread_APICheck_actor3 evbelixThread_actor3 =  new EvbelixThread_APICheck_actor3(null, s, r);
        EvbelixThread_APICheck_actor4 evbelixThread_actor4 =  new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors may overlap in time.
        evbelixThread_actor1.start();
        evbelixThread_actor2.start();
        evbelixThread_actor3.start();
        evbelixThread_actor4.start();
        // Joins follow actor order, so when several actors throw, the throwable of the
        // lowest-numbered actor is rethrown and later threads are not joined or purged.
        evbelixThread_actor1.join();
        if (evbelixThread_actor1.throwable() != null) {
            throw evbelixThread_actor1.throwable();
        } else evbelixThread_actor1.purge();
        evbelixThread_actor2.join();
        if (evbelixThread_actor2.throwable() != null) {
            throw evbelixThread_actor2.throwable();
        } else evbelixThread_actor2.purge();
        evbelixThread_actor3.join();
        if (evbelixThread_actor3.throwable() != null) {
            throw evbelixThread_actor3.throwable();
        } else evbelixThread_actor3.purge();
        evbelixThread_actor4.join();
        if (evbelixThread_actor4.throwable() != null) {
            throw evbelixThread_actor4.throwable();
        } else evbelixThread_actor4.purge();
        // arbiter runs only after all four joins succeed, so it sees every actor's effects on s
        // and r.
        s.arbiter(r);
        cnt.record(r, 1);
    }
    /**
     * Resource-check worker that runs actor1 over every instance and reports the bytes it
     * allocated while doing so as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread{
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss=ss;
            this.rs=rs;
            this.size=size;
        }

        /**
         * Reads the allocation counter before and after the loop; for example, 1200 before and
         * 5200 after gives a result of 4000 bytes.
         */
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        /**
         * Walks indices 0 to size − 1, so both arrays must hold at least size elements.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++){
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Clears the array references after the result has been read; size is a primitive and
         * stays set.
         */
        public void purge(){
            ss=null;
            rs=null;
        }
    }

    /**
     * Same as the actor1 worker, but actor2 takes no result argument, so rs is held without being
     * read in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread{
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss=ss;
            this.rs=rs;
            this.size=size;
        }

        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++){
                ss[i].actor2();
            }
        }

        public void purge(){
            ss=null;
            rs=null;
        }
    }

    /**
     * Same as the actor2 worker, calling actor3 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread{
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss=ss;
            this.rs=rs;
            this.size=size;
        }

        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++){
                ss[i].actor3();
            }
        }

        public void purge(){
            ss=null;
            rs=null;
        }
    }

    /**
     * Same as the actor1 worker, calling actor4 with the matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread{
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss=ss;
            this.rs=rs;
            this.size=size;
        }

        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++){
                ss[i].actor4(rs[i]);
            }
        }

        public void purge(){
            ss=null;
            rs=null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; every run records its outcomes into the same
     * Counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result>cnt;
        public TestResourceEstimator(Counter<LLLL_Result>cnt){
            this.cnt = cnt;
        }

        /**
         * Runs one full trial with size instance/result pairs. It adds allocated bytes to
         * totals[0] and elapsed nanoseconds to totals[1], accumulating rather than overwriting, so
         * the caller's totals grow across calls.
         */
        public void runWith(int size, long[] totals) {
            // Time and allocation are sampled before the arrays are built, so the setup cost is
            // part of both totals.
            long time_b = System.nanoTime();
            long allocuatedByte_b = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[size];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
            for (int i = 0;i<size;i++){
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
                rs[i]=r;
                ss[i]=s;
            }
            // All four workers share the same two arrays, and each one runs its actor over every
            // index.
            EvbelixThread_ResourceCheck_actor1 rs_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            EvbelixThread_ResourceCheck_actor2 rs_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            EvbelixThread_ResourceCheck_actor3 rs_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            EvbelixThread_ResourceCheck_actor4 rs_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            rs_actor1.start();
            rs_actor2.start();
            rs_actor3.start();
            rs_actor4.start();
            // Each worker's allocation result is added to totals[0] after its join. If a join is
            // interrupted, that worker's addition and purge are skipped.
            try{rs_actor1.join(); totals[0]+=rs_actor1.result(); rs_actor1.purge();} catch(InterruptedException e){}
            try{rs_actor2.join(); totals[0]+=rs_actor2.result(); rs_actor2.purge();} catch(InterruptedException e){}
            try{rs_actor3.join(); totals[0]+=rs_actor3.result(); rs_actor3.purge();} catch(InterruptedException e){}
            try{rs_actor4.join(); totals[0]+=rs_actor4.result(); rs_actor4.purge();} catch(InterruptedException e){}
            // arbiter runs only after all joins, once per index, and before any recording.
            for (int i = 0;i<size;i++){
                ss[i].arbiter(rs[i]);
            }
            // Records every outcome with a count of 1, so one call adds size entries to the
            // counter.
            for(int i = 0;i<size;i++){
                cnt.record(rs[i], 1L);
            }
            long time_e = System.nanoTime();
            long allocuatedByte_e = AllocProfileSupport.getAllocatedBytes();
            // A second allocation delta covering the whole method is added on top of the
            // per-worker sums from the join lines.
            totals[0]+=allocuatedByte_e-allocuatedByte_b;
            totals[1]+=time_e-time_b;
        }
    }

    /**
     * Whatever adjustStrideCount does with the estimator, every runWith call it makes records into
     * cnt.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds the shared arrays, starts the four workers, sleeps for config.time milliseconds, then
     * sets control.stopping and returns the still-running threads to the caller.
     */
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int ss = this.config.strideSize;
        int sc = this.config.strideCount;
        // Total number of instances. With strideSize 50 and strideCount 4 it is 200, and each
        // worker sweeps all 200 in every round.
        int size = ss * sc;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss_array = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[size];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs_array = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
        for (int i = 0; i < size; i++){
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test();
            org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
            ss_array[i] = s;
            rs_array[i] = r;
        }
        // The first WorkerSync is created with stopping false, so the first round always ends
        // through the reinit path.
        workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Reset before the workers start; workers read control.stopping only when they replace
        // workerSync between rounds.
        control.stopping = false;

        // Binds the calling thread when local affinity is on; an exception from tryBind is caught
        // and the run continues unbound.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e){}
        }

        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> threadList = new ArrayList<>(4);

        // Index 0 of threadList is actor1, and so on up to actor4; the third argument is null for
        // every worker.
        threadList.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test_jcstress.EvbelixThread_actor1(ss_array, rs_array, null));
        threadList.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test_jcstress.EvbelixThread_actor2(ss_array, rs_array, null));
        threadList.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test_jcstress.EvbelixThread_actor3(ss_array, rs_array, null));
        threadList.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test_jcstress.EvbelixThread_actor4(ss_array, rs_array, null));

        for (CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> t : threadList) t.start();

        // With a time of zero or less there is no sleep, and stopping is set right after the
        // threads start.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {}
        }
        // Workers still finish the round in progress. The stop takes effect when a later
        // WorkerSync, created after this write, reports stopping at the end of its round.
        control.stopping = true;
        return threadList;
    }

    /**
     * Final pass: applies arbiter and records the outcomes for one quarter of the indices,
     * selected by index 0 to 3, without resetting anything.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> cnt, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s, int size, int index) {
        // The bounds split size into four contiguous ranges with no gap or overlap. For size 10:
        // index 0 covers 0–1, 1 covers 2–4, 2 covers 5–6 and 3 covers 7–9. (index + 1) * size must
        // stay within int range for this split to hold.
        int strideStart = index * size / 4;
        int strideEnd = (index + 1) * size / 4;
        for (int i = strideStart; i < strideEnd; i++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            cnt.record(r, 1L);
        }
    }

    /**
     * Per-round pass over the same quarter as the final pass; it scores each outcome and then
     * clears the fields the next round starts from.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> cnt, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s, int size, int index) {
        int strideStart = index * size / 4;
        int strideEnd = (index + 1) * size / 4;
        for (int i = strideStart; i < strideEnd; i++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test test = ss[i];
            // arbiter runs before record, so the counted result includes its effect.
            test.arbiter(r);
            // x1 is cleared on the test instance after arbiter has read it, so the next round's
            // actors start from null.
            test.x1 = null;
            cnt.record(r, 1);
            // The result fields are cleared only after record, so the counter sees the outcome
            // before it is wiped.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Long-running worker for actor1; it is an inner class, so it reads config, control and
     * workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s){
            super("EvbelixThread_actor1");
            this.ss=ss;
            this.rs=rs;
            this.s=s;
        }

        public Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over all instances stride by stride. It then either scores its
         * quarter and returns the Counter, or scores and resets its quarter and moves to the next
         * WorkerSync.
         */
        private Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            final Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new Counter<>();

            // Worker 0 binds to entry 0 of localAffinityMap; workers 1 to 3 use entries 1 to 3, so
            // the map needs at least four entries.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is copied once per round, so a replacement by another worker during
                // this round does not change the sync this thread uses.
                WorkerSync sync = workerSync;
                int intraIndex = 0;
                // The loop variable s hides the field s. Since size is an exact multiple of
                // strideSize, the last stride ends at size; with strideSize 50 and size 200 the
                // strides start at 0, 50, 100 and 150.
                for (int s = 0; s < size; s+=strideSize) {
                    evbelix_stride_actor1(s, s+strideSize);
                    // Grows by the worker count per stride, so every worker passes the same
                    // sequence, for example 4, 8, 12, 16 for four strides.
                    intraIndex += 4;
                    sync.awaitCheckpoint(intraIndex);
                }
                // stopping comes from the WorkerSync this round used, which was built with the
                // control.stopping value read when it was created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null,  size, 0);
                    return counter;
                } else {
                    // Scores and resets only quarter 0. The other workers handle the other
                    // quarters, so the full array is reset before the next round's actors run.
                    evbelix_consume_reinit(counter, ss, rs, null,  size, 0);
                }
                // Only a worker for which tryStartUpdate returns true installs the next
                // WorkerSync, with control.stopping sampled at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                }
                // Called by every worker, whether or not it performed the update, before the next
                // round reads workerSync.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices s to e − 1, using local copies of the array fields.
         */
        private void evbelix_stride_actor1(int s, int e) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test test = ss[i];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[i];
                int shouldYield = r.evbelix_trap;
                test.actor1(r);
            }
        }

        /**
         * Clears the arrays and the unused instance field once the worker is done.
         */
        public void purge(){
            ss=null;
            rs=null;
            s=null;
        }
    }
    /**
     * Worker for actor2, identical to the actor1 worker apart from the actor it calls, affinity
     * slot 1 and consumer quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s){
            super("EvbelixThread_actor2");
            this.ss=ss;
            this.rs=rs;
            this.s=s;
        }

        public Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as the actor1 worker, using affinity map entry 1 and consumer index
         * 1.
         */
        private Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            final Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int intraIndex = 0;
                for (int s = 0; s < size; s+=strideSize) {
                    evbelix_stride_actor2(s, s+strideSize);
                    intraIndex += 4;
                    sync.awaitCheckpoint(intraIndex);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null,  size, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null,  size, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the test array is read in this loop.
         */
        private void evbelix_stride_actor2(int s, int e) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor2();
            }
        }

        public void purge(){
            ss=null;
            rs=null;
            s=null;
        }
    }
    /**
     * Worker for actor3, with affinity slot 2 and consumer quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s){
            super("EvbelixThread_actor3");
            this.ss=ss;
            this.rs=rs;
            this.s=s;
        }

        public Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the actor1 worker, using affinity map entry 2 and consumer index
         * 2.
         */
        private Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            final Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int intraIndex = 0;
                for (int s = 0; s < size; s+=strideSize) {
                    evbelix_stride_actor3(s, s+strideSize);
                    intraIndex += 4;
                    sync.awaitCheckpoint(intraIndex);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null,  size, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null,  size, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on indices s to e − 1; no result object is involved.
         */
        private void evbelix_stride_actor3(int s, int e) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor3();
            }
        }

        public void purge(){
            ss=null;
            rs=null;
            s=null;
        }
    }
    /**
     * Worker for actor4, with affinity slot 3 and consumer quarter 3, which covers the tail of the
     * array up to size.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test s){
            super("EvbelixThread_actor4");
            this.ss=ss;
            this.rs=rs;
            this.s=s;
        }

        public Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the actor1 worker, using affinity map entry 3 and consumer index
         * 3.
         */
        private Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            final Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int intraIndex = 0;
                for (int s = 0; s < size; s+=strideSize) {
                    evbelix_stride_actor4(s, s+strideSize);
                    intraIndex += 4;
                    sync.awaitCheckpoint(intraIndex);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null,  size, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null,  size, 3);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like the actor1 stride loop, it passes each instance its matching result from rs.
         */
        private void evbelix_stride_actor4(int s, int e) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L1__S1__S1__S1_L1_Test test = ss[i];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[i];
                int shouldYield = r.evbelix_trap;
                test.actor4(r);
            }
        }

        public void purge(){
            ss=null;
            rs=null;
            s=null;
        }
    }
}
