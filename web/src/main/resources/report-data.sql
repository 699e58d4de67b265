-- Example data for the report page: an in-memory H2 database seeded on connect, e.g.
-- jdbc:h2:mem:report;INIT=RUNSCRIPT FROM 'classpath:report-data.sql'
CREATE TABLE IF NOT EXISTS SALES (
  ID     INT PRIMARY KEY,
  REGION VARCHAR(20) NOT NULL,
  ITEM   VARCHAR(40) NOT NULL,
  AMOUNT INT NOT NULL
);
MERGE INTO SALES KEY (ID) VALUES
  (1, 'Seoul', 'Paper',   120),
  (2, 'Seoul', 'Toner',    80),
  (3, 'Busan', 'Paper',   200),
  (4, 'Seoul', 'Binder',  150),
  (5, 'Busan', 'Stapler',  60);
