/*
 * Drives the console API under /api/zen as the installed administrator and as console users it
 * creates. Status and app need no token, and profile changes must pass the password checks. The
 * administrator changes user roles and passwords, settings marked encrypt are stored encrypted,
 * and search looks up rows of a depend table. Users are added on the shared server and stay there,
 * so names repeat safely only because consoleUser ignores a failed add.
 */
package com.example.demo;

import static com.example.demo.DemoServer.message;
import static com.example.demo.DemoServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.console.ConsoleApi;
import com.velsavan.processor.ZenContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsoleTest {
    /**
     * Token of the installed administrator, fetched once for all tests in this class.
     */
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
        admin = DemoServer.admin();
    }

    /**
     * Finds a user id by keyword through userList and takes the first match, so the keyword must
     * bring that user first.
     */
    private static String userId(String username) throws Exception {
        JsonArray users = post("/api/zen/userList", "{\"keyword\":\"" + username + "\"}", admin).getAsJsonArray("data");
        return users.get(0).getAsJsonObject().get("id").getAsString();
    }

    @Test
    void statusAppProfileAndMenus() throws Exception {
        // Status and app answer without a token.
        assertEquals("ok", message(post("/api/zen/status", "{}", null)));
        assertTrue(post("/api/zen/app", "{}", null).get("success").getAsBoolean());
        String erin = DemoServer.consoleUser("erin");
        assertEquals("erin", post("/api/zen/profile", "{}", erin).getAsJsonObject("data").get("username").getAsString());
        // A short password fails the password rule, and a pair whose confirmation differs fails
        // with the mismatch message.
        assertEquals("密码必须包含数字，大小写字符且不能少于8位", message(post("/api/zen/profile", "{\"password\":\"short\"}", erin)));
        assertEquals("两次密码输入不一致", message(post("/api/zen/profile", "{\"password\":\"Erin12345\",\"password2\":\"Erin54321\"}", erin)));
        // This valid change of nick and password is not asserted here; the login with the new
        // password below shows that it took effect.
        post("/api/zen/profile", "{\"nick\":\"Erin E\",\"password\":\"Erin12345\",\"password2\":\"Erin12345\"}", erin);
        String again = DemoServer.login("erin", "Erin12345");
        // The menus returned are those of the app named in the body.
        JsonObject current = post("/api/zen/currentWidthMenu", "{\"app\":\"demo\"}", again).getAsJsonObject("data");
        assertEquals("Erin E", current.get("nick").getAsString());
        // the console user sees the menus up to its role, the super administrator all of them
        assertEquals(1, current.getAsJsonArray("menus").size());
        // the second copy of the console, with a body, still answers the current user
        ZenContext.getCache().register("console", new ConsoleApi());
        assertEquals("Erin E", post("/api/console/currentWidthMenu", "{\"app\":\"demo\"}", again).getAsJsonObject("data").get("nick").getAsString());
        // The administrator's list holds two menus against the console user's one.
        assertEquals(2, post("/api/zen/menus", "{}", admin).getAsJsonArray("data").size());
    }

    @Test
    void usersAreAddedFoundAndChanged() throws Exception {
        // A weak password makes addUser fail, so the fred account is first created by consoleUser
        // below.
        assertFalse(post("/api/zen/addUser", "{\"username\":\"fred\",\"password\":\"weak\"}", admin).get("success").getAsBoolean());
        String fred = DemoServer.consoleUser("fred");
        String id = userId("fred");
        // nick turns a list of ids into users, and a keyword also matches part of a username.
        assertEquals("fred", post("/api/zen/nick", "{\"list\":[\"" + id + "\"]}", fred).getAsJsonArray("data").get(0).getAsJsonObject().get("nick").getAsString());
        assertEquals(id, post("/api/zen/nick", "{\"keyword\":\"fre\"}", fred).getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString());

        // Role 5 is above what the administrator may grant, so setUser refuses it.
        assertEquals("目标角色不能超过当前操作用户角色", message(post("/api/zen/setUser", "{\"id\":\"" + id + "\",\"role\":5}", admin)));
        post("/api/zen/setUser", "{\"id\":\"" + id + "\",\"role\":2}", admin);
        // A fresh login shows the new role on the profile.
        assertEquals(2, post("/api/zen/profile", "{}", DemoServer.login("fred", "Console123")).getAsJsonObject("data").get("role").getAsInt());
        // The administrator sets the password directly, with no old password asked.
        post("/api/zen/setUser", "{\"id\":\"" + id + "\",\"password\":\"Fred12345\",\"password2\":\"Fred12345\"}", admin);
        String token = DemoServer.login("fred", "Fred12345");
        // A setUser call that carries only the id is the forbidding call that the assertion below
        // checks.
        post("/api/zen/setUser", "{\"id\":\"" + id + "\"}", admin);
        assertEquals(DemoServer.NO_LOGIN, post("/api/zen/profile", "{}", token).get("action").getAsInt(), "forbidding ends the tokens");
    }

    @Test
    void refusedUserWritesAreReported() throws Exception {
        // zen_user holds at most 20 characters of username and 30 of email
        assertFalse(post("/api/zen/addUser", "{\"username\":\"" + "u".repeat(21) + "\",\"password\":\"Console123\"}", admin)
                .get("success").getAsBoolean());
        // The 21-character username is one past the 20-character limit, and the 37-character email
        // is past the 30-character one; both are expected to come back with success false.
        String gina = DemoServer.consoleUser("gina");
        assertFalse(post("/api/zen/profile", "{\"email\":\"" + "g".repeat(31) + "@x.org\"}", gina).get("success").getAsBoolean());
    }

    @Test
    void settingsAreSavedEncryptedAndUsedPlain() throws Exception {
        // encrypt 1 marks the value to be stored encrypted, while getSetting still returns the
        // plain text.
        post("/api/zen/set", "{\"selfs\":[{\"name\":\"apiKey\",\"value\":\"s3cret\",\"encrypt\":1}]}", admin);
        assertEquals("s3cret", AppConfig.getSetting("apiKey"));
        // An empty set call returns the current settings, where the stored value is expected to
        // carry the _$$ prefix instead of the plain text.
        JsonArray selfs = post("/api/zen/set", "{}", admin).getAsJsonObject("data").getAsJsonArray("selfs");
        String stored = null;
        for (int i = 0; i < selfs.size(); i++) {
            JsonObject self = selfs.get(i).getAsJsonObject();
            if ("apiKey".equals(self.get("name").getAsString())) {
                stored = self.get("value").getAsString();
            }
        }
        assertTrue(stored.startsWith("_$$"), stored);
    }

    @Test
    void searchDependsByKeywordAndByIds() throws Exception {
        // Adds a book anonymously through the data API so that the search has a known row.
        String id = post("/do/put/book", "{\"title\":\"Middlemarch\",\"author\":\"Eliot\",\"price\":5}", null)
                .getAsJsonObject("data").get("id").getAsString();
        // The keyword is a fragment from the middle of the title, so the search matches inside
        // values, not only at their start.
        JsonArray byKeyword = post("/api/zen/search", "{\"depend\":\"book\",\"keyword\":\"ddlema\"}", admin).getAsJsonArray("data");
        assertEquals(id, byKeyword.get(0).getAsJsonObject().get("id").getAsString());
        JsonArray byIds = post("/api/zen/search", "{\"depend\":\"book\",\"list\":[\"" + id + "\"]}", admin).getAsJsonArray("data");
        assertEquals("Middlemarch", byIds.get(0).getAsJsonObject().get("title").getAsString());
        // Without depend the search is refused with its own message.
        assertEquals("依赖不存在", message(post("/api/zen/search", "{}", admin)));
    }
}
