-- MariaDB schema for the tables the DAO, the app start and the login jobs read.
-- Re-runnable: every table is dropped and created again.

CREATE DATABASE IF NOT EXISTS basic DEFAULT CHARACTER SET utf8mb4;
USE basic;

SET FOREIGN_KEY_CHECKS = 0;
DROP VIEW IF EXISTS v_dictionary;
DROP VIEW IF EXISTS v_normal_param;
DROP TABLE IF EXISTS employee, billno, task, tasklog, dictionary, item, erplog, pwd_err_times,
  `function`, module, role, re_user_role, re_fun_role,
  easypay_account, easypay_acc_bankcard, card, app_token, license, re_license_fun,
  ldap_server;
SET FOREIGN_KEY_CHECKS = 1;

CREATE TABLE employee (
  userid VARCHAR(40) NOT NULL COMMENT '用户ID',
  loginname VARCHAR(100) COMMENT '登录名',
  username VARCHAR(100) COMMENT '姓名',
  password VARCHAR(100) COMMENT '密码',
  pwdtype VARCHAR(10) COMMENT '密码类型',
  status CHAR(1) NOT NULL DEFAULT '0' COMMENT '状态',
  telno VARCHAR(40) COMMENT '手机号',
  email VARCHAR(100) COMMENT '邮箱',
  identifier VARCHAR(100) COMMENT '标识',
  isreal CHAR(1) COMMENT '是否实名',
  certificationtype VARCHAR(10) COMMENT '证件类型',
  certification VARCHAR(40) COMMENT '证件号码',
  clientid VARCHAR(40) COMMENT '客户端ID',
  page_schema VARCHAR(40) COMMENT '页面风格',
  sex VARCHAR(40) COMMENT '性别',
  cardno VARCHAR(40) COMMENT '卡号',
  cardno2 VARCHAR(40) COMMENT '原卡号',
  num VARCHAR(40) COMMENT '编号',
  scrap CHAR(1) COMMENT '作废',
  stoptime DATETIME COMMENT '停用时间',
  inst_id VARCHAR(40) COMMENT '机构',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (userid),
  UNIQUE KEY uk_employee_loginname (loginname)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户';

CREATE TABLE billno (
  id VARCHAR(40) NOT NULL,
  billtype VARCHAR(40) COMMENT '单据类型',
  datestring VARCHAR(20) COMMENT '日期',
  serialno VARCHAR(40) COMMENT '流水号',
  batchno VARCHAR(40) COMMENT '批次号',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='单号';

CREATE TABLE task (
  id VARCHAR(40) NOT NULL,
  taskname VARCHAR(100) NOT NULL COMMENT '任务名称',
  taskclass VARCHAR(100) NOT NULL COMMENT '任务类',
  servername VARCHAR(40) NOT NULL COMMENT '服务器名',
  active CHAR(1) COMMENT '是否激活',
  runstatus CHAR(1) COMMENT '运行状态',
  result CHAR(1) COMMENT '执行结果',
  rundate DATETIME COMMENT '运行时间',
  percent INT COMMENT '进度',
  consumtime BIGINT COMMENT '耗时',
  memo VARCHAR(4000) COMMENT '备注',
  param VARCHAR(1000) COMMENT '参数',
  taskcycle CHAR(1) COMMENT '周期',
  tasktime VARCHAR(20) COMMENT '执行时间',
  taskhour VARCHAR(20) COMMENT '时',
  taskminute VARCHAR(20) COMMENT '分',
  tasksecond VARCHAR(20) COMMENT '秒',
  taskdate VARCHAR(20) COMMENT '日',
  taskweek VARCHAR(20) COMMENT '星期',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='定时任务';

CREATE TABLE tasklog (
  id VARCHAR(40) NOT NULL,
  taskid VARCHAR(40) COMMENT '任务',
  rundate DATETIME COMMENT '运行时间',
  usetime BIGINT COMMENT '耗时',
  result CHAR(1) COMMENT '执行结果',
  remark TEXT COMMENT '备注',
  PRIMARY KEY (id),
  CONSTRAINT fk_tasklog_task FOREIGN KEY (taskid) REFERENCES task (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='任务日志';

CREATE TABLE dictionary (
  id VARCHAR(40) NOT NULL COMMENT '字典编号',
  name VARCHAR(100) COMMENT '字典名称',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='数据字典';

-- ikey is the item's key within its dictionary (v_dictionary.id), name its text or value.
CREATE TABLE item (
  id VARCHAR(40) NOT NULL,
  dicid VARCHAR(40) NOT NULL COMMENT '字典',
  ikey VARCHAR(100) NOT NULL COMMENT '键',
  name VARCHAR(1000) COMMENT '名称',
  odb INT COMMENT '顺序',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id),
  UNIQUE KEY uk_item_dic_key (dicid, ikey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='字典项';

CREATE VIEW v_dictionary AS
  SELECT dicid AS dicId, ikey AS id, name, odb FROM item;

-- `Desc` is a reserved word: the DAO's unquoted SQL on this view fails (SystemKit.getParam).
CREATE VIEW v_normal_param AS
  SELECT dicid AS Name, ikey AS Value, name AS `Desc` FROM item;

CREATE TABLE erplog (
  id VARCHAR(40) NOT NULL,
  usertime DATETIME COMMENT '时间',
  username VARCHAR(100) COMMENT '用户',
  loginname VARCHAR(100) COMMENT '登录名',
  userid VARCHAR(40) COMMENT '用户ID',
  clientid VARCHAR(40) COMMENT '客户端ID',
  clientip VARCHAR(64) COMMENT 'IP',
  moduleid VARCHAR(40) COMMENT '模块',
  servername VARCHAR(40) COMMENT '服务器',
  usepackage VARCHAR(100) COMMENT '包',
  useclass VARCHAR(100) COMMENT '类',
  usemethod VARCHAR(100) COMMENT '方法',
  action VARCHAR(300) COMMENT '操作',
  message VARCHAR(2000) COMMENT '信息',
  usetype INT COMMENT '类型',
  usetime BIGINT COMMENT '耗时',
  agent VARCHAR(500) COMMENT '浏览器',
  PRIMARY KEY (id),
  KEY idx_erplog_usertime (usertime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='操作日志';

CREATE TABLE pwd_err_times (
  id VARCHAR(40) NOT NULL,
  no VARCHAR(100) COMMENT '卡号或用户',
  method VARCHAR(100) COMMENT '操作',
  type CHAR(1) COMMENT '密码类型',
  err_date CHAR(8) COMMENT '日期',
  remark VARCHAR(200) COMMENT '备注',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='密码错误次数';

CREATE TABLE module (
  moduleid VARCHAR(40) NOT NULL COMMENT '模块编号',
  modulename VARCHAR(100) COMMENT '模块名称',
  priority INT COMMENT '顺序',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (moduleid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='模块';

CREATE TABLE `function` (
  functionid VARCHAR(40) NOT NULL COMMENT '功能编号',
  functionname VARCHAR(100) COMMENT '功能名称',
  moduleid VARCHAR(40) COMMENT '模块',
  remark VARCHAR(200) COMMENT '备注',
  odb INT COMMENT '顺序',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (functionid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='功能';

CREATE TABLE role (
  roleid VARCHAR(40) NOT NULL COMMENT '角色编号',
  rolename VARCHAR(100) COMMENT '角色名称',
  remark VARCHAR(200) COMMENT '备注',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (roleid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='角色';

CREATE TABLE re_user_role (
  id VARCHAR(40) NOT NULL,
  userid VARCHAR(40) COMMENT '用户',
  roleid VARCHAR(40) COMMENT '角色',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id),
  KEY idx_re_user_role_userid (userid),
  CONSTRAINT fk_re_user_role_role FOREIGN KEY (roleid) REFERENCES role (roleid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户角色';

CREATE TABLE re_fun_role (
  id VARCHAR(40) NOT NULL,
  roleid VARCHAR(40) COMMENT '角色',
  functionid VARCHAR(40) COMMENT '功能',
  PRIMARY KEY (id),
  KEY idx_re_fun_role_roleid (roleid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='角色功能';

CREATE TABLE license (
  licenseid VARCHAR(40) NOT NULL COMMENT '编号',
  licensename VARCHAR(100) NOT NULL COMMENT '名称',
  home_plugins VARCHAR(1000) COMMENT '首页插件',
  pub_key TEXT COMMENT '公钥',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (licenseid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='License';

CREATE TABLE re_license_fun (
  id VARCHAR(40) NOT NULL,
  licenseid VARCHAR(40) COMMENT 'License',
  functionid VARCHAR(40) COMMENT '功能',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  PRIMARY KEY (id),
  CONSTRAINT fk_re_license_fun_license FOREIGN KEY (licenseid) REFERENCES license (licenseid),
  CONSTRAINT fk_re_license_fun_function FOREIGN KEY (functionid) REFERENCES `function` (functionid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='License功能';

CREATE TABLE easypay_account (
  id VARCHAR(40) NOT NULL,
  memberid VARCHAR(40) COMMENT '用户',
  customerid VARCHAR(40) COMMENT '客户号',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='支付账户';

CREATE TABLE easypay_acc_bankcard (
  id VARCHAR(40) NOT NULL,
  account_id VARCHAR(40) COMMENT '账户',
  cardno VARCHAR(40) COMMENT '卡号',
  bankname VARCHAR(100) COMMENT '银行',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='账户银行卡';

CREATE TABLE card (
  id VARCHAR(40) NOT NULL,
  memberid VARCHAR(40) COMMENT '用户',
  cardno VARCHAR(40) COMMENT '卡号',
  remove CHAR(1) NOT NULL DEFAULT '0' COMMENT '已删除',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='卡';

CREATE TABLE app_token (
  id VARCHAR(40) NOT NULL,
  token VARCHAR(40) COMMENT '令牌',
  clientid VARCHAR(64) COMMENT '客户端ID',
  appid VARCHAR(40) COMMENT '应用',
  userid VARCHAR(40) COMMENT '用户',
  d_key VARCHAR(200) COMMENT '动态密钥',
  s_key VARCHAR(200) COMMENT '会话密钥',
  p_key VARCHAR(2000) COMMENT '私钥',
  app_os VARCHAR(20) COMMENT '系统',
  lang VARCHAR(20) COMMENT '语言',
  token_empiredin INT COMMENT '有效秒数',
  token_lasttime DATETIME COMMENT '最后使用时间',
  last_time BIGINT COMMENT '最后使用毫秒',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='应用令牌';

CREATE TABLE ldap_server (
  id VARCHAR(40) NOT NULL,
  ip VARCHAR(100) NOT NULL COMMENT '地址',
  root VARCHAR(200) NOT NULL COMMENT '根DN',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='LDAP服务器';

-- Open platform (open.MyOpenService, open.PlatformService) and its admin pages (open.AppAdminAH, open.AppServiceAH).
DROP TABLE IF EXISTS appinfo, app_channel, app_service, downloader;

CREATE TABLE appinfo (
  id VARCHAR(40) NOT NULL,
  appid VARCHAR(40) NOT NULL COMMENT '应用ID',
  appname VARCHAR(100) COMMENT '应用名称',
  version VARCHAR(40) COMMENT '版本',
  whatsnew VARCHAR(1000) COMMENT '更新说明',
  clienturl VARCHAR(500) COMMENT '下载地址',
  private_key TEXT COMMENT '私钥',
  public_key TEXT COMMENT '公钥',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id),
  UNIQUE KEY uk_appinfo_appid (appid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='应用';

CREATE TABLE app_channel (
  id VARCHAR(40) NOT NULL,
  appid VARCHAR(40) COMMENT '应用',
  channel_no VARCHAR(40) COMMENT '渠道号',
  version VARCHAR(40) COMMENT '渠道版本',
  apk_url VARCHAR(500) COMMENT '渠道下载地址',
  PRIMARY KEY (id),
  KEY idx_app_channel_appid (appid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='应用渠道';

CREATE TABLE app_service (
  id VARCHAR(40) NOT NULL,
  appid VARCHAR(40) NOT NULL COMMENT '应用ID',
  service VARCHAR(200) NOT NULL COMMENT '服务(reqType)',
  servicename VARCHAR(100) COMMENT '服务名称',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='应用服务';

CREATE TABLE downloader (
  id VARCHAR(40) NOT NULL,
  name VARCHAR(40) NOT NULL COMMENT '节点名(SERVERNAME)',
  address VARCHAR(200) NOT NULL COMMENT '地址',
  c_max INT NOT NULL DEFAULT 100 COMMENT '最大并发',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='下载节点';

-- Bill roles and their rights, accounting subjects, grade rates, templates (basic module admin pages).
-- b_role.type: 0 general (bill) roles, 1 flow roles, 2 business-flow roles. re_bill_role rows with no bill_id
-- are the general roles of a bill type. template.bill_type: 1 project, 0 task.
SET FOREIGN_KEY_CHECKS = 0;
DROP TABLE IF EXISTS b_role, re_b_role_user, re_bill_role, re_b_role_function, re_bill_function,
  acct_subject, re_grade_rate, template;
SET FOREIGN_KEY_CHECKS = 1;

CREATE TABLE b_role (
  id VARCHAR(40) NOT NULL,
  name VARCHAR(100) COMMENT '角色名称',
  type CHAR(1) COMMENT '角色类型',
  sub_type VARCHAR(40) COMMENT '角色子类型',
  isvalid CHAR(1) COMMENT '有效',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='单据角色';

CREATE TABLE re_b_role_user (
  id VARCHAR(40) NOT NULL,
  b_role_id VARCHAR(40) NOT NULL COMMENT '角色',
  user_id VARCHAR(40) COMMENT '用户',
  PRIMARY KEY (id),
  KEY idx_re_b_role_user_user (user_id),
  CONSTRAINT fk_re_b_role_user_role FOREIGN KEY (b_role_id) REFERENCES b_role (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='角色人员';

CREATE TABLE re_bill_role (
  id VARCHAR(40) NOT NULL,
  bill_id VARCHAR(40) COMMENT '单据',
  bill_type VARCHAR(40) COMMENT '单据类型',
  b_role_id VARCHAR(40) NOT NULL COMMENT '角色',
  PRIMARY KEY (id),
  KEY idx_re_bill_role_bill (bill_id),
  CONSTRAINT fk_re_bill_role_role FOREIGN KEY (b_role_id) REFERENCES b_role (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='单据角色关系';

CREATE TABLE re_b_role_function (
  id VARCHAR(40) NOT NULL,
  b_role_id VARCHAR(40) NOT NULL COMMENT '角色',
  function_id VARCHAR(40) COMMENT '功能',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  PRIMARY KEY (id),
  CONSTRAINT fk_re_b_role_function_role FOREIGN KEY (b_role_id) REFERENCES b_role (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='角色功能权限';

CREATE TABLE re_bill_function (
  id VARCHAR(40) NOT NULL,
  bill_id VARCHAR(40) COMMENT '单据',
  function_id VARCHAR(40) COMMENT '功能',
  bill_type VARCHAR(40) COMMENT '单据类型',
  PRIMARY KEY (id),
  KEY idx_re_bill_function_bill (bill_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='单据功能权限';

CREATE TABLE acct_subject (
  id VARCHAR(40) NOT NULL,
  name VARCHAR(100) NOT NULL COMMENT '名称',
  isvalid CHAR(1) COMMENT '有效',
  remark VARCHAR(200) COMMENT '备注',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='记账科目类别';

CREATE TABLE re_grade_rate (
  id VARCHAR(40) NOT NULL,
  grade VARCHAR(100) NOT NULL COMMENT '等级',
  rate DECIMAL(12,2) COMMENT '费率',
  status CHAR(1) COMMENT '状态',
  remark VARCHAR(200) COMMENT '备注',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='等级费率';

CREATE TABLE template (
  id VARCHAR(40) NOT NULL,
  name VARCHAR(100) NOT NULL COMMENT '模板名称',
  bill_type CHAR(1) NOT NULL COMMENT '模板类型',
  require_area CHAR(1) COMMENT '需求区',
  budget_area CHAR(1) COMMENT '预算区',
  audit CHAR(1) COMMENT '需要审核',
  manager_audit CHAR(1) COMMENT '经理审核',
  talking_area CHAR(1) COMMENT '讨论区',
  remark VARCHAR(500) COMMENT '说明',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='项目及任务模板';

-- Translations edited by pax BundleAH and exported to resources/pax/appstore_<lang>.properties.
DROP TABLE IF EXISTS bundle;
CREATE TABLE bundle (
  id VARCHAR(40) NOT NULL,
  lang VARCHAR(20) NOT NULL COMMENT '语言',
  item VARCHAR(200) NOT NULL COMMENT '键',
  value VARCHAR(2000) COMMENT '值',
  PRIMARY KEY (id),
  UNIQUE KEY uk_bundle_lang_item (lang, item)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='多语言';

-- Workflow: flow definitions (flows, points, links with conditions, notify lists,
-- table types) and the run-time rows of the engine (flow cases, point cases, jobs, impowers).
-- prepare: 1 staged add/edit, 2 staged delete, committed by FlowActionHandler.finish.
-- Foreign keys are those getBizObj follows; they reach basic.employee and basic.b_role. A flow or point
-- deleted outright (never enabled) takes its points, links, conditions, users, roles and notify rows along.
CREATE DATABASE IF NOT EXISTS workflow DEFAULT CHARACTER SET utf8mb4;
USE workflow;
SET FOREIGN_KEY_CHECKS = 0;
DROP TABLE IF EXISTS flow_fl, point_fl, flow_link_fl, re_point_user_fl, re_point_role_fl, flow_notify_fl,
  condition_fl, condition_detail_fl, re_ptable_stable_fl, flow_case_fl, point_case_fl, job_fl, impower_fl;

CREATE TABLE flow_fl (
  id VARCHAR(40) NOT NULL,
  name VARCHAR(100) NOT NULL COMMENT '流程名称',
  type VARCHAR(40) COMMENT '单据类型',
  symbol CHAR(1) COMMENT '标志',
  enable CHAR(1) COMMENT '状态',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='流程';

CREATE TABLE point_fl (
  id VARCHAR(40) NOT NULL,
  flow_id VARCHAR(40) NOT NULL COMMENT '流程',
  name VARCHAR(100) NOT NULL COMMENT '节点名称',
  symbol CHAR(1) COMMENT '节点类型',
  enable CHAR(1) COMMENT '状态',
  prepare CHAR(1) COMMENT '待发布',
  go_status VARCHAR(40) COMMENT '驳回节点',
  point_jointly CHAR(1) COMMENT '会签',
  signal_rule CHAR(1) COMMENT '审批规则',
  manger_status CHAR(1) COMMENT '主管审批',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id),
  CONSTRAINT fk_point_flow FOREIGN KEY (flow_id) REFERENCES flow_fl (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='流程节点';

CREATE TABLE flow_link_fl (
  id VARCHAR(40) NOT NULL,
  name VARCHAR(100) COMMENT '连接名称',
  flow_id VARCHAR(40) NOT NULL COMMENT '流程',
  pre_point_id VARCHAR(40) NOT NULL COMMENT '上一节点',
  next_point_id VARCHAR(40) NOT NULL COMMENT '下一节点',
  enable CHAR(1) COMMENT '状态',
  prepare CHAR(1) COMMENT '待发布',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME COMMENT '创建时间',
  PRIMARY KEY (id),
  CONSTRAINT fk_link_flow FOREIGN KEY (flow_id) REFERENCES flow_fl (id) ON DELETE CASCADE,
  CONSTRAINT fk_link_pre FOREIGN KEY (pre_point_id) REFERENCES point_fl (id) ON DELETE CASCADE,
  CONSTRAINT fk_link_next FOREIGN KEY (next_point_id) REFERENCES point_fl (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='流程连接';

CREATE TABLE re_point_user_fl (
  id VARCHAR(40) NOT NULL,
  point_id VARCHAR(40) NOT NULL COMMENT '节点',
  user_id VARCHAR(40) NOT NULL COMMENT '用户',
  enable CHAR(1) COMMENT '状态',
  PRIMARY KEY (id),
  CONSTRAINT fk_point_user_point FOREIGN KEY (point_id) REFERENCES point_fl (id) ON DELETE CASCADE,
  CONSTRAINT fk_point_user_user FOREIGN KEY (user_id) REFERENCES basic.employee (userid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='节点用户';

CREATE TABLE re_point_role_fl (
  id VARCHAR(40) NOT NULL,
  point_id VARCHAR(40) NOT NULL COMMENT '节点',
  role_id VARCHAR(40) NOT NULL COMMENT '角色',
  enable CHAR(1) COMMENT '状态',
  PRIMARY KEY (id),
  CONSTRAINT fk_point_role_point FOREIGN KEY (point_id) REFERENCES point_fl (id) ON DELETE CASCADE,
  CONSTRAINT fk_point_role_role FOREIGN KEY (role_id) REFERENCES basic.b_role (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='节点角色';

CREATE TABLE flow_notify_fl (
  id VARCHAR(40) NOT NULL,
  flow_id VARCHAR(40) NOT NULL COMMENT '流程',
  notify_type CHAR(1) COMMENT '通知类型',
  notify_user_id VARCHAR(40) NOT NULL COMMENT '通知人',
  PRIMARY KEY (id),
  CONSTRAINT fk_notify_flow FOREIGN KEY (flow_id) REFERENCES flow_fl (id) ON DELETE CASCADE,
  CONSTRAINT fk_notify_user FOREIGN KEY (notify_user_id) REFERENCES basic.employee (userid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='流程通知';

-- A condition of a link: a rule (conditions, FlowContext.CONDITION_*) over a field (param) of a
-- table of the bill type, its details the operator and values to compare with.
CREATE TABLE condition_fl (
  id VARCHAR(40) NOT NULL,
  flow_link_id VARCHAR(40) NOT NULL COMMENT '连接',
  name VARCHAR(100) COMMENT '条件名称',
  table_name VARCHAR(100) NOT NULL COMMENT '表名',
  param VARCHAR(100) NOT NULL COMMENT '字段',
  data_type CHAR(1) COMMENT '数据类型',
  conditions CHAR(1) COMMENT '规则',
  s_condition CHAR(1) COMMENT '逻辑',
  enable CHAR(1) COMMENT '状态',
  prepare CHAR(1) COMMENT '待发布',
  PRIMARY KEY (id),
  CONSTRAINT fk_condition_link FOREIGN KEY (flow_link_id) REFERENCES flow_link_fl (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='连接条件';

CREATE TABLE condition_detail_fl (
  id VARCHAR(40) NOT NULL,
  condition_id VARCHAR(40) NOT NULL COMMENT '条件',
  d_condition VARCHAR(10) COMMENT '运算',
  condition_value VARCHAR(200) COMMENT '条件值',
  enable CHAR(1) COMMENT '状态',
  prepare CHAR(1) COMMENT '待发布',
  PRIMARY KEY (id),
  CONSTRAINT fk_condition_detail FOREIGN KEY (condition_id) REFERENCES condition_fl (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='条件明细';

-- Table types: a parent row names the main table of a bill type, its children the sub tables.
CREATE TABLE re_ptable_stable_fl (
  id VARCHAR(40) NOT NULL,
  tname VARCHAR(100) NOT NULL COMMENT '表名',
  remark VARCHAR(200) COMMENT '说明',
  parent_id VARCHAR(40) COMMENT '父表',
  PRIMARY KEY (id),
  KEY idx_ptable_parent (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='表树类型';

-- status: the current point id while running, 1 ended, 0 cancelled.
CREATE TABLE flow_case_fl (
  id VARCHAR(40) NOT NULL,
  name VARCHAR(200) COMMENT '名称',
  flow_id VARCHAR(40) NOT NULL COMMENT '流程',
  bill_id VARCHAR(40) COMMENT '单据',
  bill_type VARCHAR(40) COMMENT '单据类型',
  start_user_id VARCHAR(40) COMMENT '发起人',
  start_dept_id VARCHAR(40) COMMENT '发起部门',
  start_date DATETIME COMMENT '发起时间',
  important CHAR(1) COMMENT '重要',
  status VARCHAR(40) COMMENT '状态',
  end_date DATETIME COMMENT '结束时间',
  PRIMARY KEY (id),
  KEY idx_flow_case_bill (bill_id),
  CONSTRAINT fk_flow_case_flow FOREIGN KEY (flow_id) REFERENCES flow_fl (id),
  CONSTRAINT fk_flow_case_user FOREIGN KEY (start_user_id) REFERENCES basic.employee (userid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='流程实例';

-- status: 1 processing, 0 ended.
CREATE TABLE point_case_fl (
  id VARCHAR(40) NOT NULL,
  flow_case_id VARCHAR(40) NOT NULL COMMENT '流程实例',
  point_id VARCHAR(40) NOT NULL COMMENT '节点',
  status CHAR(1) COMMENT '状态',
  start_date DATETIME COMMENT '开始时间',
  end_date DATETIME COMMENT '结束时间',
  PRIMARY KEY (id),
  CONSTRAINT fk_point_case_flow_case FOREIGN KEY (flow_case_id) REFERENCES flow_case_fl (id),
  CONSTRAINT fk_point_case_point FOREIGN KEY (point_id) REFERENCES point_fl (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='节点实例';

-- job_type: 0 approve, 1/2 sent back, 3 notify, 4 system notify, 5 reject; job_status 0 open, 1 done.
CREATE TABLE job_fl (
  id VARCHAR(40) NOT NULL,
  job_name VARCHAR(300) COMMENT '任务名称',
  point_case_id VARCHAR(40) NOT NULL COMMENT '节点实例',
  role_id VARCHAR(40) COMMENT '角色',
  user_id VARCHAR(40) COMMENT '处理人',
  dept_id VARCHAR(40) COMMENT '部门',
  start_date DATETIME COMMENT '开始时间',
  end_date DATETIME COMMENT '处理时间',
  bill_id VARCHAR(40) COMMENT '单据',
  bill_type VARCHAR(40) COMMENT '单据类型',
  job_status CHAR(1) COMMENT '状态',
  job_type CHAR(1) COMMENT '任务类型',
  jointly CHAR(1) COMMENT '会签',
  importance CHAR(1) COMMENT '重要',
  agree_status CHAR(1) COMMENT '同意',
  idea VARCHAR(2000) COMMENT '意见',
  authorized_user_id VARCHAR(40) COMMENT '授权处理人',
  is_valid CHAR(1) COMMENT '有效',
  PRIMARY KEY (id),
  KEY idx_job_user (user_id, job_status),
  KEY idx_job_bill (bill_id),
  CONSTRAINT fk_job_point_case FOREIGN KEY (point_case_id) REFERENCES point_case_fl (id),
  CONSTRAINT fk_job_user FOREIGN KEY (user_id) REFERENCES basic.employee (userid),
  CONSTRAINT fk_job_authorized_user FOREIGN KEY (authorized_user_id) REFERENCES basic.employee (userid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='任务';

-- user_id authorizes authorized_user_id to act for them (status 1, 0 revoked); blank bill_type: all.
CREATE TABLE impower_fl (
  id VARCHAR(40) NOT NULL,
  user_id VARCHAR(40) NOT NULL COMMENT '授权人',
  authorized_user_id VARCHAR(40) NOT NULL COMMENT '被授权人',
  bill_type VARCHAR(40) COMMENT '单据类型',
  status CHAR(1) COMMENT '状态',
  createdate DATETIME COMMENT '创建时间',
  PRIMARY KEY (id),
  CONSTRAINT fk_impower_user FOREIGN KEY (user_id) REFERENCES basic.employee (userid),
  CONSTRAINT fk_impower_authorized FOREIGN KEY (authorized_user_id) REFERENCES basic.employee (userid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='授权';
SET FOREIGN_KEY_CHECKS = 1;
USE basic;

-- The keyword table of the load-test service pos.ysservice (the download nodes are the open platform's downloader).
DROP TABLE IF EXISTS keyword;

CREATE TABLE keyword (
  id VARCHAR(40) NOT NULL,
  count INT NOT NULL DEFAULT 0 COMMENT '次数',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='关键字';

-- Accounting bills and projects: basic.accounting runs through a flow; its lines are
-- project budget lines (re_project_budget_pj) carrying accounting_id.
USE basic;
SET FOREIGN_KEY_CHECKS = 0;
DROP TABLE IF EXISTS accounting, project_pj, re_project_budget_pj, phase_pj, testtask_qa, task_join_ta;
SET FOREIGN_KEY_CHECKS = 1;

CREATE TABLE accounting (
  id VARCHAR(40) NOT NULL,
  no VARCHAR(40) COMMENT '单号',
  name VARCHAR(200) COMMENT '摘要',
  status CHAR(1) COMMENT '状态',
  flow_id VARCHAR(40) COMMENT '流程',
  importance CHAR(1) COMMENT '重要',
  remark VARCHAR(1000) COMMENT '备注',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
  modifier VARCHAR(40) COMMENT '修改人',
  modifydate DATETIME COMMENT '修改时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='记账单';

CREATE TABLE project_pj (
  id VARCHAR(40) NOT NULL,
  no VARCHAR(40) COMMENT '项目编号',
  name VARCHAR(200) COMMENT '项目名称',
  principal VARCHAR(100) COMMENT '负责人',
  status CHAR(1) COMMENT '状态',
  plan_start_date DATETIME COMMENT '计划开始',
  plan_end_date DATETIME COMMENT '计划结束',
  remark VARCHAR(1000) COMMENT '备注',
  createdate DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='项目';

CREATE TABLE re_project_budget_pj (
  id VARCHAR(40) NOT NULL,
  project_id VARCHAR(40) COMMENT '项目',
  accounting_id VARCHAR(40) COMMENT '记账单',
  budget_class CHAR(1) COMMENT '预算类别',
  subject VARCHAR(100) COMMENT '科目',
  amount DECIMAL(14,2) COMMENT '金额',
  remark VARCHAR(1000) COMMENT '说明',
  is_rm CHAR(1) COMMENT '已报销',
  rm_date DATETIME COMMENT '报销日期',
  creator VARCHAR(40) COMMENT '创建人',
  createdate DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
  PRIMARY KEY (id),
  CONSTRAINT fk_budget_project FOREIGN KEY (project_id) REFERENCES project_pj (id),
  CONSTRAINT fk_budget_accounting FOREIGN KEY (accounting_id) REFERENCES accounting (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='项目预算';

-- Phases, tasks and task joins of a project, as an MS-Project plan is imported (ImportProjectService).
CREATE TABLE phase_pj (
  id VARCHAR(40) NOT NULL,
  project_id VARCHAR(40) NOT NULL COMMENT '项目',
  name VARCHAR(200) COMMENT '阶段名称',
  plan_start_date DATETIME COMMENT '计划开始',
  plan_end_date DATETIME COMMENT '计划结束',
  plan_hour DECIMAL(12,2) COMMENT '计划工时',
  principal VARCHAR(200) COMMENT '负责人',
  description VARCHAR(2000) COMMENT '描述',
  is_default CHAR(1) COMMENT '默认阶段',
  createdate DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
  PRIMARY KEY (id),
  CONSTRAINT fk_phase_project FOREIGN KEY (project_id) REFERENCES project_pj (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='项目阶段';

CREATE TABLE testtask_qa (
  id VARCHAR(40) NOT NULL,
  project_id VARCHAR(40) COMMENT '项目',
  phase_id VARCHAR(40) COMMENT '阶段',
  task_no VARCHAR(40) COMMENT '任务编号',
  name VARCHAR(200) COMMENT '任务名称',
  task_type CHAR(1) COMMENT '任务类型',
  task_class CHAR(1) COMMENT '任务类别',
  businesstype CHAR(1) COMMENT '业务类型',
  plan_start_date DATETIME COMMENT '计划开始',
  plan_end_date DATETIME COMMENT '计划结束',
  plan_hour DECIMAL(12,2) COMMENT '计划工时',
  submit_user VARCHAR(40) COMMENT '提交人',
  sumbit_date DATETIME COMMENT '提交时间',
  milestone CHAR(1) COMMENT '里程碑',
  complete DECIMAL(6,2) COMMENT '完成度',
  curdept_id VARCHAR(40) COMMENT '部门',
  executor VARCHAR(400) COMMENT '执行人',
  description VARCHAR(2000) COMMENT '描述',
  createdate DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
  PRIMARY KEY (id),
  CONSTRAINT fk_task_project FOREIGN KEY (project_id) REFERENCES project_pj (id),
  CONSTRAINT fk_task_phase FOREIGN KEY (phase_id) REFERENCES phase_pj (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='任务';

CREATE TABLE task_join_ta (
  id VARCHAR(40) NOT NULL,
  task_id VARCHAR(40) NOT NULL COMMENT '任务',
  parent_task_id VARCHAR(40) NOT NULL COMMENT '前置任务',
  join_hour DECIMAL(12,2) COMMENT '间隔',
  remark VARCHAR(100) COMMENT '关系',
  PRIMARY KEY (id),
  CONSTRAINT fk_join_task FOREIGN KEY (task_id) REFERENCES testtask_qa (id),
  CONSTRAINT fk_join_parent FOREIGN KEY (parent_task_id) REFERENCES testtask_qa (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='任务关联';
