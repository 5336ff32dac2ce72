/*
 * Signs users in through WeCom, DingTalk or Feishu OAuth and maps each provider account to a local
 * ZenUser. Each build method reads client credentials from AppConfig and points the redirect at
 * domain plus "/api/auth/callback". Each login method builds its request, exchanges the callback,
 * and parses uuid, username and optional mail from the response data. It then looks the user up by
 * open id and source tag and either creates the user or updates the nick. getLoginConfig
 * separately reports the configured login mode, password mode and app settings.
 */
package com.velsavan.oauth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.UserTag;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.TagKit;
import com.velsavan.kit.UserKit;
import com.velsavan.processor.ConfigSync;

import java.util.HashMap;
import java.util.Map;

import me.zhyd.oauth.config.AuthConfig;
import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.model.AuthResponse;
import me.zhyd.oauth.request.AuthDingTalkRequest;
import me.zhyd.oauth.request.AuthFeishuRequest;
import me.zhyd.oauth.request.AuthRequest;
import me.zhyd.oauth.request.AuthWeChatEnterpriseQrcodeRequest;

public class ThirdPartyLogin {

    /**
     * Collects login settings into a plain map; the "app" entry comes from ConfigSync.getApp().
     */
    public static Map<String, Object> getLoginConfig() {
        Map<String, Object> info = new HashMap<>();
        String loginMode = AppConfig.getSetting("loginMode");
        info.put("loginMode", loginMode);
        // With no loginMode configured, passwordMode is forced to "1" and the loginPassword
        // setting is ignored.
        if (StringKit.isEmpty(loginMode)) {
            info.put("passwordMode", "1");
        } else {
            info.put("passwordMode", AppConfig.getSetting("loginPassword"));
        }
        info.put("app", ConfigSync.getApp());
        return info;
    }

    // Returns null when WeCom login is not configured
    public static AuthRequest buildWeworkRequest(String domain) {
        // The agent id setting alone decides whether WeCom is enabled, even though the client id
        // comes from a separate "weworkId" setting.
        String agentId = AppConfig.getSetting("weworkAppId");
        if (StringKit.isEmpty(agentId)) {
            return null;
        }
        AuthConfig authConfig = AuthConfig.builder()
                .clientId(AppConfig.getSetting("weworkId"))
                .clientSecret(AppConfig.getSetting("weworkAppSecret"))
                .redirectUri(domain + "/api/auth/callback")
                .ignoreCheckRedirectUri(true)
                .agentId(agentId).build();
        return new AuthWeChatEnterpriseQrcodeRequest(authConfig);
    }

    public static ZenUser loginWework(AuthCallback callback, String domain) {
        // An unconfigured provider returns null, the same result as a failed login, so callers
        // cannot tell the two apart.
        AuthRequest request = buildWeworkRequest(domain);
        if (request == null) {
            return null;
        }
        AuthResponse response = request.login(callback);
        if (response.ok()) {
            JsonObject jsonObject = JsonKit.parse(response.getData());
            // uuid and username must be present; if either key is missing, get returns null and
            // getAsString throws a NullPointerException.
            String uuid = jsonObject.get("uuid").getAsString();
            String name = jsonObject.get("username").getAsString();
            // mail is optional, so a missing key leaves email null on a newly created user.
            JsonElement emailObject = jsonObject.get("mail");
            String email = null;
            if (null != emailObject) {
                email = emailObject.getAsString();
            }
            // Lookup uses both open id and tag, so the same uuid coming from two providers
            // resolves to two separate users.
            ZenUser user = UserKit.getByOpenId(uuid, UserTag.WEWORK);
            if (null == user) {
                user = createUser(name, uuid, email, UserTag.WEWORK);
            } else if (!name.equals(user.getNick())) {
                user.setNick(name);
                UserKit.update(user);
            }
            return user;
        }
        return null;
    }

    public static AuthRequest buildDingRequest(String domain) {
        // Unlike WeCom, there is no enabled check, so a request is built even when the DingTalk
        // settings are empty.
        return new AuthDingTalkRequest(AuthConfig.builder()
                .clientId(AppConfig.getSetting("dingClientId"))
                .clientSecret(AppConfig.getSetting("dingSecret"))
                .redirectUri(domain + "/api/auth/callback")
                .build());
    }

    public static ZenUser loginDing(AuthCallback callback, String domain) {
        AuthResponse response = buildDingRequest(domain).login(callback);
        if (response.ok()) {
            JsonObject jsonObject = JsonKit.parse(response.getData());
            String uuid = jsonObject.get("uuid").getAsString();
            String name = jsonObject.get("username").getAsString();
            JsonElement emailObject = jsonObject.get("mail");
            String email = null;
            if (null != emailObject) {
                email = emailObject.getAsString();
            }
            ZenUser user = UserKit.getByOpenId(uuid, UserTag.DING);
            if (null == user) {
                user = createUser(name, uuid, email, UserTag.DING);
            } else if (!name.equals(user.getNick())) {
                user.setNick(name);
                UserKit.update(user);
            }
            return user;
        }
        return null;
    }

    public static AuthRequest buildFeishuRequest(String domain) {
        // Like DingTalk, this is built unconditionally from the Feishu settings.
        return new AuthFeishuRequest(AuthConfig.builder()
                .clientId(AppConfig.getSetting("feishuAppId"))
                .clientSecret(AppConfig.getSetting("feishuAppSecret"))
                .redirectUri(domain + "/api/auth/callback")
                .build());
    }

    public static ZenUser loginFeishu(AuthCallback callback, String domain) {
        AuthResponse response = buildFeishuRequest(domain).login(callback);
        if (response.ok()) {
            JsonObject jsonObject = JsonKit.parse(response.getData());
            String uuid = jsonObject.get("uuid").getAsString();
            String name = jsonObject.get("username").getAsString();
            JsonElement emailObject = jsonObject.get("mail");
            String email = null;
            if (null != emailObject) {
                email = emailObject.getAsString();
            }
            ZenUser user = UserKit.getByOpenId(uuid, UserTag.FEISHU);
            if (null == user) {
                user = createUser(name, uuid, email, UserTag.FEISHU);
            } else if (!name.equals(user.getNick())) {
                user.setNick(name);
                UserKit.update(user);
            }
            return user;
        }
        return null;
    }

    // New users get the login source tag combined with the console role
    private static ZenUser createUser(String name, String uuid, String email, UserTag tag) {
        // The source tag is merged with the console role through TagKit.add, so every newly
        // created provider user gets console access.
        long combinedTag = TagKit.add(tag.tagValue(), ZenRole.CONSOLE.value());
        ZenUser user = new ZenUser();
        // A fresh id comes from StringKit.objectId, while the provider uuid is stored separately
        // as openId for later lookups.
        user.setId(StringKit.objectId());
        user.setNick(name);
        user.setOpenId(uuid);
        user.setEmail(email);
        user.setTag(combinedTag);
        // The user is inserted before returning, so the object handed back is the persisted
        // record.
        UserKit.insert(user);
        return user;
    }
}
