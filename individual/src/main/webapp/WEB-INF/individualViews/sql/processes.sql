-- The processes of one machine (and user, when given) that took the most CPU, as a table. A process
-- with no user is a system process, listed only when system resources are asked for.
with pr as (
    select name, avg(cpu_pct) as cpu_pct, max(mem_mb) as mem_mb
    from tnt_audit.processreports
    where node_id = :machine_id
      and end_date between :start_date and :end_date
      and (:user_id = -1 or user_id = :user_id)
      and (:inc_sys_resc or user_id is not null)
    group by name
    order by 2 desc, 1
    limit 10
)
select
    array[
        array['top', '["process","cpu","memory"]',
              json_agg(json_build_array(name, round(cpu_pct::numeric, 1), round(mem_mb::numeric, 1))
                       order by cpu_pct desc, name)::text]
    ] as table_data
from pr
having count(*) > 0
