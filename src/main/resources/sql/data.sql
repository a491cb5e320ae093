-- Seed rows the app reads at start and at login. Loaded after schema.sql.
USE basic;

INSERT INTO dictionary (id, name) VALUES
  ('system_core', '系统参数'),
  ('sex', '性别');

-- system_key: SSoAH sign/DES key; forbidden_ip: ContextListener black list (empty);
-- login_pwd_errtimes: daily password error limit at login (Employee.isValidUserDes).
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('system_core_system_key', 'system_core', 'system_key', 'localsignkey0001', 1),
  ('system_core_forbidden_ip', 'system_core', 'forbidden_ip', '', 2),
  ('system_core_login_pwd_errtimes', 'system_core', 'login_pwd_errtimes', '5', 3),
  ('sex_1', 'sex', '1', '男', 1),
  ('sex_2', 'sex', '2', '女', 2);

-- Admin: login 'system', password 'sand', stored as lower-case hex MD5 (Employee.isValidPassWordMD5).
INSERT INTO employee (userid, loginname, username, password, pwdtype, status, createdate)
  VALUES ('system', 'system', 'system', MD5('sand'), 'md5', '0', NOW());

-- homepage_url: the home link of the breadcrumb (LocationTag).
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('system_core_homepage_url', 'system_core', 'homepage_url', '/', 4);

-- Pick lists of the task pages (taskcycle, active).
INSERT INTO dictionary (id, name) VALUES ('task_cycle', '任务周期'), ('task_active', '激活');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('task_cycle_0', 'task_cycle', '0', '每分钟', 1), ('task_cycle_1', 'task_cycle', '1', '每小时', 2),
  ('task_cycle_2', 'task_cycle', '2', '每天', 3), ('task_cycle_3', 'task_cycle', '3', '每周', 4),
  ('task_cycle_4', 'task_cycle', '4', '每月', 5), ('task_cycle_5', 'task_cycle', '5', '执行一次', 6),
  ('task_cycle_6', 'task_cycle', '6', '立即执行', 7),
  ('task_active_0', 'task_active', '0', '未激活', 1), ('task_active_1', 'task_active', '1', '激活', 2);

-- Accounting bills (issue 14): is_audit has exactly one item; "1" makes a flow compulsory.
INSERT INTO dictionary (id, name) VALUES ('is_audit', '记账审核');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES ('is_audit_1', 'is_audit', '1', '需要审核', 1);
-- Pick lists of the accounting pages.
INSERT INTO dictionary (id, name) VALUES ('accounting_status', '记账状态'), ('importance', '重要程度'), ('yes_no', '是否');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('accounting_status_0', 'accounting_status', '0', '草稿', 1), ('accounting_status_1', 'accounting_status', '1', '待入账', 2),
  ('accounting_status_2', 'accounting_status', '2', '已入账', 3), ('accounting_status_3', 'accounting_status', '3', '取消', 4),
  ('importance_0', 'importance', '0', '普通', 1), ('importance_1', 'importance', '1', '重要', 2),
  ('yes_no_0', 'yes_no', '0', '否', 1), ('yes_no_1', 'yes_no', '1', '是', 2);
