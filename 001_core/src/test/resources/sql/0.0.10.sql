-- test upgrade script: runs after 0.0.9.sql
INSERT INTO tb_upgrade_check VALUES (10);
