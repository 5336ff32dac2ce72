/*
 * Keeps user accounts and their login tokens in the `zen_user` and `zen_token` tables, and serves
 * the register, profile, admin and lookup paths over them. Each method opens its own
 * `DbConnection`, runs one parameterised statement and closes it. An `SQLException` is logged and
 * turned into false, null, 0 or a failed `ZenResult` instead of being thrown. Passwords go in
 * through `updatePassword` only after the user row exists, and admin or profile changes also clear
 * the matching `CacheKit`/`UserKit` entries. Lookups share `userColumns` with `mapUser`, so the
 * column order there sets the result-set indices.
 */
package com.velsavan.oauth;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.dao.DbConnection;
import com.velsavan.processor.CryptoKit;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.UserTag;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.PatternKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.TagKit;
import com.velsavan.kit.UserKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);
    /**
     * `mapUser` reads columns by position 1 to 9 in exactly this order, so adding or reordering a
     * name here needs the same change there.
     */
    private static final String userColumns = "`id`,`nick`,`username`,`mobile`,`tag`,`open_id`,`email`,`avatar`,`meta`";
    /**
     * Shared failure message returned wherever `PatternKit.isStrongPassword` rejects a password,
     * so all three password checks answer the same way.
     */
    private static final String passwordRuleMessage = "密码必须包含数字，大小写字符且不能少于8位";

    /**
     * Creates a console-role account: the checks run in order (empty password, strength, taken
     * username), and the first failure returns. The nick falls back to the username when absent.
     */
    public static ZenResult register(ZenData data) {
        String username = data.get("username");
        String password = data.get("password");
        if (StringKit.isEmpty(password)) {
            return ZenResult.fail("密码不能为空");
        }
        if (!PatternKit.isStrongPassword(password)) {
            return ZenResult.fail(passwordRuleMessage);
        }
        if (existsByUsername(username)) {
            return ZenResult.fail(username + "用户已存在");
        }
        String userId = StringKit.objectId();
        ZenUser user = new ZenUser();
        user.setId(userId);
        user.setRole(ZenRole.CONSOLE);
        user.setUsername(username);
        user.setNick(data.get("nick", username));
        // The row must exist before `updatePassword`, because that call is an UPDATE keyed on the
        // id; if the insert fails, no password is written.
        if (!insertUser(user)) {
            return ZenResult.fail("操作失败");
        }
        // `updatePassword` only logs SQL errors, so success is reported even if the digest write
        // fails.
        updatePassword(userId, password);
        return ZenResult.success("操作成功");
    }

    /**
     * Updates the caller's own profile, with the user id taken from the session data. A password
     * is optional: it is changed only when non-empty, strong and equal to `password2`.
     */
    public static ZenResult updateProfile(ZenData data) {
        String uid = data.getUid();
        String password = data.get("password");
        if (StringKit.isNotEmpty(password)) {
            if (!PatternKit.isStrongPassword(password)) {
                return ZenResult.fail(passwordRuleMessage);
            }
            if (!password.equals(data.get("password2"))) {
                return ZenResult.fail("两次密码输入不一致");
            }
            // The password is written before the profile UPDATE, so a later SQL failure still
            // leaves the new password in place.
            updatePassword(uid, password);
        }
        String sql = "update `zen_user` set `nick`=?,`avatar`=?,`email`=? where `id`=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            // nick, avatar and email are always overwritten with whatever `data.get` returns for
            // them, so a client that leaves one out sends that value instead of keeping the stored
            // one.
            stmt.setString(1, data.get("nick"));
            stmt.setString(2, data.get("avatar"));
            stmt.setString(3, data.get("email"));
            stmt.setString(4, uid);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            log.error("", ex);
            return ZenResult.fail(ex.getMessage());
        }
        // Drops the cached session under the current token and the cached user, so the next
        // request reloads the changed profile.
        CacheKit.remove(data.getToken());
        UserKit.removeCache(uid);
        return ZenResult.success("提交成功");
    }

    /**
     * Admin action on another user, with three outcomes in priority order: a non-empty password
     * resets the password and stops; otherwise a present role that differs from the current one
     * changes the role and stops; otherwise the FORBIDDEN tag is toggled.
     */
    public static ZenResult updateByAdmin(ZenData data) {
        ZenUser user = findById(data.getId());
        if (user == null) {
            return ZenResult.fail("该用户不存在");
        }
        // Compares the target id with the caller's uid, so an admin can never reset, re-role or
        // ban themselves through this path.
        if (user.getId().equals(data.getUid())) {
            return ZenResult.fail("不能对自己进行操作");
        }
        String password = data.get("password");
        if (StringKit.isNotEmpty(password)) {
            if (!PatternKit.isStrongPassword(password)) {
                return ZenResult.fail(passwordRuleMessage);
            }
            if (!password.equals(data.get("password2"))) {
                return ZenResult.fail("两次密码输入不一致");
            }
            updatePassword(user.getId(), password);
            return ZenResult.success("操作成功！");
        }
        JsonElement roleElement = data.element("role");
        if (roleElement != null && !roleElement.isJsonNull()) {
            int role = roleElement.getAsInt();
            // A role equal to the current one does not return here; control falls through to the
            // FORBIDDEN toggle below, so such a request bans or unbans the user.
            if (role != user.getRole()) {
                // The new role value may not be greater than the caller's own role value. For
                // example, a caller with role 2 can grant 1 or 2 but not 3.
                if (role > data.getUser().getRole()) {
                    return ZenResult.fail("目标角色不能超过当前操作用户角色");
                }
                user.setRole(ZenRole.getByValue(role));
                UserKit.updateTag(user);
                return ZenResult.success("操作成功");
            }
        }
        if (user.hasTag(UserTag.FORBIDDEN)) {
            user.removeTag(UserTag.FORBIDDEN.value());
        } else {
            // Banning also revokes every token of the user at once; unbanning leaves tokens as
            // they are, since none remain.
            user.addTag(UserTag.FORBIDDEN.value());
            removeTokens(user.getId());//清理令牌
        }
        UserKit.updateTag(user);
        return ZenResult.success("操作成功！");
    }

    /**
     * Logs a user out everywhere. The token ids are read first so that each cached session keyed
     * by that id can be evicted. Only after that are the rows deleted; deleting first would leave
     * the ids unknown.
     */
    public static void removeTokens(String uid) {
        String sql = "select `id` from `zen_token` where `uid`=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            stmt.setString(1, uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                CacheKit.remove(rs.getString(1));
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        // Runs on a fresh connection even if the select failed, so the rows are still deleted when
        // the cache step fails.
        sql = "delete from `zen_token` where `uid`=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            stmt.setString(1, uid);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    /**
     * Writes only the profile columns; `pwd` and `meta` are left for `updatePassword` and
     * `updateMeta`. Returns false on any SQL error.
     */
    public static boolean insertUser(ZenUser user) {
        String sql = "INSERT INTO `zen_user`(`id`,`username`,`mobile`,`nick`,`tag`,`open_id`,`email`,`avatar`)VALUES(?,?,?,?,?,?,?,?)";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            stmt.setString(1, user.getId());
            stmt.setString(2, user.getUsername());
            stmt.setString(3, user.getMobile());
            stmt.setString(4, user.getNick());
            stmt.setLong(5, user.getTag());
            stmt.setString(6, user.getOpenId());
            stmt.setString(7, user.getEmail());
            stmt.setString(8, user.getAvatar());
            stmt.executeUpdate();
            return true;
        } catch (SQLException ex) {
            log.error("", ex);
            return false;
        }
    }

    public static String createToken(String userId) {
        // The token is the SHA-256 string of a fresh object id joined to the user id, so tokens
        // differ even for the same user.
        String token = CryptoKit.sha256Str(StringKit.objectId() + "-" + userId);
        // The expiry is a fixed literal 30 in the SQL, while `create_gmt` holds `DateKit.now()`.
        String sql = "INSERT INTO `zen_token`(`id`,`create_gmt`,`expiretime`,`uid`)VALUES(?,?,30,?)";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            stmt.setString(1, token);
            stmt.setLong(2, DateKit.now());
            stmt.setString(3, userId);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            log.error("", ex);
        }
        // The token is returned even when the insert failed; `findByToken` then finds no row for
        // it and returns null.
        return token;
    }

    /**
     * Two-step lookup: token row to uid, then `findById`. The result is null when the token is
     * unknown, on SQL error, or when the uid has no user row.
     */
    public static ZenUser findByToken(String token) {
        String sql = "select uid from `zen_token` where id=? limit 0,1";
        String userId = null;
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pst = connection.prepare(sql);
            pst.setString(1, token);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                userId = rs.getString(1);
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return userId == null ? null : findById(userId);
    }

    public static void deleteToken(String token) {
        String sql = "delete from `zen_token` where id=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pst = connection.prepare(sql);
            pst.setString(1, token);
            pst.executeUpdate();
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    //查询分页数据
    public static long countUsers() {
        // Returns 0 both for an empty table and on SQL error.
        String sql = "select count(*) from `zen_user`";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return 0L;
    }

    public static List<ZenUser> listUsers(int pageNum, int pageSize) {
        // pageNum is zero-based: pageNum 2 with pageSize 10 gives `limit 20,10`, rows 21 to 30.
        int start = pageNum * pageSize;
        // This column list differs from `userColumns`, so the rows are mapped by hand below;
        // mobile, email and meta stay unset.
        String sql = "select `id`,`open_id`,`nick`,`tag`,`avatar`,`username` from `zen_user` limit " + start + "," + pageSize;
        List<ZenUser> users = new ArrayList<>();
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ZenUser user = new ZenUser();
                user.setId(rs.getString(1));
                user.setOpenId(rs.getString(2));
                user.setNick(rs.getString(3));
                user.setTag(rs.getLong(4));
                user.setAvatar(rs.getString(5));
                user.setUsername(rs.getString(6));
                users.add(user);
            }
            return users;
        } catch (SQLException ex) {
            log.error("", ex);
        }
        // Null only on SQL error; no matching rows give an empty list.
        return null;
    }

    public static List<ZenUser> searchUsers(String key, int pageSize) {
        if (Strings.isNullOrEmpty(key)) {
            // An empty key falls back to the first page of the unfiltered list.
            return listUsers(0, pageSize);
        }
        // The key is not escaped, so `%` or `_` typed by the user act as LIKE wildcards.
        String pattern = '%' + key + '%';
        // Matches nick or username, newest ids first, and returns only the first pageSize rows;
        // there is no offset.
        String sql = "SELECT `id`,`username`,`nick`,`open_id`,`tag`,`avatar` FROM `zen_user` WHERE `nick` LIKE ? or `username` LIKE ? ORDER BY id DESC LIMIT 0," + pageSize;
        List<ZenUser> users = new ArrayList<>();
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            stmt.setString(1, pattern);
            stmt.setString(2, pattern);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ZenUser user = new ZenUser();
                user.setId(rs.getString(1));
                user.setUsername(rs.getString(2));
                user.setNick(rs.getString(3));
                user.setOpenId(rs.getString(4));
                user.setTag(rs.getLong(5));
                user.setAvatar(rs.getString(6));
                users.add(user);
            }
            return users;
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return null;
    }

    //更新基本信息
    public static void updateUser(ZenUser user) {
        // Merges into the stored row: a null field in `user` keeps the stored value, and any other
        // value replaces it. All three columns are then written back. An unknown id does nothing.
        ZenUser orgUser = findById(user.getId());
        if (orgUser == null) {
            return;
        }
        if (user.getNick() != null && !user.getNick().equals(orgUser.getNick())) {
            orgUser.setNick(user.getNick());
        }
        if (user.getEmail() != null && !user.getEmail().equals(orgUser.getEmail())) {
            orgUser.setEmail(user.getEmail());
        }
        if (user.getAvatar() != null && !user.getAvatar().equals(orgUser.getAvatar())) {
            orgUser.setAvatar(user.getAvatar());
        }
        String sql = "update `zen_user` set nick=?,email=?,avatar=? where id=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            stmt.setString(1, orgUser.getNick());
            stmt.setString(2, orgUser.getEmail());
            stmt.setString(3, orgUser.getAvatar());
            stmt.setString(4, orgUser.getId());
            stmt.executeUpdate();
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    public static boolean bindMobile(String userId, String mobile, UserTag tag) {
        // Any user already holding this mobile under the given tag blocks the bind, even the same
        // user. An invalid phone makes `findByMobile` return null, so the bind goes ahead.
        ZenUser another = findByMobile(mobile, tag.value());
        if (another != null) {
            return false;
        }
        updateColumn("mobile", mobile, userId);
        return true;
    }

    public static void bindOpenId(String openId, String uid) {
        // Binds with no uniqueness check, unlike `bindMobile`.
        updateColumn("open_id", openId, uid);
    }

    public static void updateMeta(ZenUser user) {
        String sql = "update `zen_user` set meta=? where id=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            // The whole meta map is stored as one JSON string, replacing the previous value.
            stmt.setString(1, JsonKit.stringify(user.getMeta()));
            stmt.setString(2, user.getId());
            stmt.executeUpdate();
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    public static void updateTag(String userId, Long tag) {
        String sql = "update `zen_user` set tag=? where id=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            // `tag` is unboxed here; a null throws `NullPointerException`, which the SQLException
            // handler does not catch.
            stmt.setLong(1, tag);
            stmt.setString(2, userId);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    private static void updateColumn(String column, String value, String userId) {
        // The column name is concatenated into the SQL. Only the value is bound, so callers pass
        // fixed column names such as mobile, open_id and pwd.
        String sql = "update `zen_user` set " + column + "=? where id=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            stmt.setString(1, value);
            stmt.setString(2, userId);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    public static void updatePassword(String id, String password) {
        // Only the digest from CryptoKit.sha256Str is stored in pwd.
        updateColumn("pwd", CryptoKit.sha256Str(password), id);
    }

    /**
     * Deletes only the user row; `zen_token` rows for the id stay unless `removeTokens` is called.
     */
    public static void deleteUser(String id) {
        String sql = "delete from `zen_user` where id=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            stmt.setString(1, id);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    public static boolean existsByUsername(String username) {
        String sql = "select `id` from `zen_user` where `username`=? limit 0,1";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pst = connection.prepare(sql);
            pst.setString(1, username);
            // True when at least one row matches. An SQL error also yields false, which `register`
            // would read as a free username.
            return pst.executeQuery().next();
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return false;
    }

    public static boolean existsByOpenId(String openId, int tag) {
        // num is a bitmask: `tag&num=num` requires every bit of num to be set. With num 4, a tag
        // of 6 matches (6&4=4) and a tag of 2 does not (2&4=0).
        long num = TagKit.getValue(tag);
        String sql = "select id from `zen_user` where open_id=? and tag&" + num + "=" + num;
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pst = connection.prepare(sql);
            pst.setString(1, openId);
            return pst.executeQuery().next();
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return false;
    }

    public static ZenUser findByOpenId(String openId, int tag) {
        return findByColumn(openId, "open_id", tag);
    }

    /**
     * Same tag-mask filter as `existsByOpenId`, with the column name concatenated from the fixed
     * callers. Without a LIMIT or ORDER BY, when several rows match, the first one the database
     * returns is used.
     */
    private static ZenUser findByColumn(String val, String column, int tag) {
        long num = TagKit.getValue(tag);
        String sql = "select " + userColumns + " from `zen_user` where " + column + "=? and tag&" + num + "=" + num;
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pst = connection.prepare(sql);
            pst.setString(1, val);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return mapUser(rs);
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return null;
    }

    public static ZenUser findById(String id) {
        return queryUser("select " + userColumns + " from `zen_user` where id=? limit 1", id);
    }

    public static ZenUser findByUsername(String username) {
        return queryUser("select " + userColumns + " from `zen_user` where username=? limit 1", username);
    }

    /**
     * Returns the stored SHA-256 digest written by `updatePassword`, not a plain password, or null
     * for an empty username, no row or an SQL error.
     */
    public static String findPasswordByUsername(String username) {
        if (Strings.isNullOrEmpty(username)) {
            return null;
        }
        String sql = "select pwd from `zen_user` where username=? limit 1";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pst = connection.prepare(sql);
            pst.setString(1, username);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    public static ZenUser findByMobile(String mobile, int tag) {
        // Inputs that `PatternKit.isPhone` rejects return null without a query.
        if (!PatternKit.isPhone(mobile)) {
            return null;
        }
        return findByColumn(mobile, "mobile", tag);
    }

    /**
     * Runs a query with exactly one string parameter whose select list is `userColumns`, and maps
     * only the first row.
     */
    private static ZenUser queryUser(String sql, String param) {
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement pstmt = connection.prepare(sql);
            pstmt.setString(1, param);
            ResultSet rset = pstmt.executeQuery();
            if (rset.next()) {
                return mapUser(rset);
            }
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    private static ZenUser mapUser(ResultSet rset) throws SQLException {
        ZenUser user = new ZenUser();
        user.setId(rset.getString(1));
        user.setNick(rset.getString(2));
        user.setUsername(rset.getString(3));
        user.setMobile(rset.getString(4));
        user.setTag(rset.getLong(5));
        user.setOpenId(rset.getString(6));
        user.setEmail(rset.getString(7));
        user.setAvatar(rset.getString(8));
        // meta is parsed only when non-empty; otherwise the `ZenUser` keeps its own default meta.
        String meta = rset.getString(9);
        if (StringKit.isNotEmpty(meta)) {
            user.setMeta(JsonKit.parseAsStringMap(meta));
        }
        return user;
    }
}
