package com.example.demo;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.annotation.Component;
import com.velsavan.interfaces.IHook;

/**
 * Runs around BookController.greet: before ends the request for the name "nobody", after marks
 * the result.
 */
@Component("greetHook")
public class GreetHook implements IHook {

    @Override
    public ZenResult before(ZenData data) {
        if ("nobody".equals(data.get("name"))) {
            return ZenResult.fail("nobody is not greeted");
        }
        return null;
    }

    @Override
    public void after(ZenData data, ZenResult result) {
        result.put("hooked", true);
    }
}
