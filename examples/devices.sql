-- Example devices of the ETD server, one Etd per protocol, every address on this machine (127.0.0.1).
-- Load after the schema: psql -h 127.0.0.1 -U postgres -d etdserver -f examples/devices.sql
CREATE TABLE IF NOT EXISTS devices_timeless (identifier TEXT NOT NULL, type TEXT NOT NULL, value JSONB, PRIMARY KEY (identifier));

INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-skp3', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-skp3","Number":1,"Name":"ETD SKP3","Protocol":"SKP3","Period":60,"Polling":60,
  "Connection":{"Address":"127.0.0.1","Port":17001,"Timeout":5000},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;
