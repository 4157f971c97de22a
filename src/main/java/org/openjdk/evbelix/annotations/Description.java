/*
 * A runtime-retained class annotation whose text runTest prints, indented by two spaces, right
 * under the test's class name.
 */
package org.openjdk.evbelix.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Says in words what a test checks; printed above its results.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Description {
    String value();
}
