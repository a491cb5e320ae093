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
-- admin_password: the password of the admin 'system' that a login as system creates when no active employee is left.
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('system_core_admin_password', 'system_core', 'admin_password', 'sand', 7);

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

-- Licence records editor (LicenseAH): the functions it checks, and the home plugins a record may pick.
INSERT INTO module (moduleid, modulename, priority) VALUES ('system', '系统管理', 1);
INSERT INTO `function` (functionid, functionname, moduleid, odb) VALUES
  ('license_list', 'License列表', 'system', 1), ('license_show', 'License查看', 'system', 2),
  ('licensesave', 'License保存', 'system', 3);
INSERT INTO dictionary (id, name) VALUES ('home_plugin', '首页插件');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('home_plugin_task', 'home_plugin', 'task', '任务', 1), ('home_plugin_log', 'home_plugin', 'log', '日志', 2);

-- Log and file folders (LookAH; log4j writes businesslog there), languages of the translation editor (BundleAH).
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('system_core_log_path', 'system_core', 'log_path', 'target/logs', 5),
  ('system_core_file_path', 'system_core', 'file_path', 'target/files', 6);
INSERT INTO dictionary (id, name) VALUES ('language', '语言');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('language_zh_CN', 'language', 'zh_CN', '中文', 1), ('language_en_US', 'language', 'en_US', 'English', 2);

-- Workflow: pick lists of the workflow pages (flow list and edit, points, notify lists, link
-- conditions); flow_bill_type also names the bill types of the to-do menus.
INSERT INTO dictionary (id, name) VALUES ('flow_bill_type', '单据类型'), ('flow_enable', '流程状态'),
  ('point_symbol', '节点类型'), ('point_jointly', '会签'), ('point_signal_rule', '审批规则'),
  ('flow_notify_type', '通知类型'), ('condition_data_type', '数据类型');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('flow_bill_type_-1', 'flow_bill_type', '-1', '未分类项目', 1), ('flow_bill_type_project_pj', 'flow_bill_type', 'project_pj', '项目', 2),
  ('flow_bill_type_testtask_qa', 'flow_bill_type', 'testtask_qa', '测试任务', 3), ('flow_bill_type_test_qa', 'flow_bill_type', 'test_qa', '缺陷', 4),
  ('flow_bill_type_version_pt', 'flow_bill_type', 'version_pt', '产品版本', 5), ('flow_bill_type_require_rq', 'flow_bill_type', 'require_rq', '需求', 6),
  ('flow_bill_type_requireupdatedetail_rq', 'flow_bill_type', 'requireupdatedetail_rq', '需求变更记录', 7),
  ('flow_bill_type_kens', 'flow_bill_type', 'kens', '费用审批', 8), ('flow_bill_type_plan_pj', 'flow_bill_type', 'plan_pj', '标准项目计划', 9),
  ('flow_bill_type_accounting', 'flow_bill_type', 'accounting', '借款还款审批详情', 10), ('flow_bill_type_1', 'flow_bill_type', '1', '流程BU', 11),
  ('flow_bill_type_app', 'flow_bill_type', 'app', 'APP流程', 12),
  ('flow_enable_1', 'flow_enable', '1', '正常', 1), ('flow_enable_0', 'flow_enable', '0', '失效', 2), ('flow_enable_2', 'flow_enable', '2', '编辑中', 3),
  ('point_symbol_0', 'point_symbol', '0', '开始节点', 1), ('point_symbol_1', 'point_symbol', '1', '结束节点', 2),
  ('point_symbol_2', 'point_symbol', '2', '既是开始又是结束', 3),
  ('point_jointly_1', 'point_jointly', '1', '会签', 1), ('point_jointly_0', 'point_jointly', '0', '并签', 2),
  ('point_signal_rule_0', 'point_signal_rule', '0', '提交意见', 1), ('point_signal_rule_1', 'point_signal_rule', '1', '同意继续', 2),
  ('flow_notify_type_0', 'flow_notify_type', '0', '开始时通知', 1), ('flow_notify_type_1', 'flow_notify_type', '1', '结束时通知', 2),
  ('condition_data_type_0', 'condition_data_type', '0', '字符', 1), ('condition_data_type_1', 'condition_data_type', '1', '日期', 2),
  ('condition_data_type_2', 'condition_data_type', '2', '数字', 3);
INSERT INTO `function` (functionid, functionname, moduleid) VALUES
  ('listWorkflow', '工作流设置', 'workflow'), ('editWorkflow', '编辑工作流', 'workflow');

-- POS: the download node "dog" (FrontContextListener's server name) on port 8081; the keyword row ysservice updates.
INSERT INTO downloader (id, name, address, c_max) VALUES ('dog', 'dog', 'http://127.0.0.1:8081', 100);
INSERT INTO keyword (id, count) VALUES ('02bbfa7b-1b66-4b39-aa87-0775d466a5ad', 0);

-- Accounting bills: is_audit has exactly one item; "1" makes a flow compulsory.
INSERT INTO dictionary (id, name) VALUES ('is_audit', '记账审核');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES ('is_audit_1', 'is_audit', '1', '需要审核', 1);
-- Pick lists of the accounting pages.
INSERT INTO dictionary (id, name) VALUES ('accounting_status', '记账状态'), ('importance', '重要程度'), ('yes_no', '是否');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES
  ('accounting_status_0', 'accounting_status', '0', '草稿', 1), ('accounting_status_1', 'accounting_status', '1', '待入账', 2),
  ('accounting_status_2', 'accounting_status', '2', '已入账', 3), ('accounting_status_3', 'accounting_status', '3', '取消', 4),
  ('importance_0', 'importance', '0', '普通', 1), ('importance_1', 'importance', '1', '重要', 2),
  ('yes_no_0', 'yes_no', '0', '否', 1), ('yes_no_1', 'yes_no', '1', '是', 2);
-- Hours of a work day: an imported plan's durations in days become hours.
INSERT INTO dictionary (id, name) VALUES ('workhour', '工时');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES ('workhour_dayhour', 'workhour', 'dayhour', '8', 1);

-- Download node: the pick list "downloaders" (node name, address) that the node asks the main app for (PlmAH.login).
INSERT INTO dictionary (id, name) VALUES ('downloaders', '下载服务器');
INSERT INTO item (id, dicid, ikey, name, odb) VALUES ('downloaders_dog', 'downloaders', 'dog', 'http://127.0.0.1:8081', 1);
