INSERT INTO t_bas_mainpagelayout (FID, FNUMBER, FBIZAPPID, FPAGETYPE) VALUES (1001, 'M001', ' ', 'main');
INSERT INTO t_bas_mainpagelayout (FID, FNUMBER, FBIZAPPID, FPAGETYPE) VALUES (1003, 'G001', 'app_gl', 'app');
INSERT INTO t_bas_mainpagelayout (FID, FNUMBER, FBIZAPPID, FPAGETYPE) VALUES (1005, 'R001', 'app_ar', 'app');
INSERT INTO t_bas_mainpagelayout (FID, FNUMBER, FBIZAPPID, FPAGETYPE) VALUES (1008, 'P001', 'app_ap', 'app');
INSERT INTO t_bas_mainpagelayout (FID, FNUMBER, FBIZAPPID, FPAGETYPE) VALUES (1009, 'H001', 'app_hr', 'app');
