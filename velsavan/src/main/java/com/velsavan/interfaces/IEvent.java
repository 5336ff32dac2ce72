/*
 * Generic event handler; subscribe by default just runs execute on the given model.
 */
package com.velsavan.interfaces;

public interface IEvent<T> {
    void execute(T model);

    default void subscribe(T model) {
        execute(model);
    }
}
