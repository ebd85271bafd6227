-- The host stand-in's raw-SQL tables: only the tables and columns the project's SQL names.
CREATE TABLE T_BAS_DEFAULT_PARAMS (FPARAM_KEY VARCHAR(200), FPARAM_VALUE VARCHAR(2000), FPARAM_TYPE VARCHAR(10));
CREATE TABLE t_sec_user_u (FID BIGINT);
