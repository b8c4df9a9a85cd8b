-- The message center's own tables. Each table names its entity in its comment;
-- a <table>_l table holds the multi-language columns, keyed by fid + flocaleid.
CREATE TABLE IF NOT EXISTS t_wf_message (
  fid BIGINT PRIMARY KEY, ftype BIGINT, fnumber VARCHAR(100), ftitle VARCHAR(500), fcontent CLOB, fcontent_summary VARCHAR(2000),
  ftag VARCHAR(500), fcontenturl VARCHAR(2000), fmobcontenturl VARCHAR(2000), fsender BIGINT, fsendername VARCHAR(200),
  fsendtime TIMESTAMP, foperation VARCHAR(200), fcreatedate TIMESTAMP, fmodifydate TIMESTAMP, ftoall CHAR(1) DEFAULT '0',
  fconfig VARCHAR(4000), fchannels VARCHAR(500), ftplscene VARCHAR(100), fentitynumber VARCHAR(100), fbizdataid BIGINT,
  fsource VARCHAR(100), fnestentitynumber VARCHAR(100), fnestbillid BIGINT, fnestbillno VARCHAR(100), fnestappid VARCHAR(100));
COMMENT ON TABLE t_wf_message IS 'wf_msg_message';
CREATE TABLE IF NOT EXISTS t_wf_message_l (
  fid BIGINT, flocaleid VARCHAR(20), ftitle VARCHAR(500), fcontent CLOB, fcontent_summary VARCHAR(2000), ftag VARCHAR(500),
  fsendername VARCHAR(200), PRIMARY KEY (fid, flocaleid));

CREATE TABLE IF NOT EXISTS t_wf_msgreceiver (
  fid BIGINT PRIMARY KEY, fmessageid BIGINT, freceiverid BIGINT, freadstate VARCHAR(20), freadtime TIMESTAMP,
  fcreatedate TIMESTAMP, fmodifydate TIMESTAMP, fpopup CHAR(1) DEFAULT '0', fterminalway VARCHAR(50), ftype BIGINT,
  fsender BIGINT, fsendername VARCHAR(200), fentitynumber VARCHAR(100), foperation VARCHAR(200), fsource VARCHAR(100),
  fbizdataid BIGINT, ftoall CHAR(1) DEFAULT '0', ftitle VARCHAR(500), ftag VARCHAR(500), ftplscene VARCHAR(100),
  fconfig VARCHAR(4000), fcontent_summary VARCHAR(2000), fcontenturl VARCHAR(2000), fnestentitynumber VARCHAR(100),
  fnestbillid BIGINT, fnestbillno VARCHAR(100), fnestappid VARCHAR(100));
COMMENT ON TABLE t_wf_msgreceiver IS 'wf_msg_receiver';
CREATE INDEX IF NOT EXISTS idx_wf_msgreceiver_user ON t_wf_msgreceiver (freceiverid, fmessageid);
CREATE TABLE IF NOT EXISTS t_wf_msgreceiver_l (
  fid BIGINT, flocaleid VARCHAR(20), ftitle VARCHAR(500), fcontent_summary VARCHAR(2000), ftag VARCHAR(500),
  fsendername VARCHAR(200), PRIMARY KEY (fid, flocaleid));

CREATE TABLE IF NOT EXISTS t_wf_himessage AS SELECT * FROM t_wf_message WHERE 1 = 0;
ALTER TABLE t_wf_himessage ADD COLUMN IF NOT EXISTS fdeletedate TIMESTAMP;
ALTER TABLE t_wf_himessage ADD COLUMN IF NOT EXISTS fdeletereason VARCHAR(100);
COMMENT ON TABLE t_wf_himessage IS 'wf_msg_himessage';
CREATE TABLE IF NOT EXISTS t_wf_himessage_l AS SELECT * FROM t_wf_message_l WHERE 1 = 0;

CREATE TABLE IF NOT EXISTS t_wf_hireceiver AS SELECT * FROM t_wf_msgreceiver WHERE 1 = 0;
ALTER TABLE t_wf_hireceiver ADD COLUMN IF NOT EXISTS fdeletedate TIMESTAMP;
ALTER TABLE t_wf_hireceiver ADD COLUMN IF NOT EXISTS fdeletereason VARCHAR(100);
COMMENT ON TABLE t_wf_hireceiver IS 'wf_msg_hireceiver';
CREATE TABLE IF NOT EXISTS t_wf_hireceiver_l AS SELECT * FROM t_wf_msgreceiver_l WHERE 1 = 0;

-- One row per channel copy of a message: the copy itself (JSON), its channel and the delivery outcome.
CREATE TABLE IF NOT EXISTS t_wf_failmessage (
  fid BIGINT PRIMARY KEY, fmessageid BIGINT, fchannel VARCHAR(50), fstatus VARCHAR(20), ftitle VARCHAR(500),
  freceivers VARCHAR(4000), fchannelcontent CLOB, fcontenttag VARCHAR(500), ffailreason VARCHAR(2000),
  fcreatedate TIMESTAMP, fmodifydate TIMESTAMP);
COMMENT ON TABLE t_wf_failmessage IS 'wf_msg_failmessage';
CREATE TABLE IF NOT EXISTS t_wf_hifailmessage AS SELECT * FROM t_wf_failmessage WHERE 1 = 0;
ALTER TABLE t_wf_hifailmessage ADD COLUMN IF NOT EXISTS fdeletedate TIMESTAMP;
ALTER TABLE t_wf_hifailmessage ADD COLUMN IF NOT EXISTS fdeletereason VARCHAR(100);
COMMENT ON TABLE t_wf_hifailmessage IS 'wf_msg_hifailmessage';
