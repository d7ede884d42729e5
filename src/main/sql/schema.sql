-- Tables named by table1 and table2 in db.cfg and jndi.cfg.
-- Ids are 19-character strings made by the servlet; DueDate is YYYYMMDD or '';
-- Done is '0' or '1'; Category is a category Id or '-1'.
create table if not exists todo (
	Id varchar(19) not null primary key,
	Priority int,
	DueDate varchar(8),
	Done char(1),
	Category varchar(19),
	Msg text,
	Msg1 text
);

create table if not exists category (
	Id varchar(19) not null primary key,
	Name text
);
