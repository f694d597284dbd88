-- Drives of one machine, a card each: average free and largest size as headers, the drive as
-- footer, the free space per period as chart. The card sums them into one more card.
with dr as (
    select drive, end_date, free_mb, size_mb
    from tnt_audit.diskreports
    where node_id = :machine_id
      and end_date between :start_date and :end_date
)
select
    array[
        array['space', 'space', '["free","size"]',
              json_build_array(round(avg(d.free_mb)::numeric, 1), round(max(d.size_mb)::numeric, 1))::text,
              '["MB","MB"]']
    ] as headers,
    array[array['drive', 'drive', '["name"]', json_build_array(d.drive)::text, null]] as footers,
    array[
        array['freeMb', (select json_agg(json_build_array(
                            (extract(epoch from int.interval at time zone :local_timezone) * 1000)::bigint,
                            round(iq.free_mb::numeric, 1)) order by int.interval)::text
                         from (
                             select date_trunc(:date_trunc_unit, end_date at time zone :local_timezone) as period,
                                    avg(free_mb) as free_mb
                             from dr
                             where dr.drive = d.drive
                             group by 1
                         ) iq
                         --%%EXPAND_SERIES_JOIN%%
                        )]
    ] as chart_data
from dr d
group by d.drive
order by d.drive
