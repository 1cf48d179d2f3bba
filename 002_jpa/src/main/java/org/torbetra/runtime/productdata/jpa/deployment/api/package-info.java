/**
 * Declares this package's elements non-null by default, so any nullable element needs its own
 * explicit annotation.
 */
@DefaultAnnotation(NonNull.class)
package org.torbetra.runtime.productdata.jpa.deployment.api;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
