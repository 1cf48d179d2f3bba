/**
 * Makes the package's fields, parameters and return values non-null by default for SpotBugs
 * checks.
 */
@DefaultAnnotation(NonNull.class)
package org.torbetra.runtime.productdata.deployment.maven;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
