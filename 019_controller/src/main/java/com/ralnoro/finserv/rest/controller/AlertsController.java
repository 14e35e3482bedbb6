/*
 * Serves two alert endpoints under /alerts on top of the alert service supplied by RestController.
 * The GET handler asks the service for the alerted-entity statuses of one stored transaction,
 * picks the one whose entity type matches the requested alert type, and writes it as JSON through
 * a Jackson filter named includeFields that keeps either the requested fields or all of them. The
 * POST handler creates an alert from a transaction into a queue and returns JSON holding only the
 * new alert's id. Failures become RestException errors with an HTTP status and a numeric code: 1
 * for authorization failures, 2 for the rest.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.util.TransactionEntityStatus;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/alerts")
public class AlertsController extends RestController {
	
	/**
	 * This method returns the alerted entity status for a given transaction id and alert type id in the json format
	 * 
	 * @param transactionStorageType
	 * @param transactionId
	 * @param alertTypeId
	 * @param fields
	 * @return
	 * @throws RestException
	 */
	@RequestMapping(value = { "", "/"}, method = RequestMethod.GET, headers = {"Accept=application/json"}, produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE  } )
	public ResponseEntity<String> alertDirectory(
			@RequestParam(value = "transactionStorageType") String transactionStorageType,
			@RequestParam(value = "transactionId") Long transactionId,
			@RequestParam(value = "alertTypeId") String alertTypeId,
			@RequestParam(value = "fields", required=false) String fields) throws RestException {
		// ret stays null when no status matches the alert type, which yields a 200 response with
		// no body.
		String ret=null;
		TransactionEntityStatus es=null;
		try {
			// The storage type is upper-cased before the lookup, so callers may send it in any
			// case.
			List<TransactionEntityStatus> transactionEntities = getAlertService().getEntityAlertedStatusOnTransaction(transactionId, transactionStorageType.toUpperCase());
			for (TransactionEntityStatus entityStatus: transactionEntities){
				// Case-insensitive equality of the entity type name with alertTypeId; the first
				// match wins and the loop stops, so later entries of the same type are ignored.
				// Example: alertTypeId "card" matches a type "CARD".
				if (entityStatus.getEntityType().getType().compareToIgnoreCase(alertTypeId)==0){
					es=entityStatus;
					break;
				}
			}
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);
		}
		
		try {
			if (es!=null){
				ObjectMapper mapper = getObjectMapper();
				ObjectWriter writer=null;
		        // Spring returns an empty array for a null or empty fields parameter, and
		        // "id,status" becomes ["id","status"].
		        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
		        FilterProvider filterProvider = null;
		        // With names given, only those properties are written; with none,
		        // serializeAllExcept of an empty array writes every property. Registering
		        // includeFields in both branches means a class annotated with that filter id
		        // always finds it.
		        if (includeSomeFieldsOnly.length > 0) {
		            filterProvider = new SimpleFilterProvider().addFilter(
		            "includeFields", SimpleBeanPropertyFilter.filterOutAllExcept(includeSomeFieldsOnly));
		        } else {
		            filterProvider = new SimpleFilterProvider().addFilter(
		                "includeFields", SimpleBeanPropertyFilter.serializeAllExcept(includeSomeFieldsOnly));
		        }
		        // The writer carries the filter provider for this call only and leaves the mapper
		        // itself unchanged.
		        writer = mapper.writer(filterProvider);
				ret = writer.writeValueAsString(es);
			}
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new ResponseEntity<String>(ret, HttpStatus.OK);
	}
	
	/**
	 * This method creates a new alert based on the requested alert type and transaction information and
	 * returns its id
	 * @param alertTypeId
	 * @param queueId
	 * @param transactionStorageType
	 * @param transactionId
	 * @param req
	 * @return
	 * @throws RestException
	 */
	@RequestMapping(value = "", method = RequestMethod.POST, headers = {"Accept=application/json"}, produces = { "application/vnd.sas.finance.alert+json", MediaType.APPLICATION_JSON_VALUE  } )
	public ResponseEntity<String> createAlert(
			@RequestParam(value = "alertTypeId") String alertTypeId,
			@RequestParam(value = "queueId") Long queueId,
			@RequestParam(value = "transactionStorageType") String transactionStorageType,
			@RequestParam(value = "transactionId") Long transactionId,
			HttpServletRequest req) throws RestException {
		
		String ret=null;
		try {
			// valueOf needs the exact enum constant name, case included; an unknown name throws
			// IllegalArgumentException, which none of the catch blocks below handle.
			EntityType alertType = EntityType.valueOf(alertTypeId);
			Alert alert = getAlertService().createAlertFromTransaction(transactionId,transactionStorageType,alertType,queueId);
			if (alert!=null){
				ObjectMapper mapper = getObjectMapper();
                // Only the id property survives, so the body looks like {"id":123} when Alert is
                // serialized through includeFields.
                SimpleFilterProvider filter = new SimpleFilterProvider().addFilter(
                        "includeFields",
                        SimpleBeanPropertyFilter.filterOutAllExcept(new String[] {"id"}));
                ObjectWriter writer = mapper.writer(filter);
				ret = writer.writeValueAsString(alert);
			}
		} catch (AuthorizationException e) {
			// Authorization failures map to 403 with code 1 and a message localized for the
			// request's locale; the other failures below use 500 and code 2.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (JsonGenerationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);
		} catch (JsonMappingException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);
		} catch (IOException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);
		}
		
		// A null alert from the service leaves ret null and is reported as a 500 with code 2 and
		// no message, not as an empty 200.
		if (ret==null){
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					null);
			throw new RestException(err);			
		}
		else return new ResponseEntity<String>(ret, HttpStatus.OK);
	}
	
	/**
	 * Delegates unchanged to RestController; the override only narrows the filter type to Alert.
	 */
	@Override
    protected FieldFilter.JacksonFilter<Alert> getFilter(String[] includeFields) {
        return super.getFilter(includeFields);
    }
	
}
