-- Tables that the individualViews search and the shipped card SQL read, in PostgreSQL.
-- Load it with: psql -h localhost -U postgres -d test -f individual/src/main/sql/schema.sql
-- Every tnt_audit table has a daily rollup copy (<table>_da) with the same columns, read when a
-- long span is asked for and daily rollup retention is on.

create schema if not exists tnt_config;
create schema if not exists tnt_audit;

create table if not exists tnt_config.domain (
    id integer primary key,
    name text not null,
    delete_time timestamptz
);

create table if not exists tnt_config.virtualmanagementsystem (
    id integer primary key,
    name text not null,
    delete_time timestamptz
);

-- A monitored machine.
create table if not exists tnt_config.policynode (
    id integer primary key,
    name text not null,
    dn text,
    domainid integer references tnt_config.domain (id),
    vmsid integer references tnt_config.virtualmanagementsystem (id),
    delete_time timestamptz
);

-- vmtype is the ordinal of the VM type.
create table if not exists tnt_config.node (
    id integer primary key references tnt_config.policynode (id),
    vmtype integer
);

-- A user.
create table if not exists tnt_config.policyidentity (
    id integer primary key,
    name text not null,
    dn text,
    domainid integer references tnt_config.domain (id),
    delete_time timestamptz
);

-- One report of a machine over a period: the users logged in, the UX score and the CPU.
create table if not exists tnt_audit.summaryreports (
    node_id integer not null,
    start_date timestamptz,
    end_date timestamptz not null,
    login_ids integer[],
    vdi_ux_overall real,
    cpu_pct real,
    cpu_peak_pct real
);
create table if not exists tnt_audit.summaryreports_da (like tnt_audit.summaryreports);

-- Free and total space of one drive of a machine.
create table if not exists tnt_audit.diskreports (
    node_id integer not null,
    end_date timestamptz not null,
    drive text not null,
    free_mb real,
    size_mb real
);
create table if not exists tnt_audit.diskreports_da (like tnt_audit.diskreports);

-- Resources that one process of a machine, run by a user, took; a process with no user is a
-- system process.
create table if not exists tnt_audit.processreports (
    node_id integer not null,
    user_id integer,
    end_date timestamptz not null,
    name text not null,
    cpu_pct real,
    mem_mb real
);
create table if not exists tnt_audit.processreports_da (like tnt_audit.processreports);

