-- Seed of the stub backend server's store (see schema.sql): one institute and a few info rows.
-- Classes, students and managers are made through the app's own requests.
-- Versions 0 (forced) and 1 (soft) ask nothing of the app's versionCode 1. Customization 10 =
-- 0x02 (attendance pop-up) + 0x08 (institute info, pay button); 0x01 clear keeps Q&A on; 0x10
-- (multi-division members) off.
INSERT INTO institute(institute_id, name, access_key, member_limit, start_ym, forced_version,
  soft_version, customization, info_message)
  VALUES (12, 'Sunrise Academy', 'ADMINKEY12', 100, '201401', 0, 1, 10, 'Open weekdays 9:00-18:00');
INSERT INTO info(info_type, title, dt, url, body) VALUES
  (2, 'Reading at home!!!Ten minutes a day', '2014-01-10 09:00:00', 'info/2/reading', 'Read together for ten minutes every day.'),
  (2, 'Sleep and learning!!!Why bedtime matters', '2014-02-03 09:00:00', 'info/2/sleep', 'Children who sleep enough remember more.'),
  (3, 'Spring term opens', '2014-02-20 10:00:00', 'info/3/spring', 'The spring term starts on 3 March.'),
  (3, 'New science room!!!Open to all classes', '2014-03-01 10:00:00', 'info/3/science', 'The new science room is open.');
