/*
 * Optional hooks around ZenData handling: before defaults to returning null, and after does
 * nothing.
 */
package com.velsavan.interfaces;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;

public interface IHook {
    default ZenResult before(ZenData model) {
        return null;
    }

    default void after(ZenData model, ZenResult result) {

    }
}
