-- CPU of one machine (and user, when given): average and peak as headers, the average and the
-- average of the peaks per period as charts. No row when the span holds no report.
with sr as (
    select end_date, cpu_pct, cpu_peak_pct
    from tnt_audit.summaryreports
    where node_id = :machine_id
      and end_date between :start_date and :end_date
      and (:user_id = -1 or :user_id = any (login_ids))
), series as (
    select int.interval as period, iq.avg_cpu, iq.avg_peak_cpu
    from (
        select date_trunc(:date_trunc_unit, end_date at time zone :local_timezone) as period,
               avg(cpu_pct) as avg_cpu, avg(cpu_peak_pct) as avg_peak_cpu
        from sr
        group by 1
    ) iq
    --%%EXPAND_SERIES_JOIN%%
)
select
    array[
        array['cpu', 'cpu', '["avg","peak"]',
              json_build_array(round(avg(cpu_pct)::numeric, 1), round(max(cpu_peak_pct)::numeric, 1))::text,
              '["%","%"]']
    ] as headers,
    array[
        array['avgCpu', (select json_agg(json_build_array(
                            (extract(epoch from period at time zone :local_timezone) * 1000)::bigint,
                            round(avg_cpu::numeric, 1)) order by period)::text from series)],
        array['avgPeakCpu', (select json_agg(json_build_array(
                            (extract(epoch from period at time zone :local_timezone) * 1000)::bigint,
                            round(avg_peak_cpu::numeric, 1)) order by period)::text from series)]
    ] as chart_data
from sr
having count(*) > 0
