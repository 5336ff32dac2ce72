/*
 * Fluent builder for one stored message. create sets the content, channel and optional template,
 * then to, from and setRelateId fill in the rest, and send writes a single row into the message
 * table. send checks its preconditions before touching the database and reports every outcome as a
 * boolean instead of throwing.
 */
package com.velsavan.kit;

import com.google.common.base.Strings;
import com.velsavan.config.AppConfig;
import com.velsavan.dao.DbConnection;
import com.velsavan.enums.MessageChannel;
import com.velsavan.enums.MessageTag;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageKit {
    private static final Logger logger = LoggerFactory.getLogger(MessageKit.class);
    private String content;
    private int channel;
    private String sender;
    /**
     * Recipients accumulate across to calls, duplicates included, and are stored as one JSON array
     * string.
     */
    private List<String> recipients = new ArrayList<>();
    private String templateId;
    private String relateId;

    private MessageKit() {
        // empty construct
    }

    /**
     * @param content     消息内容
     * @param messageType 消息类型
     * @return MessageKit
     */
    public static MessageKit create(String content, MessageChannel messageType) {
        return create(content, messageType, null);
    }

    public static MessageKit create(String content, MessageChannel messageType, String templateId) {
        MessageKit model = new MessageKit();
        model.content = content;
        // Only the channel's numeric value is kept.
        model.channel = messageType.getValue();
        model.templateId = templateId;
        return model;
    }

    /**
     * 发送给谁
     *
     * @param uid 接收人Id
     * @return MessageKit
     */
    public MessageKit to(String uid) {
        recipients.add(uid);
        return this;
    }

    public MessageKit to(List<String> users) {
        recipients.addAll(users);
        return this;
    }

    /**
     * 发送者（谁发送的）
     *
     * @param from 发送者Id
     * @return MessageKit
     */
    public MessageKit from(String from) {
        this.sender = from;
        return this;
    }

    public MessageKit setRelateId(String relateId) {
        this.relateId = relateId;
        return this;
    }

    public boolean send(int effectTime) {
        // Uses the PUSHED mode, the only mode allowed without a relate id.
        return send(MessageTag.PUSHED, effectTime);
    }

    public boolean send(MessageTag mode, int effectTime) {
        // Nothing is written for an empty recipient list.
        if (this.recipients.isEmpty()) {
            return false;
        }
        // Any mode other than PUSHED needs a non-empty relateId, or the message is rejected before
        // the insert.
        if ((!mode.equals(MessageTag.PUSHED)) && Strings.isNullOrEmpty(relateId)) {
            return false;
        }
        //接收人[json],消息内容,消息类型
        String sql = "insert into message(`_id`,`from`,`to`,`content`,`type`,`site_id`,`status`,`app`,`template_id`,`mode`,`time`,`relate_id`)values(?,?,?,?,?,?,?,?,?,?,?,?)";
        // Returns false for the two checks above and for a SQLException, which is logged.
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement stmt = connection.prepare(sql);
            // A fresh id is made per call, so sending the same builder twice inserts two rows.
            stmt.setString(1, StringKit.objectId());
            stmt.setString(2, sender);
            stmt.setString(3, JsonKit.stringify(this.recipients));
            stmt.setString(4, content);
            stmt.setInt(5, channel);
            // The kit carries no site, so site_id is left empty.
            stmt.setNull(6, Types.VARCHAR);
            // Every new row starts with status 0.
            stmt.setInt(7, 0);
            stmt.setString(8, AppConfig.getAppKey());
            stmt.setString(9, templateId);
            stmt.setInt(10, mode.getValue());
            stmt.setInt(11, effectTime);
            stmt.setString(12, relateId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("", e);
            return false;
        }
        return true;
    }

    public boolean send() {
        // Same as send(0), with PUSHED mode and time 0.
        return send(MessageTag.PUSHED, 0);
    }

}
