-- 凭证统计首页方案：一张多项单据统计卡片和它的两个统计项
DELETE FROM t_bas_mainpagelayout WHERE FID = 1201;
INSERT INTO t_bas_mainpagelayout (FID, FNUMBER, FBIZAPPID, FPAGETYPE, FLAYOUT)
  VALUES (1201, 'GL_STATS', 'app_gl', 'app', '[{"i":"2201","x":0,"y":0,"w":6,"h":2}]');
DELETE FROM t_bas_mainpagelayout_l WHERE FID = 1201;
INSERT INTO t_bas_mainpagelayout_l (FPKID, FID, FLOCALEID, FNAME) VALUES ('1201zh', 1201, 'zh_CN', '凭证统计');
DELETE FROM t_bas_cardconfig WHERE FID = 2201;
INSERT INTO t_bas_cardconfig (FID, FLAYOUTID, FCARDTYPE, FCONFIG)
  VALUES (2201, 1201, 'bos_card_billstats_list', '{"cardType":"bos_card_billstats_list","config":{"1":{"entityid":"gl_voucher"},"2":{"entityid":"gl_voucher"}}}');
DELETE FROM t_bas_carditemconfig WHERE FID = 2201;
INSERT INTO t_bas_carditemconfig (FID, FENTRYID, FSEQ, FNUMTITLE, FNUMID) VALUES (2201, 2211, 0, '已审核凭证', 1);
INSERT INTO t_bas_carditemconfig (FID, FENTRYID, FSEQ, FNUMTITLE, FNUMID) VALUES (2201, 2212, 0, '暂存凭证', 2);
DELETE FROM t_bas_carditemconfig_l WHERE FENTRYID IN (2211, 2212);
INSERT INTO t_bas_carditemconfig_l (FPKID, FENTRYID, FLOCALEID, FNUMTITLE) VALUES ('2211zh', 2211, 'zh_CN', '已审核凭证');
INSERT INTO t_bas_carditemconfig_l (FPKID, FENTRYID, FLOCALEID, FNUMTITLE) VALUES ('2211en', 2211, 'en_US', 'Audited vouchers');
INSERT INTO t_bas_carditemconfig_l (FPKID, FENTRYID, FLOCALEID, FNUMTITLE) VALUES ('2212zh', 2212, 'zh_CN', '暂存凭证');
