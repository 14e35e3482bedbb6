/*
 * Exposes the rule lookup lists of a business unit: listing active lists, fetching one list,
 * reading its contents, and adding or deleting content rows. Each per-list handler loads the list
 * by id through the rules service, then checks that its business unit id equals the one in the
 * path. Add and delete take their row either from a stored transaction, named by transactionId and
 * transactionStorageType, or from the JSON body map, whose keys first get upper-case copies.
 * Failures become RestException, mostly 404 with code 16 for missing or foreign lists and 500 with
 * code 3 for service failures.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/businessunits")
public class LookupListController extends RestController {
	/**
	 * Resource bundle keys for localized messages: this one for a missing or foreign list, the
	 * next a format filled with the name of a missing parameter.
	 */
	private final static String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt";
	private final static String ATTRIBUTE_NOT_FOUND_TXT = "fcm.attribute.missing.fmt.txt";
	
	
	/**
	 * /lookuplists : returns list of lookup list objects in the json format
	 * @param businessUnitId
	 * @param req
	 * @return
	 * @throws RestException 
	 */
	@RequestMapping(value = "/{businessUnitId}/lookuplists", method = RequestMethod.GET, headers = {"Accept=application/json"}, produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE  } )
	public ResponseEntity<ResourceCollection<LookupList>> lookupListDirectory(
			@PathVariable Long businessUnitId,
			HttpServletRequest req) throws RestException {
		
		List<LookupList> lookuplists = null;
		
		try {
			// Only ACTIVE lists of the given unit are requested; the remaining arguments are
			// fixed, so the request carries no other filters.
			lookuplists = getRulesService().getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE,false,businessUnitId, new Boolean(true));
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage());
			throw new RestException(err);
		}
		// Each item is tagged with the single lookup-list media type, and the whole result goes
		// out as one collection named lookuplists.
		ResourceCollection<LookupList> rc = new ResourceCollection<LookupList>(lookuplists,0L,lookuplists.size(),(long) lookuplists.size(),null,"application/vnd.sas.finance.decision.lookup.list+json","lookuplists");
		return new ResponseEntity<ResourceCollection<LookupList>>(rc, HttpStatus.OK);
	}
	
	/**
	 * /lookuplists/lookuplistId: returns the selected lookup list object (as per lookup list id) in the json format
	 * @param businessUnitId
	 * @param lookupListId
	 * @param req
	 * @return
	 * @throws RestException
	 */
	@RequestMapping(value = "/{businessUnitId}/lookuplists/{lookupListId}", method = RequestMethod.GET, headers = {"Accept=application/json"}, produces = { "application/vnd.sas.finance.decision.lookup.list+json", MediaType.APPLICATION_JSON_VALUE  } )
	public ResponseEntity<LookupList> lookupListDetail(
			@PathVariable Long businessUnitId,
			@PathVariable Integer lookupListId, 
			HttpServletRequest req) throws RestException {
		
		LookupList lookupList = null;
		
		try {
			lookupList = getRulesService().getLookupList(lookupListId);
			// A list from another business unit is turned into a bare ServiceException, so it ends
			// in the same 500 with code 3 as a service failure, not in the 404 the handlers below
			// return.
			if (!lookupList.getBusinessUnitId().equals(businessUnitId)) {
				throw new ServiceException();
			}
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage());
			throw new RestException(err);
		}
		return new ResponseEntity<LookupList>(lookupList, HttpStatus.OK);
	}	
	
	/**
	 * /{businessUnitId}/lookuplists/{lookupListId}/contents : returns the lookup list content (a set of rows) in json format
	 * @param businessUnitId
	 * @param lookupListId
	 * @param req
	 * @return
	 * @throws RestException
	 */
	@RequestMapping(value = "/{businessUnitId}/lookuplists/{lookupListId}/contents", method = RequestMethod.GET, headers = {"Accept=application/json"}, produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE  } )
	public ResponseEntity<ResourceCollection<Map>> LookupListContents(
			@PathVariable Long businessUnitId,
			@PathVariable Integer lookupListId, 
			HttpServletRequest req) throws RestException {
		
		LookupList lookupList = null;
		List<Map> content=null;
		
		try {
			// A failed load is answered as 404 with code 16 and a message localized for the
			// request's locale.
			lookupList = getRulesService().getLookupList(lookupListId);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}
		try {
			// A list owned by another unit gets the same 404 and message as a missing one, so
			// callers cannot tell the two apart.
			if (!lookupList.getBusinessUnitId().equals(businessUnitId)) {
				com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16,
						ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
				throw new RestException(err);
			}
			// The fixed arguments 0 and 10 are always passed; no request parameter changes them.
			content = getRulesService().getLookupListContents(lookupList, 0, 10);
		} catch (ServiceException | BadLookupListContentsFieldNameException | BadLookupListContentsFileNameException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage());
			throw new RestException(err);
		}
		// The collection sizes come from the rows actually returned, under the name content.
		ResourceCollection<Map> rc = new ResourceCollection<Map>(content,0L,content.size(),(long) content.size(),null,null,"content");
		return new ResponseEntity<ResourceCollection<Map>>(rc, HttpStatus.OK);
	}	
	
	
	
	/**
	 * /{businessUnitId}/lookuplists/{lookupListId}/contents : add lookup list content to a lookup list, either from the
	 * request body or from a transaction
	 * @param content
	 * @param businessUnitId
	 * @param lookupListId
	 * @param req
	 * @param transactionStorageType
	 * @param transactionId
	 * @throws RestException
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/{businessUnitId}/lookuplists/{lookupListId}/contents", method = RequestMethod.POST, headers = {"Accept=application/json"}, produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE  } )
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateLookupListContents(
			@RequestBody Map<String,Object> content,
			@PathVariable Long businessUnitId,
			@PathVariable Integer lookupListId, 
			HttpServletRequest req,
			@RequestParam(value="transactionStorageType", required = false) String transactionStorageType,
			@RequestParam(value="transactionId", required = false) String transactionId
			) throws RestException {
		
		LookupList lookupList = null;
		try {
			lookupList = getRulesService().getLookupList(lookupListId);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}
		try {
			if (!lookupList.getBusinessUnitId().equals(businessUnitId)) {
				com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16,
						ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
				throw new RestException(err);
			}
			// A transactionId selects the transaction branch; the body map is still bound, since
			// @RequestBody is required by default, but it is not read there.
			if (transactionId!=null){
				// The storage type is needed to find the transaction's table; without it the
				// answer is 500 with code 3 and the parameter name filled into the format message,
				// using all the request's accepted locales.
				if (transactionStorageType==null){
					com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
							ResourceBundleUtil.getString(ATTRIBUTE_NOT_FOUND_TXT, new String[] {"transactionStorageType"}, Collections.list(req.getLocales()) ));
					throw new RestException(err);
				}
				// Looked up by key only, unlike the key-then-id lookup in FieldTypeController; the
				// table name of the result tells the service where the transaction is stored.
				TransactionType transactionType = getTypeModel().getTransactionTypeModel().getByKey(transactionStorageType);
				// A false result from the service is answered as 404 with code 16, the same as a
				// missing list.
				if (!getRulesService().addLookupListContentFromTrx(lookupList, transactionType.getDbTableName(), transactionId)){
					com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16,
							ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
					throw new RestException(err);
				}
			}
			else {
				//Make sure every key also has an uppercase entry
	            Set<String> keys = content.keySet();
	            // Keys are copied to an array first so the loop can put into the map without
	            // changing the key set it walks, which would throw ConcurrentModificationException
	            // for the usual map types.
	            String[] startingKeys = keys.toArray(new String[0]);
				for (String key : startingKeys){
					String ucase = key.toUpperCase();
					// Example: {"name":"a","code":1,"CODE":2} keeps all three entries and gains
					// NAME with "a"; CODE keeps 2 because an upper-case key already present is
					// never overwritten.
					if (!content.containsKey(ucase)){
						Object value = content.get(key);
						content.put(ucase, value);
					}
				}
				// The map handed to the service holds both the original keys and their upper-case
				// copies.
				getRulesService().addLookupListContent(lookupList,content);
			}
		} catch (ServiceException e) {
			// Service and content-update failures share 500 with code 3 and the exception's own
			// localized message.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage());
			throw new RestException(err);
		} catch (LookupListUpdateContentException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage());
			throw new RestException(err);
		}
	}	
	
	
	/**
	 * Deletes an existing lookup list content
	 * @param content
	 * @param businessUnitId
	 * @param lookupListId
	 * @param req
	 * @param transactionStorageType
	 * @param transactionId
	 * @exception RestException
	 */
	@RequestMapping(value = "/{businessUnitId}/lookuplists/{lookupListId}/contents", method = RequestMethod.DELETE, 
			headers={"Accept=application/json"}, produces = {  MediaType.APPLICATION_JSON_VALUE } )
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteLookupListContents(
			@RequestBody Map<String,Object> content,
			@PathVariable Long businessUnitId,
			@PathVariable Integer lookupListId,
			HttpServletRequest req, 
			@RequestParam(value="transactionStorageType", required = false) String transactionStorageType,
			@RequestParam(value="transactionId", required = false) String transactionId
			) throws RestException {

		LookupList lookupList = null;
		
		try {
			lookupList = getRulesService().getLookupList(lookupListId);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}
		
		try {
			// Same ownership check as in the add handler: a list of another unit is answered as
			// not found.
			if (!lookupList.getBusinessUnitId().equals(businessUnitId)) {
				com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16,
						ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
				throw new RestException(err);
			}
			// Mirrors the add handler: a transactionId switches to the transaction branch and
			// makes transactionStorageType mandatory.
			if (transactionId!=null){
				if (transactionStorageType==null){
					com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
							ResourceBundleUtil.getString(ATTRIBUTE_NOT_FOUND_TXT, new String[] {"transactionStorageType"}, Collections.list(req.getLocales()) ));
					throw new RestException(err);
				}
				TransactionType transactionType = getTypeModel().getTransactionTypeModel().getByKey(transactionStorageType);
				// Unlike the add path, no result flag is checked here; only an exception from this
				// call becomes an error.
				getRulesService().deleteLookupListContentFromTrx(lookupList, transactionType.getDbTableName(), transactionId);
			}
			else {
				//Make sure every key also has an uppercase entry
				Set<String> keys = content.keySet();
				// Same upper-case copying as in the add handler, so the map reaches the service in
				// the same form as on add.
				String[] startingKeys = keys.toArray(new String[0]);
				for (String key : startingKeys){
					String ucase = key.toUpperCase();
					if (!content.containsKey(ucase)){
						Object value = content.get(key);
						content.put(ucase, value);
					}
				}
	            getRulesService().deleteLookupListContent(lookupList,content);
			}
		} catch (ServiceException | LookupListUpdateContentException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage());
			throw new RestException(err);
		}
	}
}
