/*
 * Covers the auth endpoints: failed login messages, the check and logout cycle with a cached
 * token, refusal of a disabled user, and the jump answer for a third-party login once a provider
 * is configured. Provider settings changed by a test are reset in a finally block so other tests
 * still see no provider.
 */
package com.example.demo;

import static com.example.demo.DemoServer.message;
import static com.example.demo.DemoServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velsavan.enums.ZenAction;
import com.velsavan.kit.CacheKit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    /**
     * The JSON is built by concatenation, so a username or password containing a quote or
     * backslash would break the request.
     */
    private static JsonObject login(String username, String password) throws Exception {
        return post("/api/auth/login", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}", null);
    }

    @Test
    void loginCheckAndLogout() throws Exception {
        // The failure messages are, in order: wrong password, user does not exist, and password
        // cannot be empty.
        assertEquals("密码错误", message(login(DemoServer.ADMIN, "Wrong1234")));
        assertEquals("用户不存在", message(login("ghost", "Wrong1234")));
        assertEquals("密码不能为空", message(login(DemoServer.ADMIN, "")));

        // Without a token, check reports the login options (passwordMode "1") instead of a
        // logged-in state.
        assertEquals("1", post("/api/auth/check", "{}", null).getAsJsonObject("data").get("passwordMode").getAsString());
        String token = DemoServer.admin();
        assertTrue(post("/api/auth/check", "{}", token).getAsJsonObject("data").get("logined").getAsBoolean());
        assertNotNull(CacheKit.get(token), "the token's user is cached");
        post("/api/auth/logout", "{}", token);
        // After logout the same token gets the anonymous answer with passwordMode again, so the
        // token no longer logs anyone in.
        assertTrue(post("/api/auth/check", "{}", token).getAsJsonObject("data").has("passwordMode"));
    }

    @Test
    void forbiddenUserIsRefused() throws Exception {
        DemoServer.consoleUser("dora");
        String id = post("/api/zen/userList", "{\"keyword\":\"dora\"}", DemoServer.admin())
                .getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
        // setUser is sent with only the user's id, and afterwards dora's login is refused with
        // "has been forbidden from logging in".
        post("/api/zen/setUser", "{\"id\":\"" + id + "\"}", DemoServer.admin());
        assertEquals("已被禁止登陆", message(login("dora", "Console123")));
    }

    @Test
    void thirdLoginAnswersTheConfiguredProvider() throws Exception {
        JsonObject unset = DemoServer.postWithReferer("/api/auth/third");
        // With no provider set, the third login answers "verification service not configured for
        // this login mode".
        assertEquals("该登陆方式，验证服务没有配置", message(unset));
        String admin = DemoServer.admin();
        post("/api/zen/set", "{\"selfs\":[{\"name\":\"loginMode\",\"value\":\"dingding\"},{\"name\":\"dingClientId\",\"value\":\"ding-app\"},{\"name\":\"dingSecret\",\"value\":\"x\"}]}", admin);
        try {
            JsonObject jump = DemoServer.postWithReferer("/api/auth/third");
            assertEquals(ZenAction.JUMP.getValue(), jump.get("action").getAsInt());
            assertTrue(jump.get("data").getAsString().contains("appid=ding-app"), jump.toString());
            // The jump URL must carry the configured client id and a redirect back to this
            // server's callback.
            assertTrue(jump.get("data").getAsString().contains("redirect_uri=" + DemoServer.base + "/api/auth/callback&"), jump.toString());
        } finally {
            // Only loginMode is cleared; dingClientId and dingSecret stay set, and an empty
            // loginMode brings back the unconfigured answer.
            post("/api/zen/set", "{\"selfs\":[{\"name\":\"loginMode\",\"value\":\"\"}]}", admin);
        }
    }
}
