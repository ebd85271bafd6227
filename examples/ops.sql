-- The secret this product shares with OPS (a run's own value).
insert into T_BAS_DEFAULT_PARAMS (fparam_key, fparam_value, fparam_type) values ('opsapp_param', 'ops-shared-secret', '1');
