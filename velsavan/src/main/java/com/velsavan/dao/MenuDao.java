/*
 * Reads navigation menus for one app from the thor_menus table through the main connection pool,
 * ordered by the order column. One shared instance is used.
 */
package com.velsavan.dao;

import com.velsavan.domain.Menu;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuDao {
  private static final Logger logger = LoggerFactory.getLogger(MenuDao.class);
  private static final MenuDao instance = new MenuDao();
  public static MenuDao getInstance(){return instance;}
  /**
   * Columns are mapped by position, one to nine. Any SQLException, including having no pool, is
   * logged, and the rows collected so far are returned, which may be an empty or partial list.
   */
  public List<Menu> listMenus(String app){
    List<Menu> list = new ArrayList<>();
    String sql ="select `id`,`label`,`name`,`link`,`icon`,`parent_id`,`order`,`type`,`role` from `thor_menus` where app=? order by `order` asc";
    try(DbConnection conn = new DbConnection()) {
      PreparedStatement statement = conn.prepare(sql);
      statement.setString(1,app);
      ResultSet set = statement.executeQuery();
      while (set.next()){
        Menu menu=new Menu();
        menu.setId(set.getString(1));
        menu.setLabel(set.getString(2));
        menu.setName(set.getString(3));
        menu.setLink(set.getString(4));
        menu.setIcon(set.getString(5));
        menu.setParentId(set.getString(6));
        menu.setOrder(set.getInt(7));
        menu.setType(set.getInt(8));
        menu.setRole(set.getInt(9));
        list.add(menu);
      }
    } catch (SQLException e) { logger.error("",e);}
    return list;
  }


}
