/*
 * Serves the console's named actions. $excute maps each method string to a handler after $check
 * enforces the role, HTTP method and optional hook for that action, then passes the check and the
 * handler's result to $after. Handlers cover role-filtered menus, user search and administration,
 * settings, scheduled events, uploads, logout and app info. Several handlers read when the request
 * data is empty and write otherwise. The writes for settings, user edits, event updates and
 * triggers are refused in demo mode.
 */
package com.velsavan.controller;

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
import com.velsavan.domain.ZenUser;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.processor.ConfigSync;
import com.velsavan.processor.EventScheduler;
import com.velsavan.processor.QuerySchemas;
import com.velsavan.oauth.UserService;
import com.velsavan.processor.ZenContext;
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

public class ConsoleController extends ZenController
{
	private static final Logger log         = LoggerFactory.getLogger(ConsoleController.class);

	/**
	 * Payload of the status action's success result.
	 */
	private static final String OK_VALUE    = "ok";

	/**
	 * 返回所有菜单
	 */
	List<Menu>                   menus      = null;

	/**
	 * Each case runs $check first and returns its result at once when isEnd is true, so a handler
	 * runs only after its check passes. A method name that matches no case reaches $after with
	 * checkResult and res still null.
	 */
	@Override
	public ZenResult $excute(String method, ZenData data, HttpRequest req, HttpResponse resp) throws Exception
	{
		if (StringKit.isEmpty(method))
			return ZenException.ENGINE_API_NOT_FOUND.asResult();

		ZenResult  res = null;

		CheckResult checkResult = null;

		// Only the status and logout cases check with this variable; the app case passes
		// ZenRole.ANONYMITY directly.
		ZenRole    role         = ZenRole.ANONYMITY;

		switch (method)
		{
			// This case string is spelled differently from the handler currentWithMenu, and
			// callers must send it exactly as written.
			case "currentWidthMenu":
				checkResult = $check(data, ZenRole.CONSOLE, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();

				res = currentWithMenu(data);
				break;
			case "nick":
			{
				checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = searchUsers(data);
				break;
			}
			// Passes the dependSearchHook name to $check, matching the @ZenHook annotation on
			// dependSearch.
			case "search": {
				checkResult = $check(data, ZenRole.CONSOLE, ZenMethod.POST, "dependSearchHook", req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = dependSearch(data);
				break;
			}
			case "status":
				checkResult = $check(data, role, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();

				res = status();
				break;

			// Upload requires SIGNATURE and the zenUploadHook name, which matches the hook
			// annotation on pairUpload.
			case "pair": {
				checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, "zenUploadHook", req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = pairUpload(data);
				break;
			}
			case "logout":
				checkResult = $check(data, role, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = logout(data);
				break;
			case "menus":
				checkResult = $check(data, ZenRole.CONSOLE, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = listMenus(data);
				break;

			// The user administration, settings, events and trigger cases all require
			// ZenRole.SUPPER.
			case "userList":
				checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = userList(data);
				break;

			case "setUser":
				checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = setUser(data);
				break;

			case "addUser":
				checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = addUser(data);
				break;

			case "set":
				checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = settings(data);
				break;


			case "events":
				checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = events(data);
				break;

			case "trigger":
				checkResult = $check(data, ZenRole.SUPPER, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = trigger(data);
				break;
			/*
			 * 获取资料
			 * */
			case "profile": {
				checkResult = $check(data, ZenRole.SIGNATURE, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = profile(data);
				break;
			}
			case "app": {
				checkResult = $check(data, ZenRole.ANONYMITY, ZenMethod.POST, null, req);
				if (checkResult.isEnd()) return checkResult.getResult();
				res = appInfo();
				break;
			}
		}
		return $after(checkResult, data, res);
	}

	/**
	 * 返回当前状态
	 */
	@MethodType(ZenMethod.GET)
	public ZenResult status()
	{
		return ZenResult.success(OK_VALUE);
	}

	/**
	 * 查询用户信息，用于显示
	 * list： 指定查询用户ID列表
	 * keyword：根据关键字搜索匹配用户
	 */
	public ZenResult searchUsers(ZenData data)
	{
		// An explicit id list takes precedence over keyword search. Each array element is read as
		// a string, so ["a","b"] gives the uids a and b.
		if (data.contains("list"))
		{
			List<String>uids = new ArrayList<>();
			for (JsonElement element : data.element("list").getAsJsonArray().asList())
			{
				uids.add(element.getAsString());
			}
			List<ZenUser> users = UserKit.selectByUids(uids);
			return ZenResult.success().setData(users);
		}
		else {
			// Without list, the keyword value goes to UserKit.search exactly as read.
			String keyword = data.get(KEYWORD_KEY);
			List<ZenUser> users = UserKit.search(keyword);
			return ZenResult.success().setData(users);
		}
	}

	/**
	 * Used both to read the env setting and to name that value in currentWithMenu's result.
	 */
	private static final String ENV_KEY     = "env";
	private static final String KEYWORD_KEY = "keyword";


	@ZenHook("dependSearchHook")
	public ZenResult dependSearch(ZenData input)
	{
		String depend = input.get("depend");
		// A missing or empty depend fails before any schema is built.
		if (StringKit.isEmpty(depend))
		{
			return ZenResult.fail("依赖不存在");
		}
		ApiSchema schema;
		// Only the presence of keyword selects the schema, not its value: a present keyword gives
		// a keyword list query over depend, and an absent one gives an id list query.
		if (input.contains(KEYWORD_KEY))
		{
			schema = QuerySchemas.keywordListSchema(depend);
		}
		else
		{
			schema = QuerySchemas.idListSchema(depend);
		}
		// The chosen schema runs through the current ZenContext against the whole input.
		return ZenContext.getContext().execute(schema, input);
	}

	/**
	 * 接收用户上传的文件，返回文件的访问地址
	 */
	@ZenHook("zenUploadHook")
	public ZenResult pairUpload(ZenData input)
	{
		// Anonymous uploads are rejected here even after $check; otherwise the uploaded file's web
		// path is returned under url.
		if (input.getUser() == null)
		{
			return ZenResult.fail("账户未登录");
		}
		HttpFile file = input.getFile();
		return ZenResult.success().put("url", file.getWebPath());
	}

	@ZenHook("zenApp")
	public ZenResult appInfo()
	{
		// Returns the app data held by ConfigSync, which anonymous callers can reach through the
		// app case.
		return ZenResult.success().setData(ConfigSync.getApp());
	}

	public ZenResult logout(ZenData data)
	{
		// Without a token there is nothing to revoke, and logout still reports success; with a
		// token, UserKit removes it.
		String token = data.getToken();
		if (Strings.isNullOrEmpty(token)) return ZenResult.success();

		UserKit.removeToken(token);
		return ZenResult.success();
	}

	public ZenResult listMenus(ZenData data)
	{
		List<Menu>menuList;


		// Outside local development, menus come from the config/menus resource, parsed on each
		// call while the menus field is null. In local development they come from MenuDao for the
		// app named in the request, falling back to the configured app key.
		if (!AppConfig.isLocalDev())
		{
			if (menus == null)
			{
				menuList = JsonKit.parseAsList(AppConfig.readResource("config/menus"), Menu.class);
			}else{
				menuList = menus;
			}
		}else{
			String app = data.get("app");
			if (StringKit.isEmpty(app))
				app = AppConfig.getAppKey();

			menuList = MenuDao.getInstance().listMenus(app);
		}

		// Expects a logged-in user; both routes here, menus and currentWidthMenu, pass a CONSOLE
		// $check first.
		int role = data.getUser()
				.getRole();

		// Keeps the menus whose role is at most the user's role, so a user with role 2 sees menus
		// at 0, 1 and 2 but not 3.
		return ZenResult.success()
				.setData(menuList.stream()
						.filter(menu -> menu.getRole() <= role)
						.collect(Collectors.toList()));
	}

	public ZenResult currentWithMenu(ZenData data)
	{
		// Combines the caller's user record, the env setting, app information and the
		// role-filtered list from listMenus into one result.
		ZenResult res    = ZenResult.success().setData(UserKit.get(data.getUid()));
		String    appKey = AppConfig.getAppKey();

		// The app key is put under app here, and the next line puts ConfigSync.getApp() under the
		// same key.
		res.put(ENV_KEY, AppConfig.getSetting(ENV_KEY))
				.put("app", appKey);
		res.put("app", ConfigSync.getApp());
		res.put("menus", listMenus(data)
				.getData());
		return res;
	}

	public ZenResult userList(ZenData data)
	{
		// Runs the same keyword search as searchUsers, without the id list branch, and is reached
		// only with SUPPER.
		String keyword = data.get(KEYWORD_KEY);
		return ZenResult.success()
				.setData(UserKit.search(keyword));
	}

	public ZenResult addUser(ZenData data)
	{
		return UserService.register(data);
	}

	public ZenResult setUser(ZenData data)
	{
		// In demo mode, admin edits are refused with DEMO_FAIL before UserService is called.
		if (AppConfig.isDemo()) return ZenException.DEMO_FAIL.asResult();
		return UserService.updateByAdmin(data);
	}

	public ZenResult events(ZenData data)
	{
		// Empty data or a page key is a read that returns every scheduled event; any other payload
		// is an update, which demo mode refuses.
		if (data.isEmpty() || data.contains("page"))
		{
			return ZenResult.success().setData(EventScheduler.getEvents());
		}
		else
		{
			if (AppConfig.isDemo()) return ZenException.DEMO_FAIL.asResult();
			EventScheduler.update(data);
			return ZenResult.success();
		}
	}

	public ZenResult trigger(ZenData data)
	{
		if (AppConfig.isDemo()) return ZenException.DEMO_FAIL.asResult();
		// The scheduler's boolean outcome picks either success or a failure message about the
		// event model's default constructor. The name, params and calling user are passed as read.
		return EventScheduler.trigger(data.get("name"), data.get("params"), data.getUser())?ZenResult.success():ZenResult.fail("触发失败，请检查事件model是否有默认构造函数");
	}

	public ZenResult ping(ZenData data)
	{
		return ZenResult.success();
	}

	public ZenResult settings(ZenData data)
	{
		// Empty data reads the app's config content and returns it parsed as JSON. Non-empty data
		// is saved through ConfigSync unless demo mode is on.
		if (data.isEmpty())
		{
			String content = ConfigSync.loadConfigContent(AppConfig.getAppKey());
			return ZenResult.success()
					.setData(JsonKit.parse(content));
		}
		else
		{
			if (AppConfig.isDemo()) return ZenException.DEMO_FAIL.asResult();
			ConfigSync.syncFromRequest(data);
			return ZenResult.success("保存成功!");
		}
	}

	public ZenResult profile(ZenData data)
	{
		// Empty data returns the caller's own user record; anything else is an update through
		// UserService.
		if (data.isEmpty())
		{
			return ZenResult.success().setData(UserKit.get(data.getUid()));
		}
		else
		{
			return UserService.updateProfile(data);
		}
	}
}
