/*
 * Defines a three-actor ordering test over three volatile String fields that all start null. The
 * harness runs actor1, actor2 and actor3 concurrently on one fresh instance and then calls arbiter
 * after they finish. The actors record what they read into r1 and r2, and the arbiter records the
 * final field values into r3, r4 and r5. The Outcome annotation lists the result tuples accepted
 * as sequentially consistent.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLLLL_Result;

import sun.misc.Contended;

/**
 * In any interleaving the arbiter sees x1 = "3" and x3 = "4", because actor3 is the only writer of
 * x1 and actor1 the only writer of x3. Only r1, r2 and r4 vary. When actor2 reads "4" from x3,
 * actor1 has already stored "2" into x2, so actor2's "1" is the later store and x2 ends as "1".
 */
@EvbeLixTest
@Outcome(id = {"4, null, 3, 1, 4",    "null, null, 3, 2, 4",    "4, 3, 3, 1, 4",    "null, 3, 3, 2, 4",    "null, null, 3, 1, 4",    "null, 3, 3, 1, 4"},                          expect = Expect.ACCEPTABLE,  desc = "Sequential consistency.")
@State
public class L1_S2_S3__L3_S2__S1_Test {

  /*                                                                                                                                                                                                                    
    ------------------------------------------------------                                                                                                                                                                   
    |  Thread 1       |  Thread 2      |  Thread 3      |                                                                                                                                                                
    ------------------------------------------------------                                                                                                                                                                   
    |  r2 = x1;       |  r1 = x3;      |  x1 = 3        |                                                                                                                                                                
    |  x2 = 2;        |  x2 = 1;       |                |                                                                                                                                                                
    |  x3 = 4;        |                |                |                                                                                                                                                                
    -------------------------------------------------------                                                                                                                                                                 
  */

  
  @Contended 
  @jdk.internal.vm.annotation.Contended
  volatile String x1;  // x1 init value is null
  // Both Contended annotations ask the JVM to pad each field onto its own cache line, so the three
  // actors do not share one line.
  @Contended 
  @jdk.internal.vm.annotation.Contended
  volatile String x2;  // x2 init value is null
  @Contended 
  @jdk.internal.vm.annotation.Contended
  volatile String x3;  // x3 init value is null

  // With volatile accesses, program order is kept: the read of x1 comes before both stores. So r2
  // is "3" only if actor3 ran its store first.
  @Actor 
  public void actor1(LLLLL_Result r) { 
    r.r2 = x1;
    x2 = "2";
    x3 = "4";
  }

  // If r1 reads "4", actor1 has finished all its steps. The store below then overwrites actor1's
  // "2", and the arbiter sees x2 = "1".
  @Actor 
  public void actor2(LLLLL_Result r) {
    r.r1 = x3;
    x2 = "1";
  }

  @Actor 
  public void actor3() {
    x1 = "3";
  }

  // Called only after every actor has returned, so these are final values. r4 shows which of the
  // two x2 stores landed last.
  @Arbiter 
  public void arbiter(LLLLL_Result r) {
    r.r3 = x1;
    r.r4 = x2;
    r.r5 = x3;
  }

}
