-- Example devices of the ETD server, one Etd per protocol, every address on this machine (127.0.0.1).
-- Load after the schema: psql -h 127.0.0.1 -U postgres -d etdserver -f examples/devices.sql
CREATE TABLE IF NOT EXISTS devices_timeless (identifier TEXT NOT NULL, type TEXT NOT NULL, value JSONB, PRIMARY KEY (identifier));

INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-skp3', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-skp3","Number":1,"Name":"ETD SKP3","Protocol":"SKP3","Period":60,"Polling":60,
  "Connection":{"Address":"127.0.0.1","Port":17001,"Timeout":5000},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":10},{"Identifier":2,"Lower limit":10,"Upper limit":20},{"Identifier":3,"Lower limit":20,"Upper limit":30},{"Identifier":4,"Lower limit":30,"Upper limit":40},{"Identifier":5,"Lower limit":40,"Upper limit":50},{"Identifier":6,"Lower limit":50,"Upper limit":60},{"Identifier":7,"Lower limit":60,"Upper limit":70},{"Identifier":8,"Lower limit":70,"Upper limit":80},{"Identifier":9,"Lower limit":80,"Upper limit":90},{"Identifier":10,"Lower limit":90,"Upper limit":100},{"Identifier":11,"Lower limit":100,"Upper limit":110},{"Identifier":12,"Lower limit":110,"Upper limit":120},{"Identifier":13,"Lower limit":120,"Upper limit":130},{"Identifier":14,"Lower limit":130,"Upper limit":140},{"Identifier":15,"Lower limit":140,"Upper limit":150},{"Identifier":16,"Lower limit":150,"Upper limit":160},{"Identifier":17,"Lower limit":160,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-dgt-eru', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-dgt-eru","Number":1,"Name":"ETD DGT ERU","Protocol":"DGT ERU","Period":60,"Polling":20,
  "Connection eru":{"Eru":"eru-1","Etd number":1,"Address":"127.0.0.1","Port":17008,"Timeout":5000},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

-- rtz server (stubs.RtzServer on 17011) that serves the detectors of the RTZ32 controllers, the RTZ area
-- calendar, and an Etd of an RTZ32 controller's detectors
INSERT INTO devices_timeless (identifier, type, value) VALUES
('server-rtz', 'art.library.model.devices.application.Application', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.application.Application",
 "Information":{"Identifier":"server-rtz","Server address":"127.0.0.1","Server port":17011,"Server service name":"rtz","Name":"rtz server"}}}}'),
('area-rtz', 'art.library.model.devices.colors.areartz.RTZ32_Area', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.colors.areartz.RTZ32_Area",
 "Information":{"Identifier":"area-rtz","Name":"RTZ area"},
 "Configuration":{"Holidays":[],"Traffic ignored":[],
  "Weekdays hours":{"Rush hours":[{"From":"07:00","To":"09:00"},{"From":"17:00","To":"19:00"}],"Day hours":{"From":"06:00","To":"22:00"}},
  "Saturdays hours":{"Rush hours":[{"From":"11:00","To":"14:00"}],"Day hours":{"From":"08:00","To":"22:00"}},
  "Holidays hours":{"Rush hours":[{"From":"11:00","To":"14:00"}],"Day hours":{"From":"08:00","To":"22:00"}}}}}}'),
('etd-rtz32-1', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-rtz32-1","Number":6,"Name":"ETD RTZ32 1","Protocol":"RTZ-CONTROLLER","Period":60,"Polling":60,
  "Lanes":[{"Number":1,"Rtz detector":{"Maximum minute intensity":1800,"Base year":2025}},{"Number":2,"Rtz detector":{"Maximum minute intensity":1800,"Base year":2025}}],
  "Sections":[{"Number":1,"Lanes":[1,2],"Rtz section":{"IS":1200,"Tp":5,"Kc":1}}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

-- Diamond counter (stubs.DiamondCounter on 17003: java stubs.DiamondCounter 17003 60 2 1234): binned data file;
-- its speed classes are the counter's 17 speed bins, set by the controller; its 8 length bins make these 7 classes
INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-diamond', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-diamond","Number":2,"Name":"ETD DIAMOND","Protocol":"DIAMOND","Period":60,"Polling":60,
  "Connection":{"Address":"127.0.0.1","Port":17003,"Timeout":300,"Password":"1234"},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":2},{"Identifier":2,"Lower limit":2,"Upper limit":4.2},{"Identifier":3,"Lower limit":4.2,"Upper limit":5.6},{"Identifier":4,"Lower limit":5.6,"Upper limit":10},{"Identifier":5,"Lower limit":10,"Upper limit":14},{"Identifier":6,"Lower limit":14,"Upper limit":18},{"Identifier":7,"Lower limit":18,"Upper limit":30}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

-- Virtual Etd showing the traffic of etd-diamond under its own identifier
INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-diamondv', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-diamondv","Number":3,"Name":"ETD DIAMONDV","Protocol":"DIAMONDV","Period":60,"Polling":60,"Associated device":"etd-diamond",
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":2},{"Identifier":2,"Lower limit":2,"Upper limit":4.2},{"Identifier":3,"Lower limit":4.2,"Upper limit":5.6},{"Identifier":4,"Lower limit":5.6,"Upper limit":10},{"Identifier":5,"Lower limit":10,"Upper limit":14},{"Identifier":6,"Lower limit":14,"Upper limit":18},{"Identifier":7,"Lower limit":18,"Upper limit":30}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

-- Diamond counter in monitor mode (stubs.DiamondCounter on 17004: java stubs.DiamondCounter 17004): live vehicles
INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-diamond-raw', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-diamond-raw","Number":4,"Name":"ETD DIAMOND RAW","Protocol":"DIAMOND-RAW","Period":60,"Polling":60,
  "Connection":{"Address":"127.0.0.1","Port":17004,"Timeout":300},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

-- SKP5 counter (stubs.Skp5Service on 17002: java stubs.Skp5Service 17002 5 50): SOAP web service, car classes split at 5 m, speed classes at 50 km/h
INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-skp5', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-skp5","Number":12,"Name":"ETD SKP5","Protocol":"SKP5","Period":60,"Polling":15,
  "Connection":{"Address":"127.0.0.1","Port":17002,"Timeout":5000,"User":"etd","Password":"etd"},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

-- RTMS radar (stubs.RtmsRadar on 17005)
INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-rtms', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-rtms","Number":1,"Name":"ETD RTMS","Protocol":"RTMS","Period":60,"Polling":20,
  "Connection":{"Address":"127.0.0.1","Port":17005,"Timeout":5000},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

-- colors server (stubs.ColorsServer on 17010: java stubs.ColorsServer 17010 60 2 5 50, vehicles on its standard input)
-- registered as the "colors" application, and an Etd of an M traffic controller whose periods it gives
INSERT INTO devices_timeless (identifier, type, value) VALUES
('server-colors', 'art.library.model.devices.application.Application', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.application.Application",
 "Information":{"Identifier":"server-colors","Server address":"127.0.0.1","Server port":17010,"Server service name":"colors","Name":"colors server"}}}}'),
