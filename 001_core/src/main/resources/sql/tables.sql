CREATE TABLE IF NOT EXISTS tb_locker_version (name TEXT PRIMARY KEY, version_code INTEGER);
CREATE TABLE IF NOT EXISTS tb_locker_box (bay_num INTEGER, box_num INTEGER, box_size INTEGER, box_status INTEGER, owner TEXT, parcel_id TEXT, door_status INTEGER, pending_update INTEGER DEFAULT 0, PRIMARY KEY (bay_num, box_num));
-- The sizes are a copy of the cloud's, inserted anew at every start.
DROP TABLE IF EXISTS tb_locker_box_size;
CREATE TABLE tb_locker_box_size (id INTEGER PRIMARY KEY, name TEXT, height INTEGER, width INTEGER, deep INTEGER);
CREATE TABLE IF NOT EXISTS tb_parcel (parcel_id TEXT PRIMARY KEY, reference TEXT, customer_phone TEXT, fetch_code TEXT, status TEXT, next_status TEXT, size TEXT, actual_size TEXT, company_id TEXT, pending_reason TEXT, deliver_time TEXT);
CREATE TABLE IF NOT EXISTS tb_locker_profile (key TEXT, value TEXT);
CREATE TABLE IF NOT EXISTS tb_credentials (identity_id TEXT, thing_name TEXT, access_key_id TEXT, secret_access_key TEXT, session_token TEXT);
CREATE TABLE IF NOT EXISTS tb_rolling_file_appender (file_name TEXT, file_pattern TEXT, store_max INTEGER);
