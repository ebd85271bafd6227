-- 方案包里夹带了方案表以外的表
DELETE FROM t_sec_user;