('etd-mcontroller', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-mcontroller","Number":7,"Name":"ETD M controller","Protocol":"M-CONTROLLER","Period":60,"Polling":60,
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-adr5k-1', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-adr5k-1","Number":2,"Name":"ETD ADR5K 1","Protocol":"DGT ERU ADR5K","Period":60,"Polling":20,
  "Connection eru":{"Eru":"eru-1","Etd number":2,"Address":"127.0.0.1","Port":17008,"Timeout":5000},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-adr5k-2', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-adr5k-2","Number":3,"Name":"ETD ADR5K 2","Protocol":"DGT ERU ADR5K","Period":60,"Polling":20,
  "Connection eru":{"Eru":"eru-1","Etd number":3,"Address":"127.0.0.1","Port":17008,"Timeout":5000},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

-- DPS detector served by its server (stubs.DpsServer on 17012: java stubs.DpsServer 17012, vehicles on its standard input),
-- read by the ControllerDPS of the detail's "DPS" list, and the Etd that the detail's "Etd" list pairs with it
INSERT INTO devices_timeless (identifier, type, value) VALUES
('dps-1', 'art.library.model.devices.dps.DPS', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.dps.DPS",
 "Information":{"Identifier":"dps-1","Server address":"127.0.0.1","Server port":17012,"Server service name":"dps","Name":"DPS 1"}}}}'),
('etd-dps', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-dps","Number":14,"Name":"ETD DPS","Protocol":"DPS","Period":60,"Polling":60,
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":5},{"Identifier":2,"Lower limit":5,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

-- HIKVISION camera (stubs.HickvisionCamera: java stubs.HickvisionCamera hickvision 5 2 < vehicles): traffic files dropped in the folder hickvision/ of the working folder
INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-hickvision', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-hickvision","Number":13,"Name":"ETD HICKVISION","Protocol":"HICKVISION","Period":300,"Polling":300,
  "Hickvision address":"127.0.0.1","Hickvision data folder":"hickvision",
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}],
  "Length classification":[{"Identifier":1,"Lower limit":0,"Upper limit":2.5},{"Identifier":2,"Lower limit":2.5,"Upper limit":6},{"Identifier":3,"Lower limit":6,"Upper limit":12},{"Identifier":4,"Lower limit":12,"Upper limit":9999}],
  "Speed classification":[{"Identifier":1,"Lower limit":0,"Upper limit":50},{"Identifier":2,"Lower limit":50,"Upper limit":255}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-sick', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-sick","Number":6,"Name":"ETD SICK LIDAR","Protocol":"SICK LIDAR","Period":60,"Polling":60,
  "Connection sick lidar":{"Detectors":[{"Model":"LMS1xxxC","Address":"127.0.0.1","Port":17006,"Timeout":10000,"User":"03","Password":"F4724744","Lanes":2}]},
  "Lanes":[{"Number":1},{"Number":2}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;

INSERT INTO devices_timeless (identifier, type, value) VALUES
('etd-sicdv', 'art.library.model.devices.etd.Etd', '{"Device persistence timeless":{"Device":{"@class":"art.library.model.devices.etd.Etd",
 "Information":{"Identifier":"etd-sicdv","Number":7,"Name":"ETD SICDV","Protocol":"SICDV","Period":60,"Polling":10,
  "Connection":{"Address":"127.0.0.1","Port":17007,"Timeout":5000},
  "Lanes":[{"Number":1},{"Number":2}],"Sections":[{"Number":1,"Lanes":[1,2]}]}}}}')
ON CONFLICT (identifier) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value;
