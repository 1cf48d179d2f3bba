package org.torbetra.runtime.util.function;

/**
 * Predicate function.
 * 
 */
public interface IPredicate<T> {

    /**
     * Returns {@code true} if the predicate succeeds for the given {@code input}; {@code false}
     * otherwise.
     */
    public boolean test(T input);
}
