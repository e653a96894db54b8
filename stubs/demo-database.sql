-- Demo database of the merchandize app (gr.mivilin.merchandize) stand-in: the local SQLite
-- database it creates for the field-service app, schema and rows. Only the tables and columns
-- that the field-service app's SQL and the configured SQL below read or write.
-- The ids are those FieldServiceActivity puts on its intent when started without extras:
-- slmid 1, slmtype 1, scid 77D1773E-..., SOID c25c93c3-..., damage record BE03AC95-...,
-- FA category 15, FA model 61 (the service call's FAID 500 gives the same two).
-- Statements end with a semicolon at a line end and are run one by one with execSQL.

CREATE TABLE Configuration (configcode TEXT, configvalue TEXT, extraconfigvalue TEXT, slmid INTEGER, slmtype INTEGER);
INSERT INTO Configuration VALUES
('sqlOffGetDamageRecordsInfo', 'select ''Service call'' as category,''Customer'' as title,CUS.cusname as value from tblServiceCalls inner join CUS on CUS.cusid=tblServiceCalls.cusid where tblServiceCalls.SCid=''$SCID$'' union all select ''Service call'',''Problem'',SCDescription from tblServiceCalls where SCid=''$SCID$'' union all select ''Service call'',''Technician'',''$SLMID$'' union all select ''Fixed asset'',''Serial number'',FASerialNo from tblFixedAssets inner join tblServiceCalls on tblServiceCalls.FAID=tblFixedAssets.FAID where tblServiceCalls.SCid=''$SCID$'' union all select ''Damage record'',''Description'',DRDescription from tblDamageRecords where DamageRecordId=''$DAMAGERECORDID$''', NULL, NULL, NULL),
('sqlOffGetDamageRecordsEditableInfo', 'select f.category,f.title,f.datamember,f.fieldtype,f.SQL,f.Mandatory,ifnull(cast(case f.datamember when ''DRFailureDescr'' then d.DRFailureDescr when ''DRFailureCause'' then d.DRFailureCause when ''DRMeterReading'' then d.DRMeterReading when ''DRTemperature'' then d.DRTemperature when ''DRVisitDate'' then d.DRVisitDate when ''DRVisitTime'' then d.DRVisitTime when ''DRSealCode'' then d.DRSealCode end as text),'''') as value from (', 'select ''Findings'' as category,''Failure description'' as title,''DRFailureDescr'' as datamember,''NVARCHAR'' as fieldtype,'''' as SQL,1 as Mandatory union all select ''Findings'',''Failure cause'',''DRFailureCause'',''SQL'',''select Descr as displayvalue,Code as storevalue from tblPickListValues where PickListID=1'',0 union all select ''Findings'',''Meter reading'',''DRMeterReading'',''INT'','''',0 union all select ''Findings'',''Temperature'',''DRTemperature'',''FLOAT'','''',0 union all select ''Visit'',''Visit date'',''DRVisitDate'',''DATE'','''',0 union all select ''Visit'',''Arrival time'',''DRVisitTime'',''TIME'','''',0 union all select ''Visit'',''Seal code'',''DRSealCode'',''SCAN'','''',0 union all select ''Visit'',''Photo'',''DRPhoto'',''IMAGE'','''',0) f left join (select * from tblDamageRecordsDetail where DamageRecordID=''$DAMAGERECORDID$'' and ServiceID is null and stiid is null and Replid is null order by rowid desc limit 1) d on 1', NULL, NULL),
('fieldServiceSqlParametersXML', '<androidlayout><damagerecordsinfo><online query="select 1"/><offline query="select ''Service call'' as category,''Customer'' as title,CUS.cusname as value from tblServiceCalls inner join CUS on CUS.cusid=tblServiceCalls.cusid where tblServiceCalls.SCid=''$SCID$'' union all select ''Service call'',''Problem'',SCDescription from tblServiceCalls where SCid=''$SCID$'' union all select ''Service call'',''Technician'',''$SLMID$'' union all select ''Fixed asset'',''Serial number'',FASerialNo from tblFixedAssets inner join tblServiceCalls on tblServiceCalls.FAID=tblFixedAssets.FAID where tblServiceCalls.SCid=''$SCID$'' union all select ''Damage record'',''Description'',DRDescription from tblDamageRecords where DamageRecordId=''$DAMAGERECORDID$''"/></damagerecordsinfo><damagerecordseditableinfo><online query="select 1"/><offline query="select f.category,f.title,f.datamember,f.fieldtype,f.SQL,f.Mandatory,ifnull(cast(case f.datamember when ''DRFailureDescr'' then d.DRFailureDescr when ''DRFailureCause'' then d.DRFailureCause when ''DRMeterReading'' then d.DRMeterReading when ''DRTemperature'' then d.DRTemperature when ''DRVisitDate'' then d.DRVisitDate when ''DRVisitTime'' then d.DRVisitTime when ''DRSealCode'' then d.DRSealCode end as text),'''') as value from (select ''Findings'' as category,''Failure description'' as title,''DRFailureDescr'' as datamember,''NVARCHAR'' as fieldtype,'''' as SQL,1 as Mandatory union all select ''Findings'',''Failure cause'',''DRFailureCause'',''SQL'',''select Descr as displayvalue,Code as storevalue from tblPickListValues where PickListID=1'',0 union all select ''Findings'',''Meter reading'',''DRMeterReading'',''INT'','''',0 union all select ''Findings'',''Temperature'',''DRTemperature'',''FLOAT'','''',0 union all select ''Visit'',''Visit date'',''DRVisitDate'',''DATE'','''',0 union all select ''Visit'',''Arrival time'',''DRVisitTime'',''TIME'','''',0 union all select ''Visit'',''Seal code'',''DRSealCode'',''SCAN'','''',0 union all select ''Visit'',''Photo'',''DRPhoto'',''IMAGE'','''',0) f left join (select * from tblDamageRecordsDetail where DamageRecordID=''$DAMAGERECORDID$'' and ServiceID is null and stiid is null and Replid is null order by rowid desc limit 1) d on 1"/></damagerecordseditableinfo><specialmode3><online query="select 1"/><offline query="select Descr as displayvalue,Code as storevalue from tblPickListValues where PickListID=2" storefield="DRPartOrigin"/></specialmode3></androidlayout>', NULL, NULL, NULL),
('MANDATORYONESERVICE', '1', NULL, 1, 1),
('CheckStockInFieldService', '0', NULL, NULL, NULL),
('IgnoreSparePartsPerModel', '0', NULL, NULL, NULL);

CREATE TABLE lee (leeid INTEGER PRIMARY KEY, haspropietaryservices INTEGER);
INSERT INTO lee VALUES (1, 0);

CREATE TABLE CUS (cusid INTEGER PRIMARY KEY, cusname TEXT, leeid INTEGER);
INSERT INTO CUS VALUES (300, 'Corner Cafe', 1);

CREATE TABLE tblFixedAssets (FAID INTEGER PRIMARY KEY, FACategoryID INTEGER, FAModelID INTEGER, FASerialNo TEXT);
INSERT INTO tblFixedAssets VALUES (500, 15, 61, 'FR-61-000123');

CREATE TABLE tblServiceCalls (SCid TEXT PRIMARY KEY, cusid INTEGER, FAID INTEGER, ServiceCallTypeID INTEGER, SCDescription TEXT);
INSERT INTO tblServiceCalls VALUES ('77D1773E-9798-435C-AB50-0BC0F92FBB6D', 300, 500, 3, 'Fridge not cooling');

CREATE TABLE tblDamageRecords (DamageRecordId TEXT PRIMARY KEY, DRDescription TEXT, DRAllowServices INTEGER, DRAllowSpareparts INTEGER);
INSERT INTO tblDamageRecords VALUES
('BE03AC95-F3EB-4AA3-8416-6F9FCC8DF81F', 'Compressor noise, warm shelves', 1, 1),
('5C0D2F4E-6A8B-4C1D-9E2F-0A1B2C3D4E5F', 'Broken door handle', 1, 1);

CREATE TABLE tblServicesTypes (ServiceTypeId INTEGER PRIMARY KEY, ServiceTypeDescr TEXT);
INSERT INTO tblServicesTypes VALUES (1, 'Repair'), (2, 'Maintenance');

CREATE TABLE tblServices (ServiceID INTEGER PRIMARY KEY, ServiceCode TEXT, ServiceDescription TEXT, ServiceTypeID INTEGER,
 ServiceIsUnique INTEGER, ServiceIsGeneric INTEGER, ServiceEstimatedDurationMin INTEGER);
INSERT INTO tblServices VALUES
(1, 'REP-01', 'Replace compressor', 1, 0, 1, 0),
(2, 'REP-02', 'Replace thermostat', 1, 0, 1, 30),
(3, 'MNT-01', 'Clean condenser', 2, 0, 1, 0),
(4, 'MNT-02', 'Full overhaul', 2, 1, 1, 0),
(5, 'PRP-01', 'Branded light box repair', 1, 0, 0, 0),
(6, 'PRP-02', 'Branded unit swap', 2, 1, 0, 0),
(7, 'PRP-03', 'Branded sticker renewal', 2, 0, 0, 0),
(8, 'INS-01', 'Install new unit', 2, 0, 1, 0);

CREATE TABLE tblServicesPerSCType (ServiceID INTEGER, FACategid INTEGER, SCTypeID INTEGER, leeid INTEGER);
INSERT INTO tblServicesPerSCType VALUES
(1, 15, 3, NULL), (2, 15, 3, NULL), (3, 15, 3, NULL), (4, 15, 3, NULL),
(5, 15, 3, 1), (6, 15, 3, 1), (7, 15, 3, 1), (8, 15, 4, NULL);

CREATE TABLE CTG (ctgid INTEGER PRIMARY KEY, ctgdescr TEXT, ctgidparent INTEGER);
INSERT INTO CTG VALUES (10, 'Electrical', 0), (20, 'Mechanical', 0);

CREATE TABLE STI (stiid INTEGER PRIMARY KEY, stiname TEXT, codcode TEXT, factorycode TEXT, ctgid INTEGER, SpecialMode INTEGER);
INSERT INTO STI VALUES
(101, 'Compressor', 'CMP-100', '5200000000101', 20, 1),
(102, 'Thermostat', 'THR-200', '5200000000102', 10, 2),
(103, 'Fan motor', 'FAN-300', '5200000000103', 20, 3),
(104, 'Door gasket', 'GSK-400', '5200000000104', 20, 0),
(105, 'LED lamp', 'LED-500', '5200000000105', 10, NULL),
(106, 'Power cable', 'CBL-600', '5200000000106', 10, NULL),
(107, 'Fuse', 'FUS-700', NULL, 10, NULL);

CREATE TABLE tblSparepartsPerModelPerLeeNEW (stiid INTEGER, leeid INTEGER, FAModelID INTEGER, maxQty REAL, minQty REAL);
INSERT INTO tblSparepartsPerModelPerLeeNEW VALUES
(101, 1, 61, 1, 1), (102, 1, 61, 2, 1), (103, 1, 61, 4, 1), (104, 1, 61, 5, 1), (105, 1, 61, 10, 2),
(106, 1, 62, 3, 1), (107, 2, 61, NULL, NULL);

CREATE TABLE tblVehicleStock (VehicleStockID INTEGER PRIMARY KEY, stiid INTEGER, LoadQty REAL, SalesQty REAL, FreshQty REAL,
 isUnloaded INTEGER, isDeleted INTEGER, ReplID TEXT, LastUpdatedOn TEXT);
INSERT INTO tblVehicleStock VALUES
(1, 101, 5, 0, 0, 0, 0, 'R1', '2024-01-08 07:00:00'),
(2, 102, 3, 1, 0, 0, 0, 'R1', '2024-01-08 07:00:00'),
(3, 103, 2, 0, 1, 0, 0, 'R1', '2024-01-08 07:00:00'),
(4, 104, 1, 1, 0, 0, 0, 'R1', '2024-01-08 07:00:00'),
(5, 105, 10, 2, 0, 0, 0, 'R1', '2024-01-08 07:00:00'),
(6, 106, 4, 0, 0, 1, 0, 'R1', '2024-01-08 07:00:00');

CREATE TABLE tblDamageRecordsDetail (DamageRecordDetailID TEXT PRIMARY KEY, DamageRecordID TEXT, SOID TEXT,
 ServiceID INTEGER, ServiceIsPrimary INTEGER, stiid INTEGER, qtya REAL, maxqty REAL, DRBarcode TEXT,
 DRTechnicianComments TEXT, DRPartOrigin TEXT, DRFailureDescr TEXT, DRFailureCause TEXT, DRMeterReading INTEGER,
 DRTemperature REAL, DRVisitDate TEXT, DRVisitTime TEXT, DRSealCode TEXT, Replid TEXT);
INSERT INTO tblDamageRecordsDetail (DamageRecordDetailID, DamageRecordID, SOID, ServiceID, ServiceIsPrimary, stiid, qtya,
 DRTechnicianComments, DRMeterReading) VALUES
('0D000001-0000-4000-8000-000000000001', 'BE03AC95-F3EB-4AA3-8416-6F9FCC8DF81F', 'c25c93c3-3588-41c9-95b1-d54518eff09d', NULL, NULL, 105, 2, NULL, NULL),
('0D000001-0000-4000-8000-000000000002', 'BE03AC95-F3EB-4AA3-8416-6F9FCC8DF81F', 'c25c93c3-3588-41c9-95b1-d54518eff09d', NULL, NULL, 102, 1, 'Contacts burnt', NULL),
('0D000001-0000-4000-8000-000000000003', 'BE03AC95-F3EB-4AA3-8416-6F9FCC8DF81F', 'c25c93c3-3588-41c9-95b1-d54518eff09d', NULL, NULL, NULL, NULL, NULL, 1520),
('0D000002-0000-4000-8000-000000000001', '5C0D2F4E-6A8B-4C1D-9E2F-0A1B2C3D4E5F', 'c25c93c3-3588-41c9-95b1-d54518eff09d', 3, 1, NULL, NULL, NULL, NULL);

CREATE TABLE tblPickListValues (PickListID INTEGER, Code TEXT, Descr TEXT);
INSERT INTO tblPickListValues VALUES
(1, 'WEAR', 'Normal wear'), (1, 'DAMAGE', 'Physical damage'), (1, 'POWER', 'Power surge'),
(2, 'NEW', 'New part'), (2, 'REFURB', 'Refurbished part');

CREATE TABLE tblCodeUnits (CodeUnitID INTEGER PRIMARY KEY, CUName TEXT, CUType TEXT, CULanguage TEXT, CUInactive INTEGER, CUCode TEXT);
INSERT INTO tblCodeUnits VALUES (1, 'andFieldService', 'MODULE', 'javascript', 0,
'function OnBeforeSave(arg) {
    return "true"
}');
