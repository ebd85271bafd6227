-- The cloud platform's settings: its service address, this product's app and secret, the SMS seed app.
insert into T_BAS_DEFAULT_PARAMS (fparam_key, fparam_value, fparam_type) values ('cloud_customer_service_config', '{"serviceUrl":"http://localhost:8090/cloud","serviceId":"svc-1","app":"app-1","app_str":"app-secret","prodInstCode":"PI-1"}', '1');
insert into T_BAS_DEFAULT_PARAMS (fparam_key, fparam_value, fparam_type) values ('login_sms_app_config', '{"seed_app":"seed-1","seed_app_str":"seed-secret"}', '1');
insert into T_BAS_DEFAULT_PARAMS (fparam_key, fparam_value, fparam_type) values ('cloud_platform_mcapi_url', 'http://localhost:8090/cloud/mcapi', '1');
