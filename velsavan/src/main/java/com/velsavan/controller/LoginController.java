/*
 * Handles the login actions. $excute maps each action name to a handler, runs $check with the
 * anonymous role for every one of them and passes the result to $after. Password login checks the
 * loginMode and loginPassword settings, the stored SHA-256 hash and the FORBIDDEN tag before
 * issuing a token. Third-party login takes two steps: thirdLogin builds a provider authorize URL
 * from loginMode and the caller's host, and oauthCallback resolves the provider callback to a user
 * and redirects with a new token.
 */
package com.velsavan.controller;

import com.google.common.base.Strings;
import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.annotation.MethodType;
import com.velsavan.annotation.ZenHook;
import com.velsavan.config.AppConfig;
import com.velsavan.domain.CheckResult;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.UserTag;
import com.velsavan.enums.ZenAction;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.processor.CryptoKit;
import com.velsavan.processor.OAuthLogin;
import com.velsavan.oauth.UserService;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.UserKit;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.request.AuthRequest;
import me.zhyd.oauth.utils.AuthStateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smartboot.http.common.enums.HttpStatus;
import org.smartboot.http.server.HttpRequest;
import org.smartboot.http.server.HttpResponse;

public class LoginController extends ZenController
{

    private static final Logger              log              = LoggerFactory.getLogger(LoginController.class);

    /**
     * Message returned when a user carrying the FORBIDDEN tag attempts password login.
     */
    private static final String forbiddenMessage = "已被禁止登陆";

    /**
     * callback is checked for GET and parses the request data into an AuthCallback, while the
     * other actions require POST. An unmatched method name reaches $after with checkResult and res
     * still null.
     */
    @Override
    public ZenResult $excute(String method, ZenData data, HttpRequest req, HttpResponse resp) throws Exception
    {
        if (StringKit.isEmpty(method))
            return ZenException.ENGINE_API_NOT_FOUND.asResult();
        ZenResult  res = null;

        CheckResult checkResult = null;
        ZenRole      role        = ZenRole.ANONYMITY;
        switch (method)
        {
            case "login":
                // The loginHook and loginThrid hook names match the @ZenHook annotations on their
                // handlers.
                checkResult = $check(data, role, ZenMethod.POST, "loginHook", req);
                if (checkResult.isEnd()) return checkResult.getResult();
                res = loginByPassword(data);
                break;
            case "logout":
                checkResult = $check(data, role, ZenMethod.POST, null, req);
                if (checkResult.isEnd()) return checkResult.getResult();
                res = logout(data);
                break;
            case "check":
                checkResult = $check(data, role, ZenMethod.POST, null, req);
                if (checkResult.isEnd()) return checkResult.getResult();
                res = check(data);
                break;
            case "callback":
                checkResult = $check(data, role, ZenMethod.GET, null, req);
                if (checkResult.isEnd()) return checkResult.getResult();
                res = oauthCallback(data.parse(AuthCallback.class), resp, req);
                break;
            case "third":
                checkResult = $check(data, role, ZenMethod.POST, "loginThrid", req);
                if (checkResult.isEnd()) return checkResult.getResult();
                res = thirdLogin(req);
                break;
        }

        return $after(checkResult, data, res);
    }

    /**
     * 根据用户名和密码登陆
     */
    @ZenHook("loginHook")
    public ZenResult loginByPassword(ZenData data)
    {

        String username = data.get("username");
        String password = data.get("password");

        //判断用户是否可以用账号密码登陆
        String loginMode = AppConfig.getSetting("loginMode");

        // Password login is refused only when loginMode is set and loginPassword, which defaults
        // to "1", is "0". With loginMode dingding and loginPassword 0 it fails; with no loginMode
        // it proceeds whatever loginPassword is.
        if (StringKit.isNotEmpty(loginMode) && AppConfig.getSetting("loginPassword", "1")
                .equals("0"))
        {
            return ZenResult.fail("登录失败");
        }

        // The stored hash is looked up first, so an unknown username is reported before an empty
        // password.
        String passwordHash = UserService.findPasswordByUsername(username);
        if (Strings.isNullOrEmpty(passwordHash))
        {
            return ZenResult.fail("用户不存在");
        }
        if (Strings.isNullOrEmpty(password))
        {
            return ZenResult.fail("密码不能为空");
        }
        // Compares the SHA-256 string of the given password with the stored value, and any
        // mismatch fails.
        if (!CryptoKit.sha256Str(password)
                .equals(passwordHash))
        {
            return ZenResult.fail("密码错误");
        }

        // The user is loaded again by username to read its tags, so a FORBIDDEN user is refused
        // even with the right password.
        ZenUser user = UserService.findByUsername(username);

        if (user.hasTag(UserTag.FORBIDDEN))
        {
            return ZenResult.fail(forbiddenMessage);
        }

        // The success payload is a new token for the user id.
        String token = UserKit.createToken(user.getId());

        return ZenResult.success()
                .setData(token);
    }

