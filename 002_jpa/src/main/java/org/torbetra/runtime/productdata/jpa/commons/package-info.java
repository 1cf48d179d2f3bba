/**
 * Treats elements of this package as non-null by default for static analysis unless annotated
 * otherwise.
 */
@DefaultAnnotation(NonNull.class)
package org.torbetra.runtime.productdata.jpa.commons;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
