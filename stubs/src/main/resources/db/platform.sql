-- Stand-in for the platform's own parameter and organization tables.
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (fid VARCHAR(64) PRIMARY KEY, fappid VARCHAR(64), fenabled CHAR(1));
CREATE TABLE IF NOT EXISTS t_org_structure (forgid BIGINT, fparentid BIGINT, fviewid BIGINT);
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (fid BIGINT PRIMARY KEY, forgid BIGINT, fviewtypeid VARCHAR(10), fparamid VARCHAR(64), fdata VARCHAR);
