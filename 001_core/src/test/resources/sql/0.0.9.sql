-- test upgrade script: 0.0.10.sql needs the table of this one
CREATE TABLE tb_upgrade_check (step INTEGER);
