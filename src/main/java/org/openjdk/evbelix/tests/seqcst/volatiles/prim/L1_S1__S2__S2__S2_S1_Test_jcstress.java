/*
 * Runs a four-actor concurrency test on instances of L1_S1__S2__S2__S2_S1_Test and counts each
 * instance's III_Result outcome in a Counter. A sanity phase first runs every actor once on one
 * shared instance. It then hands a resource estimator to the config, which runs full passes and
 * adds up their allocation and timing. The main run allocates strideCount × strideSize instances
 * and result slots and starts one CounterThread per actor. Those threads sweep the arrays stride
 * by stride, meeting at a shared WorkerSync after each stride; after a sweep each thread
 * arbitrates and records its own quarter, then either resets it for another round or returns its
 * counter once the sync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_S1__S2__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Read by every actor thread at the top of each round and replaced between rounds by an actor
     * thread whose tryStartUpdate returns true; volatile so a later round picks up the newly
     * published instance.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> results) throws Throwable {
        // The API check runs first, so an exception thrown by any actor surfaces before any
        // resource probing starts.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; actor1 is the only actor that is
     * handed the result object. Every caller shown passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S2__S2__S2_S1_Test t;
        L1_S1__S2__S2__S2_S1_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor1(L1_S1__S2__S2__S2_S1_Test t, L1_S1__S2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor1(r); }
        /**
         * Drops the references once the thread has been joined, so the test instance and result
         * are no longer held by this thread object.
         */
        @Override public void purge()  { t = null; s = null; r = null; }		
    }
    
    /**
     * Same shape as the actor1 check thread, but it calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S2__S2__S2_S1_Test t;
        L1_S1__S2__S2__S2_S1_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor2(L1_S1__S2__S2__S2_S1_Test t, L1_S1__S2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor2(); }
        @Override public void purge()  { t = null; s = null; r = null; }		
    }
    
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S2__S2__S2_S1_Test t;
        L1_S1__S2__S2__S2_S1_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor3(L1_S1__S2__S2__S2_S1_Test t, L1_S1__S2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor3(); }
        @Override public void purge()  { t = null; s = null; r = null; }		
    }
    
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S2__S2__S2_S1_Test t;
        L1_S1__S2__S2__S2_S1_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor4(L1_S1__S2__S2__S2_S1_Test t, L1_S1__S2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }
        @Override public void internalRun() { s.actor4(); }
        @Override public void purge()  { t = null; s = null; r = null; }		
    }
    

    /**
     * Runs all four actors concurrently on one fresh instance, then arbitrates and records that
     * single outcome with weight 1. Joins happen in actor order, and the first thread found with a
     * throwable rethrows it at once, so threads after it are neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> results) throws Throwable {
        L1_S1__S2__S2__S2_S1_Test s = new L1_S1__S2__S2__S2_S1_Test();
        III_Result r = new III_Result();

    	VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    	VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    	VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
    	VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start(); t2.start(); t3.start(); t4.start();
    	t1.join();
    	if (t1.throwable() != null) throw t1.throwable();
    	t1.purge();
    	t2.join();
    	if (t2.throwable() != null) throw t2.throwable();
    	t2.purge();
    	t3.join();
    	if (t3.throwable() != null) throw t3.throwable();
    	t3.purge();
    	t4.join();
    	if (t4.throwable() != null) throw t4.throwable();
    	t4.purge();
    	
    	// arbiter is called only after all four joins have returned and no throwable was found.
    	s.arbiter(r);
    	results.record(r, 1);
    }

    /**
     * Resource-probe thread: runs actor1 over every instance in one pass, not in strides, and
     * returns the bytes allocated during that pass as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int count;
    	public EvbelixThread_ResourceCheck_actor1(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.count = count;
    	}    	

    	@Override public long internalRun() {
    		long before = AllocProfileSupport.getAllocatedBytes();
    		    		evbelix_check_actor1(ss, rs, count);
    		    		
    		// Result is the allocation delta; for example, readings of 4096 before and 5120 after
    		// give 1024 bytes for this actor's pass.
    		return AllocProfileSupport.getAllocatedBytes() - before;
    	}
        @Override public void purge() { ss = null; rs = null; }
        
    	private void evbelix_check_actor1(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
    		for (int c = 0; c < count; c++) {
    		    ss[c].actor1(rs[c]);
    		}
    	}
    }

    /**
     * Probe thread for actor2; it carries the result array but only calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int count;
    	public EvbelixThread_ResourceCheck_actor2(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.count = count;
    	}    	

    	@Override public long internalRun() {
    		long before = AllocProfileSupport.getAllocatedBytes();
    		    		evbelix_check_actor2(ss, rs, count);
    		    		
    		return AllocProfileSupport.getAllocatedBytes() - before;
    	}
        @Override public void purge() { ss = null; rs = null; }
        
    	private void evbelix_check_actor2(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
    		for (int c = 0; c < count; c++) {
    		    ss[c].actor2();
    		}
    	}
    }

    /**
     * Probe thread for actor3, with the same single full pass and allocation measurement as the
     * actor1 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int count;
    	public EvbelixThread_ResourceCheck_actor3(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.count = count;
    	}    	

    	@Override public long internalRun() {
    		long before = AllocProfileSupport.getAllocatedBytes();
    		    		evbelix_check_actor3(ss, rs, count);
    		    		
    		return AllocProfileSupport.getAllocatedBytes() - before;
    	}
        @Override public void purge() { ss = null; rs = null; }
        
    	private void evbelix_check_actor3(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
    		for (int c = 0; c < count; c++) {
    		    ss[c].actor3();
    		}
    	}
    }

    /**
     * Probe thread for actor4, the last of the four probes started by runWith.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int count;
    	public EvbelixThread_ResourceCheck_actor4(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.count = count;
    	}    	

    	@Override public long internalRun() {
    		long before = AllocProfileSupport.getAllocatedBytes();
    		    		evbelix_check_actor4(ss, rs, count);
    		    		
    		return AllocProfileSupport.getAllocatedBytes() - before;
    	}
        @Override public void purge() { ss = null; rs = null; }
        
    	private void evbelix_check_actor4(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
    		for (int c = 0; c < count; c++) {
    		    ss[c].actor4();
    		}
    	}
    }
    

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call performs one complete run at
     * the given count, adding bytes into stats[0] and elapsed nanoseconds into stats[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
    	final Counter<III_Result> results;

        public TestResourceEstimator(Counter<III_Result> results) {
            this.results = results;
        }

        @Override
        public void runWith(int count, long[] stats) {
        	// Baselines are taken before the arrays are built, so creating the instances and
        	// results is included in both totals.
        	long before_t = System.nanoTime();
        	long before_b = AllocProfileSupport.getAllocatedBytes();
        	
        	L1_S1__S2__S2__S2_S1_Test[] ss = new L1_S1__S2__S2__S2_S1_Test[count];
        	III_Result[] rs = new III_Result[count];
        	
        	// Each index gets its own test instance and result, so the four probe threads share
        	// objects only at the same index.
        	for (int c = 0; c < count; c++) {
        		L1_S1__S2__S2__S2_S1_Test s = new L1_S1__S2__S2__S2_S1_Test();
                III_Result r = new III_Result();

        		ss[c] = s;
        		rs[c] = r;
        	}
        	
        	LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
        	LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
        	LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
        	LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            t1.start(); t2.start(); t3.start(); t4.start();
        	// Joins in actor order, adding each thread's own allocation delta to stats[0] and then
        	// purging it; an InterruptedException skips both the addition and the purge for that
        	// thread and moves on.
        	try { t1.join(); stats[0] += t1.result(); t1.purge(); } catch (InterruptedException e) {}
        	try { t2.join(); stats[0] += t2.result(); t2.purge(); } catch (InterruptedException e) {}
        	try { t3.join(); stats[0] += t3.result(); t3.purge(); } catch (InterruptedException e) {}
        	try { t4.join(); stats[0] += t4.result(); t4.purge(); } catch (InterruptedException e) {}
        	
        	// Arbitration starts only after every probe thread has been joined, and recording
        	// happens in a separate pass after all arbiters have run.
        	for (int c = 0; c < count; c++) {
        		ss[c].arbiter(rs[c]);
        	}
        	
        	for (int c = 0; c < count; c++) {
        		results.record(rs[c], 1);
        	}
        	
        	long after_t = System.nanoTime();
        	long after_b = AllocProfileSupport.getAllocatedBytes();
        	
        	// stats[0] thus gets both the per-thread deltas above and this whole-run delta, while
        	// stats[1] gets wall time including thread start and join; for example, 2,000,000 ns
        	// before and 5,000,000 ns after add 3,000,000.
        	stats[0] += (after_b - before_b);
        	stats[1] += (after_t - before_t);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> results) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(results);
        // Every runWith call made through this estimator records its outcomes into the same
        // counter that the API check used.
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One thread per actor; the party count passed to WorkerSync, the checkpoint step of 4 and
        // the division by 4 in the consume methods all rely on this value.
        int threads = 4;
        int strides = config.strideCount;
        // Example: strideCount 10 and strideSize 256 give 2560 instance/result pairs, swept as 10
        // strides of 256.
        int count = strides * config.strideSize;
        L1_S1__S2__S2__S2_S1_Test[] ss = new L1_S1__S2__S2__S2_S1_Test[count];
        III_Result[] rs = new III_Result[count];
        for (int c = 0; c < count; c++) {
            ss[c] = new L1_S1__S2__S2__S2_S1_Test();
            rs[c] = new III_Result();
        }
        // The first sync is built with stopping false; later syncs are built by actor threads from
        // control.stopping, so a stop raised below reaches the actors through the next sync they
        // publish.
        WorkerSync sync = new WorkerSync(false, threads, config.spinLoopStyle);
        this.workerSync = sync;

        // Cleared before any worker starts, because actor threads copy this flag into each new
        // WorkerSync they create.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // One can do nothing about it
            }
        }

        ArrayList<CounterThread<III_Result>> l = new ArrayList<>(threads);
        l.add(new EvbelixThread_actor1(ss, rs, null));
        l.add(new EvbelixThread_actor2(ss, rs, null));
        l.add(new EvbelixThread_actor3(ss, rs, null));
        l.add(new EvbelixThread_actor4(ss, rs, null));
        // Threads start only after the arrays are filled and workerSync is published, since each
        // thread reads both on its first round.
        for (CounterThread t : l) {
        	t.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start; an interrupt only ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        control.stopping = true;
        // Returns right after raising the flag, so the threads in the list may still be running
        // their current rounds.
        return l;
    }
    	    
	/**
	 * Final-round consumer: thread threadId arbitrates and records the slice from count*threadId/4
	 * up to count*(threadId+1)/4, without resetting anything. With count 10 the slices are 0–1,
	 * 2–4, 5–6 and 7–9, so an uneven count still covers every index exactly once.
	 */
	public static void evbelix_ni_consume_final(Counter<III_Result> results, L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test s, int count, int threadId) {
        int from = (count * threadId) / 4;
        int to = (count * (threadId + 1)) / 4;
        for (int c = from; c < to; c++) {
        	III_Result r = rs[c];
        	L1_S1__S2__S2__S2_S1_Test s2 = ss[c];
            s2.arbiter(r);
            results.record(r, 1);

        }	    
    }

	/**
	 * Same slicing as evbelix_ni_consume_final, but afterwards zeroes the instance fields x1 and
	 * x2 and the result fields r1 to r3, so the next sweep starts from zeroed values.
	 */
	public static void evbelix_consume_reinit(Counter<III_Result> results, L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test s, int count, int threadId) {
        int from = (count * threadId) / 4;
        int to = (count * (threadId + 1)) / 4;
        for (int c = from; c < to; c++) {
        	III_Result r = rs[c];
        	L1_S1__S2__S2__S2_S1_Test s2 = ss[c];
            s2.arbiter(r);
       		// Instance fields are zeroed only after arbiter has been called on them for this
       		// round.
       		s2.x1 = 0;
       		s2.x2 = 0;
            results.record(r, 1);

            // Result fields are cleared only after record has been called with the values arbiter
            // produced.
            r.r1 = 0;
       	 	r.r2 = 0;
       	 	r.r3 = 0;
        }
    }

    /*
       ============================= ACTOR THREADS ===============================
     */
     
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        /**
         * Worker for actor1 with id 0. As an inner class it reads the enclosing runner's config,
         * control and workerSync. The arrays are shared with the other three workers, and
         * internalRun passes null for test.
         */
        L1_S1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
    		return evbelix_iteration_actor1();
        }

        /**
         * Each round snapshots workerSync, sweeps all strides and waits at a checkpoint after each
         * one. It then consumes slice 0 and either returns or resets the slice and moves on to a
         * new sync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int id = 0;
            int count = L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideSize * L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideCount;
            int stride = L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideSize;
            WorkerSync sync;
            Counter<III_Result> results = new Counter<>();

            if (L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[id]);
            }

            for (;;) {
    		    sync = L1_S1__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                // The checkpoint target rises by 4, the thread count, after each stride; with 10
                // strides the targets are 4, 8 and so on up to 40.
                int nextCp = 0;
                for (int c = 0; c < count; c += stride) {
                	// This local int ss shadows the array field only inside the loop; the consume
                	// calls after the loop get the array.
                	int ss = c;
                	int se = c + stride;
    		    		evbelix_stride_actor1(ss, se);
    			    		
                    nextCp += 4;
                    sync.awaitCheckpoint(nextCp);
                }

                // Stopping is checked only after a complete sweep, so the final consume always
                // follows a full pass over the strides.
                if (sync.stopping) {
    		    		evbelix_ni_consume_final(results, ss, rs, null, count, id);
    		    		
                    return results;
                }

    		    // Not stopping: this thread records and resets its slice so the same arrays can be
    		    // reused in the next round.
    		    evbelix_consume_reinit(results, ss, rs, null, count, id);
    		    		
                // A thread whose tryStartUpdate returns true publishes the next sync, copying the
                // current control.stopping into it; every thread then calls postUpdate on the old
                // sync, whether or not it published.
                if (sync.tryStartUpdate()) {
                    L1_S1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S2__S2__S2_S1_Test_jcstress.this.control.stopping, 4, L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }        

        /**
         * Runs actor1 on each index in [from, to), passing the result slot at the same index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S2__S2__S2_S1_Test s = ss[c];
                III_Result r = rs[c];
    		    int trap = r.evbelix_trap;
    		    		s.actor1(r);
            }
    	}

        @Override
        public void purge()  { ss = null; rs = null; test = null; }
    }
    
    /**
     * Worker for actor2 with id 1, affinity slot localAffinityMap[1] and slice 1; its round loop
     * matches actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
    		return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int id = 1;
            int count = L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideSize * L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideCount;
            int stride = L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideSize;
            WorkerSync sync;
            Counter<III_Result> results = new Counter<>();

            if (L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[id]);
            }

            for (;;) {
    		    sync = L1_S1__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int nextCp = 0;
                for (int c = 0; c < count; c += stride) {
                	int ss = c;
                	int se = c + stride;
    		    		evbelix_stride_actor2(ss, se);
    			    		
                    nextCp += 4;
                    sync.awaitCheckpoint(nextCp);
                }

                // Stop check after a full sweep, as in actor1; this thread then finalizes slice 1
                // only.
                if (sync.stopping) {
    		    		evbelix_ni_consume_final(results, ss, rs, null, count, id);
    		    		
                    return results;
                }

    		    evbelix_consume_reinit(results, ss, rs, null, count, id);
    		    		
                if (sync.tryStartUpdate()) {
                    L1_S1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S2__S2__S2_S1_Test_jcstress.this.control.stopping, 4, L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }        

        /**
         * Runs actor2 on each instance in [from, to); the result array is not passed to actor2.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S2__S2__S2_S1_Test s = ss[c];
    		    		s.actor2();
            }
    	}

        @Override
        public void purge()  { ss = null; rs = null; test = null; }
    }
    
    /**
     * Worker for actor3 with id 2 and slice 2. Its checkpoints, consume calls and sync replacement
     * follow the same order as the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
    		return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int id = 2;
            int count = L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideSize * L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideCount;
            int stride = L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideSize;
            WorkerSync sync;
            Counter<III_Result> results = new Counter<>();

            if (L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[id]);
            }

            for (;;) {
    		    sync = L1_S1__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int nextCp = 0;
                for (int c = 0; c < count; c += stride) {
                	int ss = c;
                	int se = c + stride;
    		    		evbelix_stride_actor3(ss, se);
    			    		
                    nextCp += 4;
                    sync.awaitCheckpoint(nextCp);
                }

                if (sync.stopping) {
    		    		evbelix_ni_consume_final(results, ss, rs, null, count, id);
    		    		
                    return results;
                }

    		    evbelix_consume_reinit(results, ss, rs, null, count, id);
    		    		
                // As in the other workers, any of the four threads may be the one that publishes
                // the next WorkerSync for the round.
                if (sync.tryStartUpdate()) {
                    L1_S1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S2__S2__S2_S1_Test_jcstress.this.control.stopping, 4, L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }        

        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S2__S2__S2_S1_Test s = ss[c];
    		    		s.actor3();
            }
    	}

        @Override
        public void purge()  { ss = null; rs = null; test = null; }
    }
    
    /**
     * Worker for actor4 with id 3; its slice starts at count*3/4 and ends exactly at count.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
    		return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int id = 3;
            int count = L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideSize * L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideCount;
            int stride = L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.strideSize;
            WorkerSync sync;
            Counter<III_Result> results = new Counter<>();

            if (L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[id]);
            }

            for (;;) {
    		    sync = L1_S1__S2__S2__S2_S1_Test_jcstress.this.workerSync;

                int nextCp = 0;
                for (int c = 0; c < count; c += stride) {
                	int ss = c;
                	int se = c + stride;
    		    		evbelix_stride_actor4(ss, se);
    			    		
                    nextCp += 4;
                    sync.awaitCheckpoint(nextCp);
                }

                if (sync.stopping) {
    		    		evbelix_ni_consume_final(results, ss, rs, null, count, id);
    		    		
                    return results;
                }

    		    evbelix_consume_reinit(results, ss, rs, null, count, id);
    		    		
                // Publishes the next sync only when tryStartUpdate returns true, built with the
                // current control.stopping and a party count of 4.
                if (sync.tryStartUpdate()) {
                    L1_S1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S2__S2__S2_S1_Test_jcstress.this.control.stopping, 4, L1_S1__S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }        

        /**
         * Runs actor4 on each instance in [from, to), with the bounds set by the stride loop in
         * evbelix_iteration_actor4.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S2__S2__S2_S1_Test s = ss[c];
    		    		s.actor4();
            }
    	}

        /**
         * Clears the array and test references.
         */
        @Override
        public void purge()  { ss = null; rs = null; test = null; }
    }
    
}
