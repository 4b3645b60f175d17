CREATE TABLE IF NOT EXISTS t_pur_entertype (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_pur_updateparamconfig (fid BIGINT PRIMARY KEY, fparammsg VARCHAR(255), fparamkey VARCHAR(100), fparamvalue VARCHAR(255), fparamname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_pur_scdatachannel (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fisdefault CHAR(1), fconnecterp VARCHAR(50));
