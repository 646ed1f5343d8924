-- Schema of the app's local database (assets/ljhoo.db), with the region rows the app starts with.
-- Build: sqlite3 src/main/assets/ljhoo.db < src/main/db/ljhoo.sql

create table setting (
    key text primary key,
    value text
);

create table backup (
    id integer primary key autoincrement,
    url text,
    param text,
    memberId integer,
    data text,
    time text
);

create table image (
    id integer primary key autoincrement,
    url text,
    path text,
    addTime text,
    editTime text
);

-- type: 1 province, 2 city, 3 district; the root row (id 1) holds the provinces.
create table region (
    id integer primary key,
    pid integer,
    name text,
    type integer,
    namePy text
);

create table notices (
    id integer primary key,
    createTime text,
    content text,
    isRead integer,
    factionId integer,
    acceptId integer,
    avatar text,
    name text,
    title text,
    del integer,
    schoolName text,
    sendId integer
);

create table chats (
    id integer primary key,
    createTime text,
    content text,
    isRead integer,
    acceptId integer,
    sendId integer,
    factionId integer,
    sendName text,
    fileName text,
    del integer
);

create table lastChat (
    id integer primary key autoincrement,
    acceptId integer,
    sendId integer,
    factionId integer,
    chatId integer
);

insert into region (id, pid, name, type, namePy) values (1, 0, '中国', 0, 'zhongguo');
insert into region (id, pid, name, type, namePy) values (2, 1, '广东省', 1, 'guangdong');
insert into region (id, pid, name, type, namePy) values (3, 1, '湖北省', 1, 'hubei');
insert into region (id, pid, name, type, namePy) values (4, 2, '广州市', 2, 'guangzhou');
insert into region (id, pid, name, type, namePy) values (5, 2, '深圳市', 2, 'shenzhen');
insert into region (id, pid, name, type, namePy) values (6, 2, '珠海市', 2, 'zhuhai');
insert into region (id, pid, name, type, namePy) values (7, 3, '武汉市', 2, 'wuhan');
insert into region (id, pid, name, type, namePy) values (8, 3, '宜昌市', 2, 'yichang');
insert into region (id, pid, name, type, namePy) values (9, 4, '天河区', 3, 'tianhe');
insert into region (id, pid, name, type, namePy) values (10, 4, '海珠区', 3, 'haizhu');
insert into region (id, pid, name, type, namePy) values (11, 7, '洪山区', 3, 'hongshan');
insert into region (id, pid, name, type, namePy) values (12, 7, '武昌区', 3, 'wuchang');
