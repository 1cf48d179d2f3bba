/**
 * Parameters and return values in this package are non-null unless annotated otherwise.
 */
@DefaultAnnotation(NonNull.class)
package org.torbetra.runtime.productdata.jpa.deployment.service;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
