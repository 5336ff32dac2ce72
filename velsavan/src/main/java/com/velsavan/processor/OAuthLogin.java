/*
 * Handles third-party sign-in through three JustAuth providers and builds the login-page settings.
 * Each build method reads client credentials from AppConfig settings and points the redirect at
 * baseUrl plus "/api/auth/callback". Each login method exchanges the callback through that request
 * and reads uuid, username and optional mail from the response. It then finds the ZenUser by open
 * id and provider tag, creating the user when none exists or syncing a changed nickname.
 * getLoginConfig combines login settings with the App cached by ConfigSync.
 */
package com.velsavan.processor;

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

import java.util.HashMap;
import java.util.Map;

import me.zhyd.oauth.config.AuthConfig;
import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.model.AuthResponse;
import me.zhyd.oauth.request.AuthDingTalkRequest;
import me.zhyd.oauth.request.AuthFeishuRequest;
import me.zhyd.oauth.request.AuthRequest;
import me.zhyd.oauth.request.AuthWeChatEnterpriseQrcodeRequest;

/**
 * 钉钉，微信，飞书第三方登录Kit
 */
public class OAuthLogin {

    /**
     * When loginMode is empty, password login is reported as "1"; otherwise passwordMode comes
     * from the loginPassword setting.
     */
    public static Map<String, Object> getLoginConfig() {
        Map<String, Object> map = new HashMap<>();
        String loginMode = AppConfig.getSetting("loginMode");
        map.put("loginMode", loginMode);
        if (StringKit.isEmpty(loginMode)) {
            map.put("passwordMode", "1");
        } else {
            map.put("passwordMode", AppConfig.getSetting("loginPassword"));
        }
        map.put("app", ConfigSync.getApp());
        map.put("isDemo", AppConfig.isDemo());
        return map;
    }

    /**
     * Returns null when weworkAppId is unset, and loginWework calls login on the result without a
     * null check, so that setting must be present before the login runs.
     */
    public static AuthRequest buildWeworkRequest(String baseUrl) {
        String agentId = AppConfig.getSetting("weworkAppId");
        if (StringKit.isEmpty(agentId)) {
            return null;
        }
        AuthConfig config = AuthConfig.builder().clientId(AppConfig.getSetting("weworkId"))//
            .clientSecret(AppConfig.getSetting("weworkAppSecret"))//
            .redirectUri(baseUrl + "/api/auth/callback")//
            .ignoreCheckRedirectUri(true)//
            .agentId(agentId)//
            .build();
        return new AuthWeChatEnterpriseQrcodeRequest(config);
    }

    /**
     * Returns null when the provider response is not ok. The uuid and username fields are
     * required, while mail may be absent.
     */
    public static ZenUser loginWework(AuthCallback callback, String baseUrl) {
        AuthRequest request = buildWeworkRequest(baseUrl);
        AuthResponse response = request.login(callback);
        if (response.ok()) {
            JsonObject user = JsonKit.parse(response.getData());
            String uuid = user.get("uuid").getAsString();
            String nick = user.get("username").getAsString();
            JsonElement mailElement = user.get("mail");
            String email = null;
            if (mailElement != null) {
                email = mailElement.getAsString();
            }
            // The lookup is scoped by provider tag, so the same uuid from two providers maps to
            // two separate users.
            ZenUser data = UserKit.getByOpenId(uuid, UserTag.WEWORK);
            if (data == null) {
                data = createOauthUser(nick, uuid, email, UserTag.WEWORK);
            } else {
                // Only the nickname is synced for existing users; their email is left unchanged.
                if (!nick.equals(data.getNick())) {
                    // 微信用户名同步
                    data.setNick(nick);
                    UserKit.update(data);
                }
            }
            return data;
        }
        return null;
    }

    /**
     * No setting is checked here; empty credentials are passed to the provider as they are.
     */
    public static AuthRequest buildDingRequest(String baseUrl) {
        return new AuthDingTalkRequest(AuthConfig.builder().clientId(AppConfig.getSetting("dingClientId"))
            .clientSecret(AppConfig.getSetting("dingSecret"))
            .redirectUri(baseUrl + "/api/auth/callback").build());
    }

    /**
     * Follows the same flow as loginWework, with users tagged DING.
     */
    public static ZenUser loginDing(AuthCallback callback, String baseUrl) {
        AuthRequest request = buildDingRequest(baseUrl);
        AuthResponse response = request.login(callback);
        if (response.ok()) {
            JsonObject user = JsonKit.parse(response.getData());
            String uuid = user.get("uuid").getAsString();
            String nick = user.get("username").getAsString();
            JsonElement mailElement = user.get("mail");
            String email = null;
            if (mailElement != null) {
                email = mailElement.getAsString();
            }
            ZenUser data = UserKit.getByOpenId(uuid, UserTag.DING);
            if (data == null) {
                data = createOauthUser(nick, uuid, email, UserTag.DING);
            } else {
                if (!nick.equals(data.getNick())) {
                    // 钉钉用户名同步
                    data.setNick(nick);
                    UserKit.update(data);
                }
            }
            return data;
        }
        return null;
    }

    public static AuthRequest buildFeishuRequest(String baseUrl) {
        return new AuthFeishuRequest(AuthConfig.builder().clientId(AppConfig.getSetting("feishuAppId"))
            .clientSecret(AppConfig.getSetting("feishuAppSecret"))
            .redirectUri(baseUrl + "/api/auth/callback").build());
    }

    /**
     * Follows the same flow as loginWework, with users tagged FEISHU.
     */
    public static ZenUser loginFeishu(AuthCallback callback, String baseUrl) {
        AuthRequest request = buildFeishuRequest(baseUrl);
        AuthResponse response = request.login(callback);
        if (response.ok()) {
            JsonObject user = JsonKit.parse(response.getData());
            String uuid = user.get("uuid").getAsString();
            String nick = user.get("username").getAsString();
            JsonElement mailElement = user.get("mail");
            String email = null;
            if (mailElement != null) {
                email = mailElement.getAsString();
            }
            ZenUser data = UserKit.getByOpenId(uuid, UserTag.FEISHU);
            if (data == null) {
                data = createOauthUser(nick, uuid, email, UserTag.FEISHU);
            } else {
                if (!nick.equals(data.getNick())) {
                    // 用户名同步
                    data.setNick(nick);
                    UserKit.update(data);
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Inserts a user whose tag combines the provider tag with the CONSOLE role through TagKit.add,
     * with a fresh objectId as id. No password is set.
     */
    private static ZenUser createOauthUser(String nick, String openId, String email, UserTag userTag) {
        long tag = TagKit.add(userTag.tagValue(), ZenRole.CONSOLE.value());
        ZenUser data = new ZenUser();
        data.setId(StringKit.objectId());
        data.setNick(nick);
        // 写入OPENID
        data.setOpenId(openId);
        // 写入邮箱
        data.setEmail(email);
        data.setTag(tag);
        UserKit.insert(data);
        return data;
    }

}
