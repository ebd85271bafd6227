-- Installed versions: the platform (four-part version) and one constellation product.
insert into t_bas_industry_version (FID, FPRODUCTNUMBER, FVERSION, FUPGRADETIME) values ('v1', 'cosmic_bos', '5.0.1.2', '2026-11-20 22:00:00');
insert into t_bas_industry_version (FID, FPRODUCTNUMBER, FVERSION, FUPGRADETIME) values ('v2', 'constellation_hr', '6.0.3.1', '2026-12-01 21:30:00');
insert into t_bas_industry_version (FID, FPRODUCTNUMBER, FVERSION, FUPGRADETIME) values ('v3', 'constellation_fi', '6.0.2', '2026-10-01 21:30:00');
