-- The tenants' data in the stand-in datasource java:/jdbc/WelreliaDSRO (H2 in memory), made when stubs/run starts.
CREATE TABLE FDN_TENANTDATA (TENANT_ID BIGINT, DATA_KEY VARCHAR(40), DATA_VALUE VARCHAR(400));
INSERT INTO FDN_TENANTDATA VALUES (1, 'dirDefault', 'target/stubs/volumes/1'), (2, 'dirDefault', 'target/stubs/volumes/2');
