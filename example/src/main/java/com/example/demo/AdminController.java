/*
 * Exposes a GET-only report action for super administrators under the name admin. It builds a
 * ReportModel with a fixed note, hands it to EventKit.trigger and answers success.
 */
package com.example.demo;

import com.velsavan.ZenController;
import com.velsavan.ZenResult;
import com.velsavan.annotation.AccessRole;
import com.velsavan.annotation.MethodType;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.EventKit;

/**
 * Tests reach this action as /api/admin/report; the generated dispatch also serves it under the
 * class name AdminController.
 */
@AccessRole(value = ZenRole.SUPPER, name = "admin")
public class AdminController extends ZenController {

    /**
     * Runs the report event at once.
     */
    @MethodType(ZenMethod.GET)
    public ZenResult report() {
        ReportModel model = new ReportModel();
        model.setNote("asked by an administrator");
        EventKit.trigger(model);
        return ZenResult.success();
    }
}
