/*
 * Serves anonymous book actions. byAuthor forwards the request data unchanged to the list/book
 * data API through a ZenEngine, and greet builds a hello message that the greetHook component runs
 * around.
 */
package com.example.demo;

import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenEngine;
import com.velsavan.ZenResult;
import com.velsavan.annotation.AccessRole;
import com.velsavan.annotation.ZenHook;
import com.velsavan.enums.ZenRole;

@AccessRole(value = ZenRole.ANONYMITY, name = "book")
public class BookController extends ZenController {
    /**
     * One engine for each controller instance, reused by every byAuthor call.
     */
    private final ZenEngine engine = new ZenEngine();

    /**
     * The books of one author, through the data API.
     */
    public ZenResult byAuthor(ZenData data) {
        return engine.execute("list/book", data);
    }

    /**
     * The name must match the Component value on GreetHook; the tests expect the hook to refuse
     * the name nobody and to add hooked to the result data.
     */
    @ZenHook("greetHook")
    public ZenResult greet(ZenData data) {
        return ZenResult.success("hello " + data.get("name"));
    }
}
