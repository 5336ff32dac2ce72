package com.example.bare;

import com.velsavan.ZenController;
import com.velsavan.ZenResult;
import com.velsavan.annotation.AccessRole;

/**
 * A controller whose AccessRole names no member, enhanced by EnhanceTest outside the app's package.
 */
@AccessRole
public class BareController extends ZenController {

    public ZenResult hello() {
        return ZenResult.success();
    }
}
