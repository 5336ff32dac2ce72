package com.velsavan.kit;

import com.velsavan.domain.NewUserEventModel;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.UserTag;
import com.velsavan.enums.ZenRole;
import com.velsavan.oauth.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserKit {

    private static final String CACHE_SUFFIX = "_usr";
    private UserKit() {}

    /**
     * 添加用户
     * @param item 用户信息
     * @return token, or null when the insert fails
     */
    public static String insert(ZenUser item) {
        if (StringKit.isEmpty(item.getId())) {
            // The id must be set before insert so the stored row and the returned token use the
            // same id.
            item.setId(StringKit.objectId());
        }
        // A failed insert gives no token.
        if (!UserService.insertUser(item)) {
            return null;
        }
        EventKit.trigger(new NewUserEventModel());
        return createToken(item.getId());
    }

    /**
     * 修改UnionId
     * @param unionId UnionId
     * @param usrId UsrId
     */
    public static void updateUionId(String unionId, String usrId) {
        UserService.bindOpenId(unionId, usrId);
        removeCache(usrId);
    }

    /**
     * 删除Meta某个属性
     * @param usrId uId
     * @param key key
     */
    public static void removeMeta(String usrId, String key) {
        setMeta(usrId, key, null);
    }

    /**
     * 修改MetaValue,如果value为空则删除Key
     * @param usrId uId
     * @param key key
     * @param data value
     */
    public static void setMeta(String usrId, String key, String data) {
        // Reads from the repository rather than the cache, so the change is applied to stored
        // data. The cache is then invalidated.
        ZenUser usr = UserService.findById(usrId);
        if (usr == null) return;

        Map<String, String> metas = usr.getMeta();
        if (metas == null) {
            metas = new HashMap<>();
        }
        // Null or empty data removes the key, which is how removeMeta works.
        if (StringKit.isEmpty(data)) {
            metas.remove(key);
        } else {
            metas.put(key, data);
        }
        usr.setMeta(metas);
        UserService.updateMeta(usr);
        removeCache(usrId);
    }

    public static void pause(String usrId) {
        ZenUser usr = get(usrId);
        if (usr == null) return;

        // The tag is changed on the possibly cached instance. updateTag then persists it and
        // evicts the cache.
        usr.addTag(UserTag.FORBIDDEN);
        updateTag(usr);
        cleanToken(usrId);
    }

    /**
     * 更新用户状态
     *
     * @param usr ZenUser
     */
    public static void updateTag(ZenUser usr) {
        UserService.updateTag(usr.getId(), usr.getTag());
        removeCache(usr.getId());
    }

    /**
     * 更新用户信息
     *
     * @param usr ZenUser
     */
    public static void update(ZenUser usr) {
        UserService.updateUser(usr);
        removeCache(usr.getId());
    }

    /**
     * 更新手机号,同时添加认证标签
     * @param usrId UsrId
     * @param phone 手机号
     * @param tag 标签
     */
    public static boolean updateMobile(String usrId, String phone, UserTag tag) {
        // The cache is evicted only when the repository reports success.
        if (UserService.bindMobile(usrId,phone,tag)) {
            removeCache(usrId);
            return true;
        }
        return false;
    }

    /**
     * 删除某个Token
     * @param token Token
     */
    public static void removeToken(String token) {
        UserService.deleteToken(token);
        CacheKit.remove(token);
    }


    /**
     * 清除所有Token,强制重新登录
     * @param usrId 用户ID
     */
    public static void cleanToken(String usrId) {
        UserService.removeTokens(usrId);
    }


    public static String createToken(String usrId) {
        return UserService.createToken(usrId);
    }

    /**
     * 通过Token获取ZenUser
     *
     * @param token Token
     */
    public static ZenUser getByToken(String token) {
        // An empty token returns null without touching the cache or the repository.
        if (StringKit.isEmpty(token)) {
            return null;
        }
        ZenUser usr = CacheKit.get(token, ZenUser.class);
        if (usr != null) {
            return usr;
        }

        usr = UserService.findByToken(token);
        // This entry is keyed by the raw token, so removeCache never clears it. Only removeToken
        // drops it.
        CacheKit.set(token, usr, 15);

        return usr;
    }

    /**
     * 修改用户密码
     *
     * @param usrId usrId
     * @param pwd   密码
     */
    public static void changePassword(String usrId, String pwd) {
        // Stored tokens are cleared after the password changes, so existing sessions must log in
        // again.
        UserService.updatePassword(usrId,pwd);
        removeCache(usrId);
        cleanToken(usrId);
    }

    /**
     * 查询用户
     */
    public static List<ZenUser> select(int start, int size) {
        return UserService.listUsers(start, size);
    }

    /**
     * 用户总数
     */
    public static Long count() {
        return UserService.countUsers();
    }

    /**
     * 集合查用户
     * @param keyword Key
     * @return List<ZenUser>
     */
    public static List<ZenUser> search(String keyword) {
        return search(keyword, 20);
    }

    /**
     * 集合查用户
     */
    public static List<ZenUser> search(String keyword, int maxCount) {
        return UserService.searchUsers(keyword, maxCount);
    }

    /**
     * 判断用户名是否已存在
     * @param username 用户名
     * @return true 已存在,false 可用
     */
    public static boolean exist(String username) {
        return UserService.existsByUsername(username);
    }

    /**
     * 判断是否存在
     * @param openId openId
     * @param tag Tag
     * @return 是否存在
     */
    public static boolean existByOpenId(String openId, UserTag tag) {
        return getByOpenId(openId, tag) != null;
    }

    /**
     * 通过第三方OpenId获取用户
     *
     * @param openId openId
     * @param tag    标签
     * @return ZenUser
     */
    public static ZenUser getByOpenId(String openId, UserTag tag) {
        // tag must not be null, because value() is called on it.
        return UserService.findByOpenId(openId, tag.value());
    }

    /**
     * 无Tag, 通过用户名获取用户
     * @param username 用户名
     * @return ZenUser
     */
    public static ZenUser getByName(String username) {
        return UserService.findByUsername(username);
    }

    /**
     * 通过手机号获取User
     * @param mobile 手机号
     * @param tag ZenRole
     * @return ZenUser
     */
    public static ZenUser getByMobile(String mobile, ZenRole tag) {
        return UserService.findByMobile(mobile, tag.value());
    }

    /**
     * 通过用户ID获取ZenUser
     *
     * @param usrId 用户ID
     */
    public static ZenUser get(String usrId) {
        if (StringKit.isEmpty(usrId)) {
            return null;
        }
        ZenUser usr = getCachedUser(usrId);
        if (usr != null) {
            return usr;
        }

        usr = UserService.findById(usrId);
        cacheUser(usr);
        return usr;
    }


    public static String nick(String userId) {
        ZenUser usr = get(userId);
        if (usr == null) {
            return null;
        }
        return usr.getNick();
    }


    private static void cacheUser(ZenUser usr) {
        // Missing users are not cached, so every lookup of an unknown id reaches the repository.
        if (usr == null) {
            return;
        }
        // The key for user "abc" is "abc_usr". The suffix keeps user entries apart from the
        // token-keyed entries written by getByToken.
        CacheKit.set(usr.getId() + CACHE_SUFFIX, usr);
    }

    public static void removeCache(String usrId) {
        CacheKit.remove(usrId + CACHE_SUFFIX);
    }

    private static ZenUser getCachedUser(String usrId) {
        return CacheKit.get(usrId + CACHE_SUFFIX, ZenUser.class);
    }


    public static List<ZenUser> selectByUids(List<String> usrIds) {
        List<ZenUser> users = new ArrayList<>();
        if (usrIds == null) {
            return users;
        }
        // Ids with no user are skipped, so the result can be shorter than the input. Order follows
        // usrIds.
        for (String usrId : usrIds) {
            ZenUser usr = get(usrId);
            if (usr == null) {
                continue;
            }
            users.add(new ZenUser(usr));
        }
        return users;
    }
}
