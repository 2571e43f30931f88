-- Sample JavaDB tables for the engine example; geometries are GeoJSON text in SRID 4326.
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DEFINITION) VALUES ('C.PARK', 'COLOR', '<style class="color" fill="#33AA3380" stroke="#116611"/>');
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DEFINITION) VALUES ('L.ROUTE', 'LINE', '<style class="line" stroke="#0000FF" stroke-width="2"/>');
CREATE TABLE PARKS (ID INT, NAME VARCHAR(40), GEOM VARCHAR(400));
INSERT INTO PARKS VALUES (1, 'Green Field', '{"type":"Polygon","coordinates":[[[2,48],[3,48],[3,49],[2,48]]]}');
INSERT INTO PARKS VALUES (2, 'Lakeside', '{"type":"Polygon","coordinates":[[[5,46],[6,46],[6,47],[5,46]]]}');
CREATE TABLE ROUTES (ID INT, NAME VARCHAR(40), GEOM VARCHAR(400));
INSERT INTO ROUTES VALUES (10, 'Route 1', '{"type":"LineString","coordinates":[[2.35,48.85],[4.85,45.76]]}');
INSERT INTO ROUTES VALUES (11, 'Route 2', '{"type":"LineString","coordinates":[[4.85,45.76],[13.40,52.52]]}');
