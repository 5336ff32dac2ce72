-- Tables that the framework reads and nothing creates, with the columns its SQL names.
-- Load into the application's database:  mysql -u USER -p DATABASE < tables.sql

-- local-dev mode: API schemas, table schemas and console menus
CREATE TABLE IF NOT EXISTS `thor_api` (
  `name` varchar(100) NOT NULL,
  `type` varchar(20) NOT NULL,
  `app` varchar(50) NOT NULL,
  `table_name` varchar(100),
  `content` longtext,
  PRIMARY KEY (`app`, `type`, `name`)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `thor_table` (
  `name` varchar(100) NOT NULL,
  `app` varchar(50) NOT NULL,
  `columns` longtext,
  `indices` longtext,
  PRIMARY KEY (`app`, `name`)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `thor_menus` (
  `id` varchar(24) NOT NULL,
  `app` varchar(50),
  `label` varchar(100),
  `name` varchar(100),
  `link` varchar(200),
  `icon` varchar(100),
  `parent_id` varchar(24),
  `order` int,
  `type` int,
  `role` int,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- messages: MessageKit writes `message`, MessageDao reads `zen_menus` and `zen_message` (the menu
-- columns) and updates the tags of `zen_message`
CREATE TABLE IF NOT EXISTS `message` (
  `_id` varchar(24) NOT NULL,
  `from` varchar(50),
  `to` text,
  `content` text,
  `type` int,
  `site_id` varchar(50),
  `status` int,
  `app` varchar(50),
  `template_id` varchar(50),
  `mode` int,
  `time` int,
  `relate_id` varchar(50),
  PRIMARY KEY (`_id`)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `zen_menus` LIKE `thor_menus`;

CREATE TABLE IF NOT EXISTS `zen_message` (
  `id` varchar(24) NOT NULL,
  `app` varchar(50),
  `tags` varchar(100),
  `label` varchar(100),
  `name` varchar(100),
  `link` varchar(200),
  `icon` varchar(100),
  `parent_id` varchar(24),
  `order` int,
  `type` int,
  `role` int,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
