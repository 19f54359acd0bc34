-- goods class standard preset of the JD mall
CREATE TABLE IF NOT EXISTS t_bd_goodsclassstandard (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
INSERT INTO t_bd_goodsclassstandard (fid, fnumber, fname)
VALUES (944842054167432192, 'JD', 'JD goods class standard');