    public ZenResult logout(ZenData data)
    {
        String token = data.getToken();
        // Without a token there is nothing to remove, and logout still reports success.
        if (Strings.isNullOrEmpty(token)) return ZenResult.success();
        UserKit.removeToken(token);
        return ZenResult.success();
    }

    /**
     * 检查是否登陆，未登陆时返回登陆配置
     */
    public ZenResult check(ZenData data)
    {
        // A logged-in but FORBIDDEN user gets a failure, and other logged-in users get logined
        // true. Anonymous callers get the OAuth login configuration.
        ZenUser user = data.getUser();
        if (user != null)
        {
            if (user.hasTag(UserTag.FORBIDDEN))
            {
                return ZenResult.fail("非法用户");
            }
            return ZenResult.success()
                    .put("logined", true);
        }
        return ZenResult.success()
                .setData(OAuthLogin.getLoginConfig());
    }


    /**
     * 第三方登录重定向
     */
    @MethodType(ZenMethod.GET)
    @ZenHook("loginCallback")
    public ZenResult oauthCallback(AuthCallback cb, HttpResponse resp, HttpRequest req)
    {

        String loginMode = AppConfig.getSetting("loginMode");
        String uri = req.getRequestURI();
        String url = req.getRequestURL();
        String host = url.substring(0,url.length() - uri.length());


        ZenUser user = null;

        // Selects the provider from loginMode. Any value other than wework, dingding or feishu
        // leaves user null and ends in the failure branch.
        if ("wework".equals(loginMode))
        {
            user = OAuthLogin.loginWework(cb, host);
        }
        else if ("dingding".equals(loginMode))
        {
            user = OAuthLogin.loginDing(cb, host);
        }
        else if ("feishu".equals(loginMode))
        {
            user = OAuthLogin.loginFeishu(cb, host);
        }


        // A resolved user without the FORBIDDEN tag gets a token and a 302 redirect to
        // host/appKey/auth_/token; otherwise the failure text is written to the body.
        if (user != null && !user.hasTag(UserTag.FORBIDDEN))
        {
            String token = UserKit.createToken(user.getId());
            //跳转到控制台
            resp.setHttpStatus(HttpStatus.FOUND);
            resp.setHeader("Location", host + "/" + AppConfig.getAppKey() + "/auth_" + "/" + token);
        }
        else
        {
            try
            {
                resp.write("登陆失败".getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                // An IOException while writing the body is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        // Either way, the result carries ZenAction.ORIGINAL alongside whatever was already set on
        // resp.
        return ZenResult.success()
                .setAction(ZenAction.ORIGINAL);
    }

    /**
     * 第三方登录申请视图
     */
    @ZenHook("loginThrid")
    public ZenResult thirdLogin(HttpRequest req) throws URISyntaxException
    {
        String referer = req.getHeader("Referer");
        // The Referer header, or the request URL when it is absent, supplies the host passed to
        // the request builders; only the scheme and authority are kept.
        URI uri = new URI(referer == null ? req.getRequestURL() : referer);
        String host = uri.getScheme() + "://" + uri.getAuthority();
        String loginMode = AppConfig.getSetting("loginMode");

        //各种OAuth登陆类型需要实现
        AuthRequest authRequest = null;
        // Uses the same loginMode dispatch as oauthCallback, so an unrecognised mode leaves
        // authRequest null.
        if ("wework".equals(loginMode))
        {
            authRequest = OAuthLogin.buildWeworkRequest(host);
        }
        else if ("dingding".equals(loginMode))
        {
            authRequest = OAuthLogin.buildDingRequest(host);
        }
        else if ("feishu".equals(loginMode))
        {
            authRequest = OAuthLogin.buildFeishuRequest(host);
        }

        // The authorize URL gets a fresh state from AuthStateUtils. A missing request or null URL
        // fails as an unconfigured mode; otherwise the URL is returned with ZenAction.JUMP.
        String authorizeUrl = authRequest != null ? authRequest.authorize(AuthStateUtils.createState()) : null;
        if (authorizeUrl == null)
        {
            return ZenResult.fail("该登陆方式，验证服务没有配置");
        }
        return ZenResult.success()
                .setData(authorizeUrl)
                .setAction(ZenAction.JUMP);
    }


}
