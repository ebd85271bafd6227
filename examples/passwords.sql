INSERT INTO t_sec_user_u (FID) VALUES (10), (11);
