-- Stand-in for the ESL server's database: the three tables that the cleaning reads, with a few rows.
-- Types 1001 and 1002 are segment drivers in server-home, 2001 is graphic, 9999 has no driver.
DROP TABLE IF EXISTS ecloadedviews, pricerlabel, ecview;
CREATE TABLE pricerlabel (plid INT PRIMARY KEY, PLTYPEIDREF INT);
CREATE TABLE ecview (id INT PRIMARY KEY, type VARCHAR(32));
CREATE TABLE ecloadedviews (PLID INT, ECVIEW_ID INT);
INSERT INTO pricerlabel VALUES (1, 1001), (2, 1002), (3, 2001), (4, 9999);
INSERT INTO ecview VALUES (1, 'price'), (2, 'promo');
INSERT INTO ecloadedviews VALUES (1, 1), (1, 2), (2, 1), (2, 2), (3, 1), (3, 2), (4, 1);
