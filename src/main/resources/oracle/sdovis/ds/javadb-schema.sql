-- JavaDB (Derby) schema of a data source, run by JavaDBDataSource when USER_SDO_STYLES is missing.
-- Styles: TYPE is COLOR, LINE, MARKER, TEXT, AREA or ADVANCED; DEFINITION is the style's XML;
-- IMAGE holds the image of an image marker or area style.
CREATE TABLE USER_SDO_STYLES (
  NAME VARCHAR(128) NOT NULL PRIMARY KEY,
  TYPE VARCHAR(32) NOT NULL,
  DESCRIPTION VARCHAR(4000),
  DEFINITION CLOB NOT NULL,
  IMAGE BLOB
);
-- Coordinate systems by SRID, as well-known text.
CREATE TABLE CS_SRS (
  SRID INTEGER NOT NULL PRIMARY KEY,
  CS_NAME VARCHAR(256),
  WKTEXT VARCHAR(2000) NOT NULL
);
INSERT INTO CS_SRS VALUES (4326, 'WGS 84', 'GEOGCS["WGS 84", DATUM["World Geodetic System 1984", SPHEROID["WGS 84", 6378137, 298.257223563]], PRIMEM["Greenwich", 0], UNIT["Decimal Degree", 0.0174532925199433]]');
INSERT INTO CS_SRS VALUES (8307, 'Longitude / Latitude (WGS 84)', 'GEOGCS["Longitude / Latitude (WGS 84)", DATUM["WGS 84", SPHEROID["WGS 84", 6378137, 298.257223563]], PRIMEM["Greenwich", 0], UNIT["Decimal Degree", 0.0174532925199433]]');
INSERT INTO CS_SRS VALUES (3857, 'WGS 84 / Pseudo-Mercator', 'PROJCS["WGS 84 / Pseudo-Mercator", GEOGCS["WGS 84", DATUM["World Geodetic System 1984", SPHEROID["WGS 84", 6378137, 298.257223563]], PRIMEM["Greenwich", 0], UNIT["Decimal Degree", 0.0174532925199433]], PROJECTION["Popular Visualisation Pseudo Mercator"], UNIT["Meter", 1]]');
