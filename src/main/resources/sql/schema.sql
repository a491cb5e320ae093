-- MariaDB schema for the tables the DAO, the app start and the login jobs read.
-- Re-runnable: every table is dropped and created again.

CREATE DATABASE IF NOT EXISTS basic DEFAULT CHARACTER SET utf8mb4;
USE basic;

SET FOREIGN_KEY_CHECKS = 0;
DROP VIEW IF EXISTS v_dictionary;
DROP VIEW IF EXISTS v_normal_param;
DROP TABLE IF EXISTS employee, billno, task, tasklog, dictionary, item, erplog, pwd_err_times,
  `function`, module, role, re_user_role, re_fun_role,
  easypay_account, easypay_acc_bankcard, card, app_token, license, re_license_fun;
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

-- Accounting bills and projects (issue 14): basic.accounting runs through a flow; its lines are
-- project budget lines (re_project_budget_pj) carrying accounting_id.
USE basic;
SET FOREIGN_KEY_CHECKS = 0;
DROP TABLE IF EXISTS accounting, project_pj, re_project_budget_pj;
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
