-- User experience of one machine (and user, when given): the average score as header, its rating
-- as icon.
select
    array[array['ux', 'ux', '["score"]', json_build_array(round(avg(vdi_ux_overall)::numeric, 2))::text, null]] as headers,
    case
        when avg(vdi_ux_overall) >= 2.75 then 'good'
        when avg(vdi_ux_overall) >= 1.75 then 'fair'
        else 'poor'
    end as icon
from tnt_audit.summaryreports
where node_id = :machine_id
  and end_date between :start_date and :end_date
  and (:user_id = -1 or :user_id = any (login_ids))
having count(*) > 0
