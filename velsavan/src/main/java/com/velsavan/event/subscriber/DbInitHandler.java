/*
 * Handles the install event posted through EventBus: it syncs the database schema, makes the given
 * account a super admin, writes the app section into the stored config, then clears the install
 * state and starts the scheduled events. The steps run in that order on a bus worker thread, so
 * the schema exists before users are written.
 */
package com.velsavan.event.subscriber;

import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.db.sql.SchemaSyncer;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.ZenRole;
import com.velsavan.event.model.DbInitModel;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.UserKit;
import com.velsavan.processor.ConfigSync;
import com.velsavan.processor.EventScheduler;
import com.velsavan.processor.InstallRoute;
import com.velsavan.oauth.UserService;

public class DbInitHandler {
    private static final String SUPER_ADMIN_NICK = "系统管理员";
    private static final String APP_KEY = "app";
    @Subscribe
    public void handle(DbInitModel model){
        new SchemaSyncer().generateSql(true);
        String username = model.getUsername();
        String password = model.getPassword();
        ensureSuperAdmin(username,password);
        // Replaces only the "app" entry of the existing config, so other keys survive; when
        // parsing yields null, it starts from an empty object.
        JsonObject object = JsonKit.parse(ConfigSync.loadConfigContent(AppConfig.getAppKey()));
        if(object!=null){
            object.remove(APP_KEY);
            object.add(APP_KEY,model.getApp());
        }else{
            object = new JsonObject();
            object.add(APP_KEY,model.getApp());
        }
        ConfigSync.saveConfig(AppConfig.getAppKey(),object.toString());
        InstallRoute.reset();
        // Installed now: start the events that the start skipped while installing.
        EventScheduler.start();

    }

    private void ensureSuperAdmin(String username,String password){
        // A missing username or password skips admin setup entirely, while the rest of the install
        // still proceeds.
        if(StringKit.isEmpty(username)||StringKit.isEmpty(password)){
            return;
        }
        ZenUser userDO = UserKit.getByName(username);
        if(userDO==null){
            ZenUser zenUser = new ZenUser();
            zenUser.setId(StringKit.objectId());
            zenUser.setNick(SUPER_ADMIN_NICK);
            zenUser.setUsername(username);
            zenUser.setRole(ZenRole.SUPPER);
            UserKit.insert(zenUser);
            UserService.updatePassword(zenUser.getId(),password);
        }else{
            String userId = userDO.getId();
            userDO.setRole(ZenRole.SUPPER);
            UserKit.updateTag(userDO);
            UserKit.changePassword(userId,password);
        }
    }


}
