/*
 * Checks that MessageKit stores one row per successful send and none for a send that fails, and
 * that MessageDao maps rows of zen_menus and zen_message onto Message. It also checks that
 * updateTags changes only the row with the given id. Rows are inserted and read over a direct JDBC
 * connection as root.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavan.dao.MessageDao;
import com.velsavan.domain.Message;
import com.velsavan.enums.MessageChannel;
import com.velsavan.kit.MessageKit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    @Test
    void sendWritesAMessageRow() throws Exception {
        // With no recipient, send returns false instead of throwing.
        assertFalse(MessageKit.create("nobody to tell", MessageChannel.SYSTEM).send(), "no recipients");
        assertTrue(MessageKit.create("book returned", MessageChannel.SMS).to("u1").to("u2").from("library").send());
        // A 51-character sender makes the insert fail, and send reports this as false instead of
        // throwing.
        assertFalse(MessageKit.create("too long a sender", MessageChannel.SMS).to("u1").from("l".repeat(51)).send(), "insert fails");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + DemoServer.DB_HOST + ":3306/" + DemoServer.DB, "root", "")) {
            ResultSet row = c.createStatement().executeQuery("select `from`,`to`,`content`,`type`,`status`,`app` from message");
            // Exactly one row must exist: the two failed sends above left nothing behind.
            assertTrue(row.next());
            assertEquals("library", row.getString(1));
            // Recipients are stored as a JSON array in the order the to calls were made, and the
            // new row has status 0 and app demo.
            assertEquals("[\"u1\",\"u2\"]", row.getString(2));
            assertEquals("book returned", row.getString(3));
            assertEquals(MessageChannel.SMS.getValue(), row.getInt(4));
            assertEquals(0, row.getInt(5));
            assertEquals("demo", row.getString(6));
            assertFalse(row.next());
        }
    }

    @Test
    void daoReadsBothMessageTables() {
        DemoServer.sql("INSERT INTO " + DemoServer.DB + ".zen_menus(`id`,`app`,`label`,`name`,`link`,`icon`,`order`,`type`) VALUES('m1','demo','Hi','body','me','you',5,2)",
                "INSERT INTO " + DemoServer.DB + ".zen_message(`id`,`app`,`label`,`name`,`order`,`type`) VALUES('m2','demo','Old','legacy',7,1)");
        List<Message> messages = MessageDao.getInstance().listMessages("demo");
        assertEquals(1, messages.size());
        Message message = messages.get(0);
        // The zen_menus row maps label to title, name to content, link to from, icon to to, order
        // to createGmt and type to type. The inserted values 'Hi','body','me','you',5,2 therefore
        // read back as "Hi|body|me|you|5|2".
        assertEquals("Hi|body|me|you|5|2", message.getTitle() + "|" + message.getContent() + "|" + message.getFrom() + "|"
                + message.getTo() + "|" + message.getCreateGmt() + "|" + message.getType());
        assertEquals("legacy", MessageDao.getInstance().listLegacyMessages("demo").get(0).getContent());
        // Legacy messages are filtered by app, so an app with no rows gives an empty list, not
        // null.
        assertTrue(MessageDao.getInstance().listLegacyMessages("other").isEmpty());
    }

    @Test
    void daoUpdatesTheTagsOfOneMessage() throws Exception {
        DemoServer.sql("INSERT INTO " + DemoServer.DB + ".zen_message(`id`,`app`,`tags`) VALUES('42','tagged','1'),('43','tagged','1')");
        MessageDao.getInstance().updateTags(42, "3");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + DemoServer.DB_HOST + ":3306/" + DemoServer.DB, "root", "")) {
            ResultSet row = c.createStatement().executeQuery("select group_concat(`tags` order by `id`) from zen_message where app='tagged'");
            assertTrue(row.next());
            // Ordered by id, the tags read "3,1": row 42 changed from 1 to 3, and row 43 kept 1.
            assertEquals("3,1", row.getString(1));
        }
    }
}
