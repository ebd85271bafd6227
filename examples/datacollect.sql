INSERT INTO t_bas_datacollect (FID, FACCOUNTID, FUSERID, FEVENTID, FAPPID, FFORMID, FEVENTNAME, FCUSDATA, FCREATETIME, FPROJECTID, FSTOREID, FGROUPID)
  VALUES (1, '100', '10', 'e1', 'hr', 'bos_user', 'NewFeatures_view', '{"k":"v"}', DATEADD('HOUR', -1, CURRENT_TIMESTAMP), 'cosmic', 'server_beacon', 0),
         (2, '100', '10', 'e2', 'hr', 'bos_user', 'NewFeatures_click', NULL, DATEADD('HOUR', -1, CURRENT_TIMESTAMP), 'cosmic', 'server_beacon', 0),
         (3, '100', '11', 'e3', 'wf', 'wf_task', 'NewFeatures_view', NULL, DATEADD('HOUR', -1, CURRENT_TIMESTAMP), 'other', 'store2', 0),
         (4, '100', '11', 'e4', 'wf', 'wf_task', 'NewFeatures_view', NULL, DATEADD('DAY', -9, CURRENT_TIMESTAMP), 'cosmic', 'server_beacon', 0);
INSERT INTO t_bas_industry_version VALUES ('v1', 'cosmic_bos', '6.0.1', '2026-06-01 00:00:00'), ('v2', 'constellation_hr', '2.1.0', '2026-07-01 00:00:00'),
  ('v3', 'constellation_fi', '2.3.0', '2026-08-01 00:00:00');
