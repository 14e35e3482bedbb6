/*
 * Extends the message API encoding with seven fields the engine handles itself, each looked up
 * once by name when the encoding is built. Code that handles a transaction then reads these public
 * references instead of searching the API by name each time. getDefault obtains the instance
 * through the engine's own encoding factory, which builds encodings of this type.
 */
package com.ralnoro.finance.fraud.engine.io;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * A message API encoding with the fields the engine itself reads and writes, found once.
 */
public class MessageAPIEncoding extends MessageApiEncoding {
    public final Field smhMultiOrgId;
    public final Field smhMultiOrgNodeKey;
    public final Field smhMultiOrgVersion;
    public final Field zmdSector01;
    public final Field zmdSelectedPckg1;
    public final Field cmxTranId;
    public final Field yyyTransactionId;

    /**
     * The fields are resolved from the API given here, so they belong to that API and no other.
     */
    public MessageAPIEncoding(final MessageAPI api, final Encoding encoding) {
        super(api, encoding);
        smhMultiOrgId = api.getField("smh_multi_org_id");
        smhMultiOrgNodeKey = api.getField("smh_multi_org_node_key");
        smhMultiOrgVersion = api.getField("smh_multi_org_version");
        zmdSector01 = api.getField("zmd_sector_01");
        zmdSelectedPckg1 = api.getField("zmd_selected_pckg_1");
        cmxTranId = api.getField("cmx_tran_id");
        yyyTransactionId = api.getField("yyy_transaction_id");
    }

    /** The default API in the default encoding. */
    public static MessageAPIEncoding getDefault() {
        // Asking the engine's factory, not the library's, is what makes the result this subclass.
        return MessageApiEncodingFactory.getDefault().get(MessageAPI.getDefault(), Encoding.DEFAULT);
    }
}
