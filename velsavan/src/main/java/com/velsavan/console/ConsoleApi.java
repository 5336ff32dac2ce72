/*
 * Handles the console's backend API calls, picking a handler by the method name that arrives in
 * `name`. Each named case first runs `$check` with a required role, POST as the method and an
 * optional hook name. If that check ends the request, its result is returned as is; otherwise the
 * matching handler runs. The check and the handler's result then go together to `$after`. Menu
 * lookups read either the `menus` field, a bundled config resource or `MenuDao`, and then keep
 * only the entries the caller's role allows.
 */
package com.velsavan.console;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.annotation.MethodType;
import com.velsavan.annotation.ZenHook;
import com.velsavan.config.AppConfig;
import com.velsavan.dao.MenuDao;
import com.velsavan.domain.CheckResult;
import com.velsavan.domain.HttpFile;
import com.velsavan.domain.Menu;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.processor.QuerySchemas;
import com.velsavan.processor.ConfigSync;
import com.velsavan.processor.EventScheduler;
import com.velsavan.processor.ZenContext;
import com.velsavan.oauth.UserService;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.UserKit;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smartboot.http.server.HttpRequest;
import org.smartboot.http.server.HttpResponse;

/**
 * 百宝箱后端接口
 */
public class ConsoleApi extends ZenController {
    private static final Logger log = LoggerFactory.getLogger(ConsoleApi.class);

    /**
     * When non-null, `listMenus` uses this list instead of parsing config/menus, and every request
     * served by this instance shares it.
     */
    List<Menu> menus = null;

    /**
     * Fixed payload of the status call, so a caller can tell the backend is answering.
     */
    private static final String OK = "ok";

    /**
     * Used both as the setting name read from AppConfig and as the key the value is stored under
     * in `currentWithMenu`.
     */
    private static final String ENV_KEY = "env";

    /**
     * Its presence switches `searchDepend` to the fuzzy schema, and its value is the search text
     * passed to `UserKit.search` by `searchUsers` and `listUsers`.
     */
    private static final String KEYWORD_KEY = "keyword";


