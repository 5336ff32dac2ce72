/*
 * Reads and tags Message records through the second connection pool, falling back to the main pool
 * when no second pool exists. The two list methods run the same column list against different
 * tables, zen_menus and zen_message, and map results by position. updateTags writes to
 * zen_message. One shared instance is used, and every method logs SQLException instead of throwing
 * it.
 */
package com.velsavan.dao;

import com.velsavan.domain.Message;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDao {
  private static final Logger logger = LoggerFactory.getLogger(MessageDao.class);
  private static final MessageDao instance = new MessageDao();
  public static MessageDao getInstance(){return instance;}
  /**
   * Positions 2 to 5 fill title, content, from and to, position 7 is read as an int creation time
   * and position 8 as the type. On error, the rows collected before the failure are returned.
   */
  public List<Message> listMessages(String app){
    List<Message> list = new ArrayList<>();
    String sql ="select `id`,`label`,`name`,`link`,`icon`,`parent_id`,`order`,`type`,`role` from `zen_menus` where app=? order by `order` asc";
    try(DbConnection conn = new DbConnection(true)) {
      PreparedStatement statement = conn.prepare(sql);
      statement.setString(1,app);
      ResultSet set = statement.executeQuery();
      while (set.next()){
        Message message =new Message();
        message.setId(set.getString(1));
        message.setTitle(set.getString(2));
        message.setContent(set.getString(3));
        message.setFrom(set.getString(4));
        message.setTo(set.getString(5));
        message.setCreateGmt(set.getInt(7));
        message.setType(set.getInt(8));
        list.add(message);
      }
    } catch (SQLException e) { logger.error("",e);}
    return list;
  }

  /**
   * Same mapping as listMessages, applied to the zen_message table.
   */
  public List<Message> listLegacyMessages(String app){
    List<Message> list = new ArrayList<>();
    String sql ="select `id`,`label`,`name`,`link`,`icon`,`parent_id`,`order`,`type`,`role` from `zen_message` where app=? order by `order` asc";
    try(DbConnection conn = new DbConnection(true)) {
      PreparedStatement statement = conn.prepare(sql);
      statement.setString(1,app);
      ResultSet set = statement.executeQuery();
      while (set.next()){
        Message message =new Message();
        message.setId(set.getString(1));
        message.setTitle(set.getString(2));
        message.setContent(set.getString(3));
        message.setFrom(set.getString(4));
        message.setTo(set.getString(5));
        message.setCreateGmt(set.getInt(7));
        message.setType(set.getInt(8));
        list.add(message);
      }
    } catch (SQLException e) { logger.error("",e);}
    return list;
  }
  /**
   * The id is bound as its decimal string. The affected row count is ignored and errors are only
   * logged, so callers cannot tell whether any row changed.
   */
  public void updateTags(long id,String tags){
    String sql="update `zen_message` set `tags`=? where `id`=?";
    try(DbConnection conn = new DbConnection(true)) {
      PreparedStatement statement = conn.prepare(sql);
      statement.setString(1,tags);
      statement.setString(2,String.valueOf(id));
      statement.executeUpdate();
    } catch (SQLException e) {
      logger.error("",e);
    }
  }
}
