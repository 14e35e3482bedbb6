/*
 * For each alert type with fired rules, builds a text of name=value lines and sends it through a
 * JMS template, using a message creator borrowed from a pool and returned after the send. The text
 * gives the alert type, the entity value, the transaction id field, four score fields and the
 * rules as id.version. start does nothing, so processAlert depends only on its arguments.
 */
package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SendToXams;
import com.ralnoro.finance.fraud.engine.action.client.SendToJmsConfig;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.ArrayList;
import java.util.Map;

/**
 * Tells the external alert management system (XAMS) of fired alert rules: one JMS text message
 * per alert type, with the entity, the transaction, its scores and the rules that fired.
 */
public class XAMSAlertProcessor {

    public void start(final StartContext ctx) {
    }

    public void processAlert(final ServerTransaction txn, final Map<AlertType, ArrayList<RuleInfo>> firedRules,
                             final Pool<SendToXams.JmsMessageCreator> creators, final SendToJmsConfig config) {
        // The check comes before the loop, so a missing template throws even when no rules fired.
        if (config.jmsTemplate == null) throw new ConfigurationException("SendToXams has no jmsTemplate");
        for (final Map.Entry<AlertType, ArrayList<RuleInfo>> e : firedRules.entrySet()) {
            final SendToXams.JmsMessageCreator creator = creators.next();
            try {
                creator.setAlertText(alertText(txn, e.getKey(), e.getValue()));
                if (config.destination == null) {
                    config.jmsTemplate.send(creator);
                } else {
                    config.jmsTemplate.send(config.destination, creator);
                }
            } finally {
                // The creator goes back to the pool even when building the text or sending throws,
                // but that exception ends the loop and later alert types are not sent.
                creators.recycle(creator);
            }
        }
    }

    /** Lines of name=value: alert type, entity, transaction id, scores, then the rules as id.version. */
    static String alertText(final ServerTransaction txn, final AlertType alertType, final ArrayList<RuleInfo> rules) {
        final StringBuilder sb = new StringBuilder();
        sb.append("alert_type=").append(alertType.type).append('\n');
        sb.append("entity_value=").append(Alert.entityValue(txn, alertType)).append('\n');
        value(sb, txn, txn.getMessageApiEncoding().cmxTranId);
        // Reads the fields rrr_score_1 to rrr_score_4 by name from the transaction's API, one line
        // each.
        for (int i = 1; i <= 4; i++) {
            value(sb, txn, txn.getApi().getField("rrr_score_" + i));
        }
        sb.append("rules=");
        // A comma goes only between rules: rule 12 version 3 and rule 40 version 1 give
        // rules=12.3,40.1.
        for (int i = 0; i < rules.size(); i++) {
            final RuleInfo r = rules.get(i);
            if (i > 0) sb.append(',');
            sb.append(r.base_rule_id).append('.').append(r.rule_version_nbr);
        }
        return sb.append('\n').toString();
    }

    private static void value(final StringBuilder sb, final ServerTransaction txn, final Field field) {
        final StringBuilder v = new StringBuilder();
        // The decoded value is trimmed once more before it is written as name=value.
        field.decodeTrim(txn, v);
        sb.append(field.name).append('=').append(v.toString().trim()).append('\n');
    }
}
