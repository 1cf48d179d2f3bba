/**
 * Makes every element in this package non-null by default for FindBugs.
 */
@DefaultAnnotation(NonNull.class)
package org.torbetra.runtime.productdata.jpa.deployment.client;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
