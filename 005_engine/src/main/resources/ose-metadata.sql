-- The metadata the scoring engine's alerting and storing read from the system of record (ose.xml):
-- the multi-org, the table of transaction type TRX, the alert types keyed on the account and
-- customer ids of the HCT segment, a queue, and build 1 with one account alert rule in slot 1
-- (the rule the scoring stand-in fires). Run once, after installing the sor and tdr schemas.
INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, MULTI_ORG_NAME, MULTI_ORG_NODE_KEY) VALUES (1, 'GLOBAL', 'G');
INSERT INTO FCM_TRANSACTION_TYPE (TRANSACTION_ACRONYM, DESCRIPTION, TDR_TABLE_NAME, TRANSACTION_TYPE_ID) VALUES ('TRX', 'card', 'TDR_TRANSACTION', 1);
INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME) VALUES (1, 12, 'hct_acct_id'), (2, 12, 'hct_cust_id');
INSERT INTO FCM_ALERT_TYPE (ALERT_TYPE, ALERT_TYPE_NAME, CONTACT_TYPE, KEY_FIELD_ID) VALUES ('ACCT', 'Account', 'CUST', 1), ('CUST', 'Customer', 'CUST', 2);
INSERT INTO FCM_QUEUE (QUEUE_ID, QUEUE_NAME, QUEUE_PRIORITY) VALUES (10, 'Fraud', 5);
INSERT INTO FCM_RULE_TYPE (RULE_TYPE_ID, RULE_TYPE_NAME) VALUES (1, 'Fraud');
INSERT INTO FCM_RULE (RULE_ID, BASE_RULE_ID, RULE_VERSION_NBR, RULE_TYPE_ID, RULE_NAME, QUEUE_ID, ALERT_REASON, ALERT_TYPE) VALUES (100, 100, 1, 1, 'high score', 10, 'score', 'ACCT');
INSERT INTO FCM_BUILD (BUILD_ID, BUILD_STATUS, LSTUPDT_TIMESTAMP) VALUES (1, 'Completed', CURRENT_TIMESTAMP);
INSERT INTO FCM_BUILD_PACKAGE (BUILD_ID, RULE_ID, SLOT_ID, STATE) VALUES (1, 100, 1, 'ACTIVE');
