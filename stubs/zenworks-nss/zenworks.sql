-- Stand-in for the ZENworks database (PostgreSQL): the tables and columns that the ZENworks import
-- (ZCMWrapper) reads, nothing more. ZENworks' own zvbundle and zvdevicegroupings are views; here
-- they are plain tables. The rows are test input.
CREATE TABLE zZENObject (ZUID bytea PRIMARY KEY, Name varchar(255), Path varchar(1024), description varchar(1024), GeneralType integer, PrimaryType varchar(64));
CREATE TABLE zvbundle (zuid bytea PRIMARY KEY, name varchar(255), displayname varchar(255), subtype varchar(64), path varchar(1024));
CREATE TABLE zvdevicegroupings (groupuid bytea, memberuid bytea, type varchar(64));
CREATE TABLE zAssignment (ContentUID bytea, ConsumerUID bytea);
