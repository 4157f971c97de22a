/*
 * Runs the four actor methods of S1__S1__S1_S2_S2__S2_Test at the same time on many instances,
 * then has each instance's arbiter fill an II_Result and counts how often each result occurs.
 * sanityCheck comes first: it drives one instance through all four actors on plain threads, then
 * hands a TestResourceEstimator to the config, which times a batch of a requested size and
 * measures its allocation. internalRun then builds strideSize × strideCount instances and starts
 * four CounterThreads, each calling one actor on every instance, stride by stride. After
 * config.time it sets control.stopping. The workers share the volatile workerSync, and after each
 * round the worker whose tryStartUpdate succeeds installs a new one that carries the current stop
 * flag into the next round.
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

public final class S1__S1__S1_S2_S2__S2_Test_jcstress extends Runner<II_Result> {

	 /**
	  * Read once per round into a local by every worker and replaced between rounds. It is
	  * volatile so the other workers see the new object when they loop back.
	  */
	 volatile WorkerSync workerSync;

	 public S1__S1__S1_S2_S2__S2_Test_jcstress(ForkedTestConfig config) {
		 super(config);
	 }

	 /**
	  * The API pass runs before the sizing pass, so an exception thrown by an actor or the arbiter
	  * ends the check before any batch is measured.
	  */
	 public void sanityCheck(Counter<II_Result> counter) throws Throwable {
		 evbelix_sanityCheck_API(counter);
		 evbelix_sanityCheck_Resource(counter);
	 }

	 /**
	  * Calls actor1 once on the shared instance s. The fields t and r are only held so that purge
	  * can clear them.
	  */
	 private static class EvbelixThread_APICheck_actor1 extends VoidThread {

		 S1__S1__S1_S2_S2__S2_Test t;
		 S1__S1__S1_S2_S2__S2_Test s;
		 II_Result r;

		 public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_S2__S2_Test t, S1__S1__S1_S2_S2__S2_Test s, II_Result r) {
			 super( "EvbelixThread_APICheck_actor1");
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

	 /**
	  * Same shape as the actor1 check thread, but calls actor2.
	  */
	 private static class EvbelixThread_APICheck_actor2 extends VoidThread {

		 S1__S1__S1_S2_S2__S2_Test t;
		 S1__S1__S1_S2_S2__S2_Test s;
		 II_Result r;

		 public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_S2__S2_Test t, S1__S1__S1_S2_S2__S2_Test s, II_Result r) {
			 super( "EvbelixThread_APICheck_actor2");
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

	 /**
	  * Same shape as the actor1 check thread, but calls actor3.
	  */
	 private static class EvbelixThread_APICheck_actor3 extends VoidThread {

		 S1__S1__S1_S2_S2__S2_Test t;
		 S1__S1__S1_S2_S2__S2_Test s;
		 II_Result r;

		 public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_S2__S2_Test t, S1__S1__S1_S2_S2__S2_Test s, II_Result r) {
			 super( "EvbelixThread_APICheck_actor3");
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
	  * Same shape as the actor1 check thread, but calls actor4.
	  */
	 private static class EvbelixThread_APICheck_actor4 extends VoidThread {

		 S1__S1__S1_S2_S2__S2_Test t;
		 S1__S1__S1_S2_S2__S2_Test s;
		 II_Result r;

		 public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_S2__S2_Test t, S1__S1__S1_S2_S2__S2_Test s, II_Result r) {
			 super( "EvbelixThread_APICheck_actor4");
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
	  * Drives one fresh instance through all four actors on separate threads. The threads are then
	  * joined in order, and the first throwable found is rethrown, so any exception inside an
	  * actor fails the check.
	  */
	 private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
		 S1__S1__S1_S2_S2__S2_Test s = new S1__S1__S1_S2_S2__S2_Test();
		II_Result r = new II_Result();

		VoidThread t1 = new EvbelixThread_APICheck_actor1((S1__S1__S1_S2_S2__S2_Test)null, s, r);
		VoidThread t2 = new EvbelixThread_APICheck_actor2((S1__S1__S1_S2_S2__S2_Test)null, s, r);
		VoidThread t3 = new EvbelixThread_APICheck_actor3((S1__S1__S1_S2_S2__S2_Test)null, s, r);
		VoidThread t4 = new EvbelixThread_APICheck_actor4((S1__S1__S1_S2_S2__S2_Test)null, s, r);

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

		// The arbiter runs only after all four joins have returned, so it sees every actor's
		// writes. Its single outcome is recorded once.
		s.arbiter(r);
		counter.record(r, 1L);

	 }

	 /**
	  * Calls actor1 on every instance of a batch and reports the change in
	  * AllocProfileSupport.getAllocatedBytes, read just before and just after that loop.
	  */
	 private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

		 S1__S1__S1_S2_S2__S2_Test[] ss;
		 II_Result[] rs;
		 int size;

		 public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
			 super("EvbelixThread_ResourceCheck_actor1");
			 this.ss = ss;
			 this.rs = rs;
			 this.size = size;
		 }

		 @Override
		 public long internalRun() {
			 long startAllocs = AllocProfileSupport.getAllocatedBytes();
			 evbelix_check_actor1(ss, rs, size);
			 return AllocProfileSupport.getAllocatedBytes() - startAllocs;
		 }

		/**
		 * The first parameter receives the instance array (ss at the call site), and the result
		 * array is not read here.
		 */
		private void evbelix_check_actor1(S1__S1__S1_S2_S2__S2_Test[] rs, II_Result[] rss, int size) {
			for (int i = 0; i < size; i++)  {
				 rs[i].actor1();
			}
		}

		 @Override
		 public void purge() {
			 ss = null;
			 rs = null;
		 }

	 }

	 /**
	  * Same as the actor1 resource thread, but calls actor2.
	  */
	 private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

		 S1__S1__S1_S2_S2__S2_Test[] ss;
		 II_Result[] rs;
		 int size;

		 public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
			 super("EvbelixThread_ResourceCheck_actor2");
			 this.ss = ss;
			 this.rs = rs;
			 this.size = size;
		 }

		 @Override
		 public long internalRun() {
			 long startAllocs = AllocProfileSupport.getAllocatedBytes();
			 evbelix_check_actor2(ss, rs, size);
			 return AllocProfileSupport.getAllocatedBytes() - startAllocs;
		 }

		private void evbelix_check_actor2(S1__S1__S1_S2_S2__S2_Test[] rs, II_Result[] rss, int size) {
			for (int i = 0; i < size; i++)  {
				 rs[i].actor2();
			}
		}

		 @Override
		 public void purge() {
			 ss = null;
			 rs = null;
		 }

	 }

	 /**
	  * Same as the actor1 resource thread, but calls actor3.
	  */
	 private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

		 S1__S1__S1_S2_S2__S2_Test[] ss;
		 II_Result[] rs;
		 int size;

		 public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
			 super("EvbelixThread_ResourceCheck_actor3");
			 this.ss = ss;
			 this.rs = rs;
			 this.size = size;
		 }

		 @Override
		 public long internalRun() {
			 long startAllocs = AllocProfileSupport.getAllocatedBytes();
			 evbelix_check_actor3(ss, rs, size);
			 return AllocProfileSupport.getAllocatedBytes() - startAllocs;
		 }

		private void evbelix_check_actor3(S1__S1__S1_S2_S2__S2_Test[] rs, II_Result[] rss, int size) {
			for (int i = 0; i < size; i++)  {
				 rs[i].actor3();
			}
		}

		 @Override
		 public void purge() {
			 ss = null;
			 rs = null;
		 }

	 }

	 /**
	  * Same as the actor1 resource thread, but calls actor4.
	  */
	 private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

		 S1__S1__S1_S2_S2__S2_Test[] ss;
		 II_Result[] rs;
		 int size;

		 public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
			 super("EvbelixThread_ResourceCheck_actor4");
			 this.ss = ss;
			 this.rs = rs;
			 this.size = size;
		 }

		 @Override
		 public long internalRun() {
			 long startAllocs = AllocProfileSupport.getAllocatedBytes();
			 evbelix_check_actor4(ss, rs, size);
			 return AllocProfileSupport.getAllocatedBytes() - startAllocs;
		 }

		private void evbelix_check_actor4(S1__S1__S1_S2_S2__S2_Test[] rs, II_Result[] rss, int size) {
			for (int i = 0; i < size; i++)  {
				 rs[i].actor4();
			}
		}

		 @Override
		 public void purge() {
			 ss = null;
			 rs = null;
		 }

	 }

	 /**
	  * Sizing probe passed to config.adjustStrideCount. Every outcome it produces is recorded into
	  * the counter given to sanityCheck.
	  */
	 private static class TestResourceEstimator implements ResourceEstimator {

		 final Counter<II_Result> counter;

		 public TestResourceEstimator(Counter<II_Result> counter) {
			 this.counter = counter;
		 }

		 /**
		  * Runs one batch of s fresh instances through all four actors and the arbiter, and adds
		  * its cost to totalResults. Slot 0 gets the bytes each thread reports plus the allocation
		  * delta over the whole call, and slot 1 gets the elapsed nanoseconds. The slots are added
		  * to, not overwritten, so repeated calls sum. For example, s = 1000 makes 1000 calls per
		  * thread and records 1000 outcomes.
		  */
		 @Override
		 public void runWith(int s, long[] totalResults) {
			 long startSamples = System.nanoTime();
			 long startAllocs = AllocProfileSupport.getAllocatedBytes();

			 S1__S1__S1_S2_S2__S2_Test[] ss = new S1__S1__S1_S2_S2__S2_Test[s];
			 II_Result[] rs = new II_Result[s];
			 for (int t = 0; t < s; t++) {
				 S1__S1__S1_S2_S2__S2_Test sr = new S1__S1__S1_S2_S2__S2_Test();
				 II_Result r = new II_Result();
				 ss[t] = sr;
				 rs[t] = r;
			 }

			 LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
			 LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
			 LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
			 LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, s);

			 t1.start();
			 t2.start();
			 t3.start();
			 t4.start();

			 // If a join is interrupted, that thread's byte count is not added and it is not
			 // purged, but the method still goes on to the next thread.
			 try {
				 t1.join();
				 totalResults[0] += t1.result();
				 t1.purge();
			 } catch (InterruptedException e) {
				 // continue
			 }

			 try {
				 t2.join();
				 totalResults[0] += t2.result();
				 t2.purge();
			 } catch (InterruptedException e) {
				 // continue
			 }

			 try {
				 t3.join();
				 totalResults[0] += t3.result();
				 t3.purge();
			 } catch (InterruptedException e) {
				 // continue
			 }

			 try {
				 t4.join();
				 totalResults[0] += t4.result();
				 t4.purge();
			 } catch (InterruptedException e) {
				 // continue
			 }

			 // Each arbiter runs only after all four joins have been attempted. All outcomes are
			 // judged first and then recorded in a separate pass.
			 for (int i = 0; i < s; i++)  {
				 ss[i].arbiter(rs[i]);
			 }
			 for (int i = 0; i < s; i++)  {
				 counter.record(rs[i], 1L);
			 }

			 long stopSamples = System.nanoTime();
			 long stopAllocs = AllocProfileSupport.getAllocatedBytes();

			 // The clock and allocation readings close only after the recording pass, so the time
			 // spent recording is counted too.
			 totalResults[0] += stopAllocs - startAllocs;
			 totalResults[1] += stopSamples - startSamples;
		 }

	 }


	 private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
		 ResourceEstimator e = new TestResourceEstimator(counter);
		 config.adjustStrideCount(e);
	 }

	 /**
	  * Builds the instances, starts the four workers, waits for config.time milliseconds, raises
	  * the stop flag and returns the started threads without joining them.
	  */
	 @Override
	 public ArrayList<CounterThread<II_Result>> internalRun() {
		 // For example, strideSize 50 and strideCount 4 give 200 instances and results, walked by
		 // each worker in four strides of 50.
		 int testSize = config.strideSize * config.strideCount;
		 S1__S1__S1_S2_S2__S2_Test[] ss = new S1__S1__S1_S2_S2__S2_Test[testSize];
		 II_Result[] rs = new II_Result[testSize];
		 for (int t = 0; t < testSize; t++) {
			 ss[t] = new S1__S1__S1_S2_S2__S2_Test();
			 rs[t] = new II_Result();
		 }

		 // The first WorkerSync is built with stopping false for 4 workers, so the first round
		 // always ends in consume_reinit rather than the final consume.
		 workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
		 // Cleared before the workers start, because every replacement WorkerSync copies this
		 // flag.
		 control.stopping = false;

		 // Binding the launching thread is best effort: any exception is swallowed and the run
		 // goes ahead unbound.
		 if (config.localAffinity) {
			 try {
				 AffinitySupport.tryBind();
			 } catch (Exception e) {
				// failed to bind, ignoring
			 }
		 }

		 final ArrayList<CounterThread<II_Result>> consumers = new ArrayList<CounterThread<II_Result>>(4);
		 consumers.add(new EvbelixThread_actor1(ss, rs, null));
		 consumers.add(new EvbelixThread_actor2(ss, rs, null));
		 consumers.add(new EvbelixThread_actor3(ss, rs, null));
		 consumers.add(new EvbelixThread_actor4(ss, rs, null));

		for (CounterThread<II_Result> c : consumers) {
			 c.start();
		}

		 // When config.time is zero or negative there is no wait, and stopping is set right after
		 // the threads start.
		 if (config.time > 0) {
			 try {
				 TimeUnit.MILLISECONDS.sleep(config.time);
			 } catch (InterruptedException e) {
				// continue
			 }
		 }

		 // The stop only takes effect through the next WorkerSync a worker builds, so the workers
		 // finish their current round and one more before returning.
		 control.stopping = true;
		 return consumers;
	 }

	/**
	 * Judges and records one quarter of the instances without clearing them, because no round
	 * follows. The slice is [myId·mySize/4, (myId+1)·mySize/4). For example, mySize 10 gives 0–2,
	 * 2–5, 5–7 and 7–10, which are contiguous and cover every index once.
	 */
	public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs,  S1__S1__S1_S2_S2__S2_Test s, int mySize, int myId) {
		final int start =  myId * mySize / 4;
		final int finish =  (myId+1) * mySize / 4;
		for (int t = start; t < finish; t++)  {
			II_Result r = rs[t];
			ss[t].arbiter(r);
			counter.record(r, 1L);
		}
	}

	/**
	 * Same slicing as evbelix_ni_consume_final. Each instance is judged and its result recorded
	 * before its fields are zeroed, so the next round starts from a fresh state. Swapping these
	 * steps would record zeros or judge a cleared instance.
	 */
	public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs,  S1__S1__S1_S2_S2__S2_Test s, int mySize, int myId) {
		final int start =  myId * mySize / 4;
		final int finish =  (myId+1) * mySize / 4;
		for (int t = start; t < finish; t++)  {
			II_Result r = rs[t];
			S1__S1__S1_S2_S2__S2_Test l_s = ss[t];
			l_s.arbiter(r);
			l_s.x1 = 0;
			l_s.x2 = 0;
			counter.record(r, 1L);
			r.r1 = 0;
			r.r2 = 0;
		}
	}

	/**
	 * Worker that applies actor1 to every instance and owns slice 0 when judging. It is an inner
	 * class, so it reads config, control and workerSync from the enclosing runner.
	 */
	public class EvbelixThread_actor1 extends CounterThread<II_Result> {

		 S1__S1__S1_S2_S2__S2_Test[] ss;
		 II_Result[] rs;
		 S1__S1__S1_S2_S2__S2_Test s;

		 public EvbelixThread_actor1(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test s) {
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
		  * Loops through rounds until a round's WorkerSync says stopping, and returns the counter
		  * it filled from its own slice over all rounds.
		  */
		 private Counter<II_Result> evbelix_iteration_actor1() {
			final int testSize = config.strideSize * config.strideCount;
			final int stride = config.strideSize;
			Counter<II_Result> counter = new Counter<II_Result>();

			// Map index 0 matches this worker's slice id. The other workers use indexes 1 to 3.
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[0]);
			}

			for (;;) {
				// Held in a local so that the whole round uses one WorkerSync, even after another
				// worker has replaced the field.
				final WorkerSync sync = workerSync;
				int syncCount = 0;
				for (int i = 0; i < testSize; i += stride) {
					evbelix_stride_actor1(i, i + stride);
					// The checkpoint target rises by 4 per stride, matching the count of 4 given
					// to every WorkerSync. With strideCount 3, the targets are 4, 8 and 12.
					syncCount += 4;
					sync.awaitCheckpoint(syncCount);
				}
				// The stop flag is checked only after all strides, so a round that has started is
				// always finished before the final consume.
				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, testSize, 0);
					 return counter;
				}
				evbelix_consume_reinit(counter, ss, rs, null, testSize, 0);
				// Only the worker whose tryStartUpdate succeeds builds the next WorkerSync. It
				// copies control.stopping, which is how the stop request reaches the loop.
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				// Called by every worker, whether or not it built the replacement, before it loops
				// back and rereads workerSync.
				sync.postUpdate();
			}
		}

		/**
		 * Runs actor1 on indexes start up to finish. The caller keeps finish within testSize by
		 * stepping in whole strides.
		 */
		private void evbelix_stride_actor1(int start, int finish)  {
			S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
			II_Result[] rs = this.rs;
			for (int i = start; i < finish; i++)  {
				 ss[i].actor1();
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
	 * Same round structure as EvbelixThread_actor1, but it calls actor2, binds to
	 * localAffinityMap[1] and judges slice 1.
	 */
	public class EvbelixThread_actor2 extends CounterThread<II_Result> {

		 S1__S1__S1_S2_S2__S2_Test[] ss;
		 II_Result[] rs;
		 S1__S1__S1_S2_S2__S2_Test s;

		 public EvbelixThread_actor2(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test s) {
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
			final int testSize = config.strideSize * config.strideCount;
			final int stride = config.strideSize;
			Counter<II_Result> counter = new Counter<II_Result>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}

			for (;;) {
				final WorkerSync sync = workerSync;
				int syncCount = 0;
				for (int i = 0; i < testSize; i += stride) {
					evbelix_stride_actor2(i, i + stride);
					syncCount += 4;
					sync.awaitCheckpoint(syncCount);
				}
				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, testSize, 1);
					 return counter;
				}
				evbelix_consume_reinit(counter, ss, rs, null, testSize, 1);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
		}

		private void evbelix_stride_actor2(int start, int finish)  {
			S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
			II_Result[] rs = this.rs;
			for (int i = start; i < finish; i++)  {
				 ss[i].actor2();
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
	 * Same round structure as EvbelixThread_actor1, but it calls actor3, binds to
	 * localAffinityMap[2] and judges slice 2.
	 */
	public class EvbelixThread_actor3 extends CounterThread<II_Result> {

		 S1__S1__S1_S2_S2__S2_Test[] ss;
		 II_Result[] rs;
		 S1__S1__S1_S2_S2__S2_Test s;

		 public EvbelixThread_actor3(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test s) {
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
			final int testSize = config.strideSize * config.strideCount;
			final int stride = config.strideSize;
			Counter<II_Result> counter = new Counter<II_Result>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[2]);
			}

			for (;;) {
				final WorkerSync sync = workerSync;
				int syncCount = 0;
				for (int i = 0; i < testSize; i += stride) {
					evbelix_stride_actor3(i, i + stride);
					syncCount += 4;
					sync.awaitCheckpoint(syncCount);
				}
				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, testSize, 2);
					 return counter;
				}
				evbelix_consume_reinit(counter, ss, rs, null, testSize, 2);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
		}

		private void evbelix_stride_actor3(int start, int finish)  {
			S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
			II_Result[] rs = this.rs;
			for (int i = start; i < finish; i++)  {
				 ss[i].actor3();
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
	 * Same round structure as EvbelixThread_actor1, but it calls actor4, binds to
	 * localAffinityMap[3] and judges slice 3, the last quarter, ending at testSize.
	 */
	public class EvbelixThread_actor4 extends CounterThread<II_Result> {

		 S1__S1__S1_S2_S2__S2_Test[] ss;
		 II_Result[] rs;
		 S1__S1__S1_S2_S2__S2_Test s;

		 public EvbelixThread_actor4(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test s) {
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
			final int testSize = config.strideSize * config.strideCount;
			final int stride = config.strideSize;
			Counter<II_Result> counter = new Counter<II_Result>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[3]);
			}

			for (;;) {
				final WorkerSync sync = workerSync;
				int syncCount = 0;
				for (int i = 0; i < testSize; i += stride) {
					evbelix_stride_actor4(i, i + stride);
					syncCount += 4;
					sync.awaitCheckpoint(syncCount);
				}
				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, testSize, 3);
					 return counter;
				}
				evbelix_consume_reinit(counter, ss, rs, null, testSize, 3);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
		}

		private void evbelix_stride_actor4(int start, int finish)  {
			S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
			II_Result[] rs = this.rs;
			for (int i = start; i < finish; i++)  {
				 ss[i].actor4();
			}
		}

		 /**
		  * Drops the array references so the finished thread object no longer keeps the instances
		  * reachable.
		  */
		 @Override
		 public void purge() {
			 ss = null;
			 rs = null;
			 s = null;
		 }

	 }

 }
