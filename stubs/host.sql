-- Stand-in for the host platform's tables that the message center reads, with their preset rows.
CREATE TABLE IF NOT EXISTS t_msg_type (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(200), fcategory VARCHAR(50),
  fchannels VARCHAR(500), fenable CHAR(1) DEFAULT '1');
COMMENT ON TABLE t_msg_type IS 'msg_type';
CREATE TABLE IF NOT EXISTS t_msg_type_l (fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(200), PRIMARY KEY (fid, flocaleid));
MERGE INTO t_msg_type KEY (fid) VALUES
  (1005601617044585471, 'message', '消息', 'message', 'mc', '1'),
  (1005601617044585472, 'notice', '通知', 'message', 'mc,sysnotice', '1'),
  (1005601617044585473, 'alarm', '预警', 'message', 'mc', '1'),
  (1005601617044585474, 'warning', '提醒', 'message', 'mc', '1'),
  (1005601617044585475, 'workflowtask', '任务', 'task', 'mc', '1'),
  (1223746113903789056, 'activity', '活动', 'message', 'mc,sysnotice', '1');
MERGE INTO t_msg_type_l KEY (fid, flocaleid) VALUES
  (1005601617044585471, 'zh_CN', '消息'), (1005601617044585471, 'en_US', 'Message'),
  (1005601617044585472, 'zh_CN', '通知'), (1005601617044585472, 'en_US', 'Notice'),
  (1005601617044585473, 'zh_CN', '预警'), (1005601617044585473, 'en_US', 'Alarm'),
  (1005601617044585474, 'zh_CN', '提醒'), (1005601617044585474, 'en_US', 'Warning'),
  (1005601617044585475, 'zh_CN', '任务'), (1005601617044585475, 'en_US', 'Task'),
  (1223746113903789056, 'zh_CN', '活动'), (1223746113903789056, 'en_US', 'Activity');

CREATE TABLE IF NOT EXISTS t_msg_channel (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(200), fenable CHAR(1) DEFAULT '1',
  fmobileappconfig VARCHAR(2000), fagentid VARCHAR(50));
COMMENT ON TABLE t_msg_channel IS 'msg_channel';
MERGE INTO t_msg_channel KEY (fid) VALUES
  (2001, 'mc', '消息中心', '1', NULL, NULL),
  (2002, 'email', '邮件', '1', NULL, NULL),
  (2003, 'sms', '短信', '1', NULL, NULL),
  (2004, 'sysnotice', '系统通知', '1', NULL, NULL),
  (2005, 'kingdee_sky', '云之家', '1', '{"eid":"10001","accountId":"acct_1","secret":"s0"}', '10000'),
  (2006, 'yunzhijia', '云之家公共号', '0', NULL, NULL);

CREATE TABLE IF NOT EXISTS t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(200), fenable CHAR(1) DEFAULT '1',
  fphone VARCHAR(50), femail VARCHAR(200));
COMMENT ON TABLE t_sec_user IS 'bos_user';
MERGE INTO t_sec_user KEY (fid) VALUES
  (1, 'administrator', '系统管理员', '1', '13800000000', 'admin@example.com'),
  (100001, 'zhangsan', '张三', '1', '13800000001', 'zhangsan@example.com'),
  (100002, 'lisi', '李四', '1', '13800000002', 'lisi@example.com'),
  (100003, 'wangwu', '王五', '1', '13800000003', 'wangwu@example.com'),
  (100009, 'former', '离职员工', '0', NULL, NULL);

CREATE TABLE IF NOT EXISTS t_wf_confcenter (fid BIGINT PRIMARY KEY, ftype VARCHAR(50), fkey VARCHAR(200), fvalue VARCHAR(2000));
COMMENT ON TABLE t_wf_confcenter IS 'wf_confcenter';

CREATE TABLE IF NOT EXISTS t_wf_repairtask (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstate VARCHAR(50));
COMMENT ON TABLE t_wf_repairtask IS 'wf_repairtask';

CREATE TABLE IF NOT EXISTS t_wf_smsusingquantity (fid BIGINT PRIMARY KEY, fsmsnumber VARCHAR(200), fpermitenddate TIMESTAMP);
COMMENT ON TABLE t_wf_smsusingquantity IS 'wf_smsusingquantity';

CREATE TABLE IF NOT EXISTS t_wf_deadletterjob (fid BIGINT PRIMARY KEY, fjobtype VARCHAR(100), fexceptionmsg VARCHAR(2000));
COMMENT ON TABLE t_wf_deadletterjob IS 'wf_deadletterjob';

-- Message templates: by message type, channel, scene and entity number.
CREATE TABLE IF NOT EXISTS t_msg_template (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fmsgtype VARCHAR(50), fchannel VARCHAR(50),
  fscene VARCHAR(100), fentitynumber VARCHAR(100), ftitle VARCHAR(500), fcontent VARCHAR(4000));
COMMENT ON TABLE t_msg_template IS 'msg_template';
CREATE TABLE IF NOT EXISTS t_msg_template_l (fid BIGINT, flocaleid VARCHAR(20), ftitle VARCHAR(500), fcontent VARCHAR(4000),
  PRIMARY KEY (fid, flocaleid));

-- Filter schemes of list forms; ffilter is a JSON list of {"field", "cp", "value"} conditions joined by and.
CREATE TABLE IF NOT EXISTS t_bas_filterscheme (fid BIGINT PRIMARY KEY, fformid VARCHAR(100), fname VARCHAR(200), fuserid BIGINT,
  ffilter VARCHAR(4000));
COMMENT ON TABLE t_bas_filterscheme IS 'bas_filterscheme';

-- Form metadata: the form id, its entity and whether it is a bill.
CREATE TABLE IF NOT EXISTS t_meta_form (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fentityid VARCHAR(100),
  fbill CHAR(1) DEFAULT '0');
COMMENT ON TABLE t_meta_form IS 'bos_formmeta';
MERGE INTO t_meta_form KEY (fid) VALUES
  (9001, 'wf_demo_bill', '演示单据', 'wf_demo_bill', '1'),
  (9002, 'bos_list', '列表', NULL, '0'),
  (9003, 'wf_demo_report', '演示报表', NULL, '0'),
  (9004, 'wf_demo_form', '演示表单', NULL, '0'),
  (9005, 'botp_convertop', '下推', NULL, '0'),
  (9006, 'wf_approvalbill', '审批单', NULL, '0');
MERGE INTO t_msg_template KEY (fid) VALUES
  (3001, 'wf_demo_bill_audit', 'message', 'mc', 'audit', 'wf_demo_bill', '单据已审核', '单据已审核，请查看。');
MERGE INTO t_msg_template_l KEY (fid, flocaleid) VALUES
  (3001, 'zh_CN', '单据已审核', '单据已审核，请查看。'), (3001, 'en_US', 'Bill audited', 'The bill was audited, please have a look.');
MERGE INTO t_meta_form KEY (fid) VALUES (9007, 'wf_deadletterjob', '死信作业', 'wf_deadletterjob', '0'),
  (9008, 'wf_task', '待办任务', 'wf_task', '0'), (9009, 'wf_hiprocinst', '已办申请', 'wf_hiprocinst', '0'),
  (9010, 'wf_hitaskinst', '已办任务', 'wf_hitaskinst', '0');
