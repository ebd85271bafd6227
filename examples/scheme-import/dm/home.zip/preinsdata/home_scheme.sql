-- 财务首页方案
DELETE FROM t_bas_mainpagelayout WHERE FID = 1101;
INSERT INTO t_bas_mainpagelayout (FID, FNUMBER, FBIZAPPID, FPAGETYPE, FLAYOUT)
  VALUES (1101, 'FIN_HOME', 'app_gl', 'app', '[{"i":"2101","x":0,"y":0,"w":6,"h":2}]');
DELETE FROM t_bas_mainpagelayout_l WHERE FID = 1101;
INSERT INTO t_bas_mainpagelayout_l (FPKID, FID, FLOCALEID, FNAME) VALUES ('1101zh', 1101, 'zh_CN', '财务首页');
