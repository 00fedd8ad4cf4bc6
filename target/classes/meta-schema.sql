create table if not exists t_meta_bizcloud (fid varchar(36) primary key, fnumber varchar(100));
create table if not exists t_meta_bizapp (fid varchar(36) primary key, fnumber varchar(100), fbizcloudid varchar(36));
create table if not exists t_meta_formdesign (fid varchar(36) primary key, fnumber varchar(100), fisv varchar(100),
    fbizappid varchar(36), fdata clob);
