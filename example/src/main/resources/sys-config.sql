CREATE TABLE IF NOT EXISTS sys_config(k VARCHAR(64) PRIMARY KEY, v VARCHAR(255));
INSERT INTO sys_config SELECT 'example.greeting', 'hello from sys_config'
  WHERE NOT EXISTS (SELECT 1 FROM sys_config WHERE k = 'example.greeting');
