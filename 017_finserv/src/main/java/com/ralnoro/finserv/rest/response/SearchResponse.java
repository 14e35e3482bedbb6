/*
 * Wraps a search result map keyed by query name and reads the row list stored under "items" in the
 * first query's result. getItems does that lookup and returns null when the map or entry is
 * absent. The other two getters walk those rows, convert values with String.valueOf, skip rows
 * lacking the wanted fields, and stop at the limit.
 */
package com.ralnoro.finserv.rest.response;

import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchResponse {

    private Map<String, ?> value;

    public SearchResponse(Map<String, ?> value) {
        this.value = value;
    }

    public List<String> getItemsByName(String name, int limit) {
        List<String> ret = new ArrayList<String>();
        List<Map<String, ?>> items = getItems();
        if (items != null) {
            for (Map<String, ?> map : items) {
                Object object = map.get(name);
                if (object != null) {
                    ret.add(String.valueOf(object));
                    // The check runs only after an add, so a limit of zero or less still returns
                    // one value when any row matches.
                    if (ret.size() >= limit) {
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public List<TransactionUniqueKey> getTransactionUniqueKeys(int limit) {
        List<TransactionUniqueKey> ret = new ArrayList<TransactionUniqueKey>();
        List<Map<String, ?>> items = getItems();
        if (items != null) {
            for (Map<String, ?> map : items) {
                Object cmxTranId = map.get("CMX_TRAN_ID");
                Object rqoProcUtcDateTime = map.get("RQO_PROC_UTC_DATETIME");
                // Rows missing either key field are skipped and do not count toward the limit.
                if (cmxTranId != null && rqoProcUtcDateTime != null) {
                    TransactionUniqueKey ukey = new TransactionUniqueKey();
                    ukey.setCmxTranId(String.valueOf(cmxTranId));
                    // Both patterns are passed, covering timestamps with two or six fractional
                    // digits.
                    ukey.setRqoProcUtcDateTime(String.valueOf(rqoProcUtcDateTime), new String[]{"yyyy-MM-dd HH:mm:ss.SS", "yyyy-MM-dd HH:mm:ss.SSSSSS"});
                    ret.add(ukey);
                    if (ret.size() >= limit) {
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public List<Map<String, ?>> getItems() {
        List<Map<String, ?>> items = null;
        if (value == null) return null;
        // "First" follows the map's iteration order, so with several queries the one chosen
        // depends on the map implementation.
        Set<String> querySet = value.keySet();
        Map<String, List<Map<String, ?>>> queryResult = null;
        // Only the result of the first query is used
        for (String query : querySet) {
            queryResult = (Map<String, List<Map<String, ?>>>) value.get(query);
            break;
        }

        if (queryResult != null) {
            items = queryResult.get("items");
        }

        return items;
    }

}
