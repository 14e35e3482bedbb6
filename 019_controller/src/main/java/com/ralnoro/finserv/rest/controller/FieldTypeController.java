/*
 * Lists the field types available for rules, either across every tenant of the current user or for
 * one business unit, optionally for one transaction type. The unscoped endpoint calls the scoped
 * one with no business unit and no transaction type. The scoped handler gathers a set of tenant
 * ids, queries the rule repository once per tenant, or once with a null tenant when the set is
 * empty, and merges the results into a set so a field type returned for several tenants appears
 * once. When counts is requested and a transaction type resolves, the list is replaced by the one
 * returned from the analysis search service. Authorization failures become 403 with code 1,
 * service failures 500 with code 2.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.model.domain.filters.TransactionFieldsFilter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Field Types controller handles all REST APIs related to search for available fields for a given Business Units.
 */
@Controller
@RequestMapping("/businessunits")
public class FieldTypeController extends RestController {

    /**
     * This method returns field types resource representation of available fields for all BU's
     * @param filterExpression
     * @param counts
     * @param schema
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/fieldtypes", method = RequestMethod.GET, headers = {"Accept=application/json"}, produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE  , "application/vnd.sas.collection+xml", MediaType.APPLICATION_XML_VALUE } )
    public ResponseEntity<ResourceCollection<FieldType>> getFieldTypes(@RequestParam(value = "filter", defaultValue="", required = false) String filterExpression,
                                                                       @RequestParam(value = "counts", defaultValue="false", required = false) boolean counts,
                                                                       @RequestParam(value = "schema", required = false) String schema) throws RestException{

        // Passing null for both the business unit and txnType makes the scoped handler gather
        // tenants from the user's multi-org nodes and query without a transaction type.
        return getFieldTypesByTransactionType(null, null, filterExpression, counts, schema);
    }

    /**
     * This method returns field types resource representation of available fields for a given BU
     * @param businessUnitId
     * @param transactionId
     * @param filterExpression
     * @param counts
     * @param schema
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/fieldtypes", method = RequestMethod.GET, headers = {"Accept=application/json"}, produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE , "application/vnd.sas.collection+xml", MediaType.APPLICATION_XML_VALUE  } )
    public ResponseEntity<ResourceCollection<FieldType>> getFieldTypesByTransactionType(@PathVariable String businessUnitId,
                                                                                        @RequestParam(value = "txnType", required = false) String transactionId,
                                                                                        @RequestParam(value = "filter", defaultValue="", required = false) String filterExpression,
                                                                                        @RequestParam(value = "counts", defaultValue="false", required = false) boolean counts,
                                                                                        @RequestParam(value = "schema", required = false) String schema) throws RestException{

        List<FieldType> ret=null;
        // A missing schema parameter falls back to this fixed schema name, which is also the
        // schema used for the cardinality lookup.
        if (schema==null) schema="TASDB_0";
        // Only a non-empty txnType is validated as an Integer; an absent or empty one skips
        // validation.
        if (transactionId!=null && !transactionId.isEmpty())
            RestUtils.getValidatedField("txnType", transactionId,Integer.class);
        try {
            Filter filter = new TransactionFieldsFilter(filterExpression);
            BusinessUnitItem buItem = null;
            Set<Integer> tenantIds = new HashSet<>();

            if (businessUnitId!=null) {
                // A business unit in the path narrows the query to the single root multi-org id of
                // the unit item returned by getAuthorizedBusinessUnitItem.
                buItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
                Integer tenantId = buItem.getRootMultiOrgId();
                tenantIds.add(tenantId);
            } else  {
                // Without a business unit, each tenant node listed for the current user id
                // contributes its id; the alphabetical order requested is lost once the ids go
                // into the HashSet.
                long userID = getAuthorizationManager().getUserID();
                List<MultiOrgNode> tenantMultiOrgNodeList = getMultiOrgService().getTenantMultiOrgNodeList(userID, MultiOrgService.MultiOrgOrder.ALPHABETICAL_ORDER);
                for (MultiOrgNode tenantMultiOrgNode : tenantMultiOrgNodeList) {
                    tenantIds.add(tenantMultiOrgNode.getId());
                }
            }
            // Used both in every repository query and to decide whether counts are added; it is
            // null when txnType is absent or matches neither a key nor an id.
            TransactionType txnType = getTransactionTypeByIdOrName(transactionId);
            Set<FieldType> mergeTypes = new HashSet<>();
            // An empty tenant set, for example a user with no tenant nodes, still leads to one
            // query with a null tenant rather than to no query.
            if (!tenantIds.isEmpty()) {
                for (Integer tenantId : tenantIds) {
                    List<FieldType> list = getRuleRepositoryService().getFieldTypes(txnType, tenantId, filter, schema);
                    mergeTypes.addAll(list);
                }
            }
            else  {
                List<FieldType> list = getRuleRepositoryService().getFieldTypes(txnType, null, filter, schema);
                mergeTypes.addAll(list);
            }

            // Duplicates were collapsed by FieldType equals and hashCode in the set, so the order
            // of this list is not defined.
            ret = new ArrayList<>(mergeTypes);

            /* When requested, enrich each field with its cardinality value */
            if (counts && txnType != null) {
                // Counts are requested by the transaction type's database table name; counts=true
                // without a resolvable txnType returns the plain merged list.
                ret = getCardinality(schema, txnType.getDbTableName(), ret);
            }

        }
        catch (AuthorizationException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1,
                                                                                       e.getMessage());
            throw new RestException(err);
        }
        catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                                                                                       e.getMessage());
            throw new RestException(err);
        }

        if (ret==null) ret=new ArrayList<>(0);

        // The whole merged list goes into one collection named fieldTypes, with 0 and the list
        // size as its paging values.
        ResourceCollection<FieldType> rc = new ResourceCollection<>(ret,0L,ret.size(),(long) ret.size(),null,null,"fieldTypes");

        return new ResponseEntity<>(rc, HttpStatus.OK);
    }

    /**
     * Accepts a transaction type key or its id as a string: the key lookup runs first and the id
     * lookup only when it finds nothing; null input returns null without any lookup.
     */
    private TransactionType getTransactionTypeByIdOrName(String txnTypeId){
        TransactionType txnType=null;
        if (txnTypeId!=null) {
            txnType = getTypeModel().getTransactionTypeModel().getByKey(txnTypeId);
            if (txnType == null)
                txnType = (TransactionType) getTypeModel().getTransactionTypeModel().getByIDString(txnTypeId);
        }
        return txnType;
    }

    /**
     * Return a list of field types, enriched with an optional cardinality value, for schema and transaction name specified
     * @param schema
     * @param name
     * @param fieldTypes
     * @return
     * @throws ServiceException
     */
    private List<FieldType> getCardinality(String schema, String name, List<FieldType> fieldTypes) throws ServiceException {

        // ret starts as the input list so that it is returned unchanged when the service gives no
        // response.
        List<FieldType> ret = fieldTypes;

        FieldCountRequest request = new FieldCountRequest();
        request.setName(name);
        request.setFieldTypes(fieldTypes);
        // One request covers all field types at once, named by the table name the caller passed
        // in.
        FieldCountResponse response = getAnalysisSearchService().fieldCounts(schema, request);
        if (response!=null)
        {
            // A non-null response replaces the list with a copy of the response's field types,
            // which the caller then returns in place of the repository list.
            ret = new ArrayList<>(response.getFieldTypes());
        }

        if (ret==null) ret=new ArrayList<>(0);

        return ret;
    }

}
