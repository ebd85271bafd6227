INSERT INTO t_bas_datacollect (FID, FACCOUNTID, FUSERID, FEVENTID, FAPPID, FFORMID, FEVENTNAME, FCREATETIME, FPROJECTID, FSTOREID, FGROUPID)
  VALUES (11, '100', '10', 'e11', 'hr', 'bos_user', 'NewFeatures_view', DATEADD('HOUR', -1, CURRENT_TIMESTAMP), 'cosmic', 'server_beacon', 5001),
         (12, '100', '10', 'e12', 'hr', 'bos_user', 'NewFeatures_view', DATEADD('HOUR', -1, CURRENT_TIMESTAMP), 'cosmic', 'server_beacon', 5002),
         (13, '100', '11', 'e13', 'wf', 'wf_task', 'NewFeatures_view', DATEADD('HOUR', -1, CURRENT_TIMESTAMP), 'cosmic', 'server_beacon', 5003);
