package com.example.demo;

import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.annotation.AccessRole;
import com.velsavan.annotation.MethodType;
import com.velsavan.annotation.ZenHook;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;

/**
 * A controller that the build does not enhance, so it is served through the reflection path of
 * ZenController.$excute. The scan finds it like the example's own.
 */
@AccessRole(value = ZenRole.SUPPER, name = "probe")
public class ProbeController extends ZenController {

    @MethodType(ZenMethod.GET)
    public ZenResult report() {
        return ZenResult.success();
    }

    @ZenHook("greetHook")
    public ZenResult greet(ZenData data) {
        return ZenResult.success("hello " + data.get("name"));
    }
}