    /**
     * @param name     Controller的方法名(REST请求为第二级路径)
     * @param data     请求信息
     * @param request  请求对象
     * @param response 响应对象
     * @return 执行结果
     * @throws Exception 执行异常
     */
    @Override
    public ZenResult $excute(String name, ZenData data, HttpRequest request, HttpResponse response) throws Exception {
        // An empty name returns before any access check, so `$after` is not called on this path.
        if (StringKit.isEmpty(name)) {
            return ZenException.ENGINE_API_NOT_FOUND.asResult();
        }


        // When `name` matches no case, both variables stay null and are passed to `$after`
        // unchanged.
        ZenResult result = null;
        CheckResult accessCheck = null;
        // Only the status and logout cases use this default; the app case passes ANONYMITY
        // directly.
        ZenRole role = ZenRole.ANONYMITY;

        // Every case keeps the same order: check access, return early if the check ended, then
        // call the handler, so a handler never runs for a caller the check turned away.
        switch (name) {
            case "currentWidthMenu":
                accessCheck = $check(data, ZenRole.CONSOLE, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = currentWithMenu(data);
                break;
            // 搜索用户
            case "nick":
                accessCheck = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = searchUsers(data);
                break;
            // 查找依赖
            case "search":
                // 依赖搜索
                accessCheck = $check(data, ZenRole.CONSOLE, ZenMethod.POST, "dependSearchHook", request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = searchDepend(data);
                break;
            // 获取状态
            case "status":
                accessCheck = $check(data, role, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = getStatus();
                break;
            // 上传文件
            case "pair":
                // The hook name is the same as the `@ZenHook` value on `uploadFile`.
                accessCheck = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, "zenUploadHook", request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = uploadFile(data);
                break;
            // 登出
            case "logout":
                accessCheck = $check(data, role, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = logout(data);
                break;
            // 查询所有菜单
            case "menus":
                accessCheck = $check(data, ZenRole.CONSOLE, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = listMenus(data);
                break;
            // 用户列表
            case "userList":
                accessCheck = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = listUsers(data);
                break;
            // 编辑用户
            case "setUser":
                accessCheck = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = setUser(data);
                break;
            // 添加用户
            case "addUser":
                accessCheck = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = addUser(data);
                break;
            // 查询或更新配置
            case "set":
                accessCheck = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = setConfig(data);
                break;
            // 查询或保存事件
            case "events":
                accessCheck = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = events(data);
                break;
            // 触发事件
            case "trigger":
                accessCheck = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = trigger(data);
                break;
            // 查询或更新个人信息
            case "profile":
                accessCheck = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = profile(data);
                break;
            // 获取AppInfo
            case "app":
                accessCheck = $check(data, ZenRole.ANONYMITY, ZenMethod.POST, null, request);
                if (accessCheck.isEnd()) {
                    return accessCheck.getResult();
                }
                result = getAppInfo();
                break;
        }

        // The check result goes to `$after` along with the handler's result.
        return $after(accessCheck, data, result);
    }

    /**
     * 获得后端状态
     *
     * @return ZenResult
     */
    @MethodType(ZenMethod.GET)
    public ZenResult getStatus() {
        return ZenResult.success(OK);
    }

    /**
     * 搜索用户
     * 有list时按id搜索,否则按keyword模糊搜索
     *
     * @param data 请求数据
     * @return ZenResult
     */
    public ZenResult searchUsers(ZenData data) {
        // A `list` key takes priority over any keyword, and each array element is read as a
        // string, so ["a","b"] becomes the uid list [a, b].
        if (data.contains("list")) {
            final List<String> list = new ArrayList<>();
            for (JsonElement element : data.element("list").getAsJsonArray().asList()) {
                list.add(element.getAsString());
            }

            // The lookup is by exact id rather than by search text.
            final List<?> users = UserKit.selectByUids(list);
            return ZenResult.success().setData(users);
        } else {
            // The keyword value is passed through as read, even when the key is absent.
            final List<?> users = UserKit.search(data.get(KEYWORD_KEY));
            return ZenResult.success().setData(users);
        }
    }


    /**
     * 返回符合条件的依赖数据集合
     * 有keyword时执行模糊搜索
     *
     * @param data 请求数据
     * @return ZenResult
     */
    @ZenHook("dependSearchHook")
    public ZenResult searchDepend(ZenData data) {
        // The depend name chooses which data set the schema queries; an empty name fails before
        // any schema is built.
        String s = data.get("depend");
        if (StringKit.isEmpty(s)) {
            return ZenResult.fail("依赖不存在");
        }


        final ApiSchema schema;
        // Only the presence of the key is tested, so a request with keyword set to an empty string
        // still gets the keyword list schema.
        if (data.contains(KEYWORD_KEY)) {
            schema = QuerySchemas.keywordListSchema(s);
        } else {
            schema = QuerySchemas.idListSchema(s);
        }

        // The whole request data goes to the current context along with the schema, so paging or
        // filter fields in it reach the query.
        return ZenContext.getContext().execute(schema, data);
    }

    /**
     * 处理百宝箱上传数据
     *
     * @param data 上传文件信息
     * @return ZenResult
     */
    @ZenHook("zenUploadHook")
    public ZenResult uploadFile(ZenData data) {

        // 上传文件需要判断用户
        if (data.getUser() == null) {
            // The user is checked before the file is read, so an anonymous upload gets this
            // failure without the file being touched.
            return ZenResult.fail("账户未登录");
        }

        final HttpFile uploadedFile = data.getFile();

        final ZenResult result = ZenResult.success();
        // Only the file's web path is sent back, under the key url.
        result.put("url", uploadedFile.getWebPath());
        return result;
    }

    /**
     * 获取App信息
     *
     * @return ZenResult
     */
    @ZenHook("zenApp")
    public ZenResult getAppInfo() {
        // Returns the app information held by ConfigSync and takes nothing from the request.
        return ZenResult.success().setData(ConfigSync.getApp());
    }

    /**
     * 登出
     *
     * @param data 请求数据
     * @return ZenResult
     */
    public ZenResult logout(ZenData data) {
        final String token = data.getToken();
        // A missing or empty token still counts as a successful logout, so calling logout twice
        // gives the same result.
        if (Strings.isNullOrEmpty(token)) {
            return ZenResult.success();
        }

        // Removing the token ends that session for later requests.
        UserKit.removeToken(token);
        return ZenResult.success();
    }

    /**
     * 查找当前用户角色可以使用的菜单
     *
     * @param data 请求数据
     * @return ZenResult
     */
    public ZenResult listMenus(ZenData data) {
        final List<Menu> list;
        // The branch is chosen by AppConfig's local-dev flag; the config-based branch is taken
        // when that flag is false.
        if (!AppConfig.isLocalDev()) {
            // 有菜单数据直接使用，没有则读取本地菜单配置
            if (menus == null) {
                // The parsed list is not stored back into `menus`, so the resource is parsed again
                // on every call while the field stays null.
                list = JsonKit.parseAsList(AppConfig.readResource("config/menus"), Menu.class);
            } else {
                list = menus;
            }
        } else {
            // An app value in the request overrides the configured app key when the menus are read
            // from MenuDao.
            String s = data.get("app");
            if (StringKit.isEmpty(s)) {
                s = AppConfig.getAppKey();
            }
            list = MenuDao.getInstance().listMenus(s);
        }

        // The role comparison is numeric: a user with role 2 keeps menus whose role is 0, 1 or 2
        // and loses those with role 3.
        int role = data.getUser().getRole();
        return ZenResult.success().setData(list.stream().filter(menu -> menu.getRole() <= role).collect(Collectors.toList()));
    }

    /**
     * 获取用户数据、环境、App信息和菜单
     *
     * @param data 请求数据
     * @return ZenResult
     */
    public ZenResult currentWithMenu(ZenData data) {
        // The user record for the caller's uid becomes the main data, and the extra fields are
        // added as keys next to it.
        final ZenResult result = ZenResult.success().setData(UserKit.get(data.getUid()));
        final String app = AppConfig.getAppKey();
        result.put(ENV_KEY, AppConfig.getSetting(ENV_KEY)).put("app", app);

        result.put("app", ConfigSync.getApp());

        // Reuses `listMenus`, so the menus here are filtered by role in the same way; only its
        // data part is kept.
        result.put("menus", listMenus(data).getData());
        return result;
    }


    /**
     * 所有用户
     *
     * @param data 请求数据
     * @return ZenResult
     */
    public ZenResult listUsers(ZenData data) {
        final String keyword = data.get(KEYWORD_KEY);
        // Returns whatever `UserKit.search` gives for the keyword, so this list depends on that
        // keyword too.
        return ZenResult.success().setData(UserKit.search(keyword));
    }

    /**
     * 添加用户
     *
     * @param data 请求数据
     * @return ZenResult
     */
    public ZenResult addUser(ZenData data) {
        // Registration rules and validation are left to `UserService`; this method only forwards
        // the request.
        return UserService.register(data);
    }


    /**
     * 更新用户
     *
     * @param data 请求数据
     * @return ZenResult
     */
    public ZenResult setUser(ZenData data) {
        // The admin update is left to `UserService`; the SUPPER check in `$excute` is what limits
        // who reaches it.
        return UserService.updateByAdmin(data);
    }


    /**
     * 添加或查询事件
     *
     * @param data 配置数据
     * @return ZenResult
     */
    public ZenResult events(ZenData data) {
        // 查询
        if (data.isEmpty() || data.contains("page")) {
            // An empty body or any page key counts as a query, and the full event list is returned
            // whatever page value was sent.
            return ZenResult.success().setData(EventScheduler.getEvents());
        }

        // 保存
        EventScheduler.update(data);
        // Reached only with non-empty data that has no page key, after `EventScheduler.update` has
        // taken that data.
        return ZenResult.success();
    }

    /**
     * 触发事件
     *
     * @param data 触发数据，name名称,参数params
     * @return ZenResult
     */
    public ZenResult trigger(ZenData data) {
        // A false return from `trigger` becomes a failure, whose message points to a missing default
        // constructor on the event model.
        return EventScheduler.trigger(data.get("name"), data.get("params"), data.getUser()) ? ZenResult.success() : ZenResult.fail("触发失败，请检查事件model是否有默认构造函数");
    }


    /**
     * 空方法返回
     *
     * @param data 请求数据
     * @return 空的ZenResult
     */
    public ZenResult emptyResult(ZenData data) {
        // Returns success whatever data is passed.
        return ZenResult.success();
    }

    /**
     * 查询或更新配置
     *
     * @param data 配置数据
     * @return ZenResult
     */
    public ZenResult setConfig(ZenData data) {
        // An empty body reads the config; any other body is treated as a save.
        if (data.isEmpty()) {
            // The stored config text for the current app key is parsed into JSON before it is
            // returned.
            final String json = ConfigSync.loadConfigContent(AppConfig.getAppKey());
            return ZenResult.success().setData(JsonKit.parse(json));
        }

        // The whole request data is handed to ConfigSync to sync.
        ConfigSync.syncFromRequest(data);
        return ZenResult.success("保存成功!");
    }


    /**
     * 个人信息
     *
     * @param data 请求参数
     * @return 用户信息
     */
    public ZenResult profile(ZenData data) {
        // An empty body returns the caller's own user record; a non-empty body is sent to
        // `updateProfile`.
        if (data.isEmpty()) {
            return ZenResult.success().setData(UserKit.get(data.getUid()));
        }

        return UserService.updateProfile(data);
    }
}
