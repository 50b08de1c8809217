-- Stand-in for the host's database: a tenant's ORDS properties.
CREATE TABLE IF NOT EXISTS user_ords_properties(key VARCHAR(128) PRIMARY KEY, value VARCHAR(4000));
INSERT INTO user_ords_properties SELECT 'mongo.version', '5.0.3' WHERE NOT EXISTS (SELECT 1 FROM user_ords_properties);
