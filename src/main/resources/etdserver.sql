-- Tables that the ETD server reads and writes with plain SQL and that nothing creates by itself.
-- Apply once on the database named in art.servers.etdserver.json: psql -d etdserver -f etdserver.sql

CREATE TABLE IF NOT EXISTS data_traffic_periods (
    etd TEXT NOT NULL,
    datetime TIMESTAMP NOT NULL,
    lane INTEGER NOT NULL,
    counting INTEGER,
    avgspeed DOUBLE PRECISION,
    avgoccupancy DOUBLE PRECISION,
    avglength DOUBLE PRECISION,
    avgdistance DOUBLE PRECISION,
    lengthclassification INTEGER[],
    speedclassification INTEGER[],
    UNIQUE (etd, datetime, lane)
);

CREATE TABLE IF NOT EXISTS data_traffic_periods_originals (
    etd TEXT NOT NULL,
    datetime TIMESTAMP NOT NULL,
    lane INTEGER NOT NULL,
    counting INTEGER,
    avgspeed DOUBLE PRECISION,
    avgoccupancy DOUBLE PRECISION,
    avglength DOUBLE PRECISION,
    avgdistance DOUBLE PRECISION,
    lengthclassification INTEGER[],
    speedclassification INTEGER[],
    UNIQUE (etd, datetime, lane)
);

CREATE TABLE IF NOT EXISTS data_traffic_raw (
    identifier TEXT NOT NULL,
    datetime TIMESTAMP NOT NULL,
    detector INTEGER NOT NULL,
    counting INTEGER,
    occupancy INTEGER,
    fault INTEGER,
    UNIQUE (identifier, datetime, detector)
);

CREATE TABLE IF NOT EXISTS data_traffic_base_year (
    year INTEGER NOT NULL,
    identifier TEXT NOT NULL,
    detector INTEGER NOT NULL,
    datetime TIMESTAMP NOT NULL,
    counting INTEGER,
    occupancy INTEGER,
    UNIQUE (year, identifier, detector, datetime)
);

CREATE TABLE IF NOT EXISTS reconstructions (
    datetime TIMESTAMP(6) PRIMARY KEY,
    value JSONB
);
