-- The metadata the transaction analysis server reads from the system of record, put in after
-- ose-metadata.sql: the field definitions of the TDR_TRANSACTION columns it indexes (segments SMH 1,
-- CMX 2, RQO 3, AQC 4, RRR 5, RRF 6; HCT 12 is ose-metadata.sql's), the SMH fields whose ids key the
-- rule server's transaction components, the explore_fields component whose segments' fields
-- Explore indexes, and the template of the user variable segments (V##) that the transaction
-- routes decode the _VXX rows with, as long as the segments the engine writes (ose.xml's V00:...:8).
INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME) VALUES
  (3, 1, 'smh_tran_type'), (4, 1, 'smh_multi_org_node_key'), (5, 1, 'smh_cust_type'), (6, 1, 'smh_acct_type'),
  (7, 1, 'smh_authenticate_mtd'), (8, 1, 'smh_channel_type'), (9, 1, 'smh_activity_type'),
  (10, 1, 'smh_activity_detail1'), (11, 1, 'smh_activity_detail2'), (12, 1, 'smh_activity_detail3'),
  (13, 2, 'cmx_tran_id'), (14, 2, 'cmx_create_timestamp'), (15, 3, 'rqo_proc_utc_datetime'), (16, 4, 'aqc_bal'),
  (17, 5, 'rrr_score_1'), (18, 6, 'rrf_build_num'), (19, 6, 'rrf_rule_data');
INSERT INTO FCM_COMPONENT (COMPONENT_ID, COMPONENT_NAME, COMPONENT_DESC, COMPONENT_CATEGORY) VALUES (1, 'explore', 'Explore', 'explore_fields');
INSERT INTO FCM_COMPONENT_SEGMENT (COMPONENT_ID, SEGMENT_ID) VALUES (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 12);
INSERT INTO FCM_SEGMENT_DEFINITION (SEGMENT_ID, SEGMENT_ACRONYM, SEGMENT_ID_VERSION, SEGMENT_DESC, SEGMENT_LENGTH) VALUES (50, 'V##', '10##0001', 'User variables of a model', 8);
