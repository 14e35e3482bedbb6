/*
 * Decodes a byte array of fixed-position fields into an ordered map of display values. The field
 * definitions come from the rule repository service. The constructor looks that service up in the
 * application registry and asks it for the segment length, keeping 125 if the call throws.
 * decodeVxxData takes date, time and date-time patterns from servlet context attributes, falling
 * back to defaults when they are absent. It then positions a ByteBuffer at each field's start,
 * parses the field with that field's SASInformat and formats any date or time result. Each value
 * is stored under its business name, with the field id under "FIELD_ID" plus that name.
 */
package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASInformat;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class VariableDataDecoder
{
	private RuleRepositoryService 	_ruleReposService;
	
	/**
	 * Default kept when getSegmentLength throws; it is passed to every field lookup in
	 * decodeVxxData.
	 */
	private int						segmentLength = 125;
	
	   
	    public VariableDataDecoder()
	    { 	      
	    	AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
	    	
	    	_ruleReposService = (RuleRepositoryService) appRegistry.getBean("ruleRepositoryService");
	    	
			try
			{
				segmentLength = _ruleReposService.getSegmentLength();
			}
			catch(ServiceException e)
			{			
			}
	    }
    
	    public LinkedHashMap<String,Object> decodeVxxData (HttpServletRequest req, String fieldId, String segmentIdVersion, int buildId, Encoding encoding, byte[] vxxData)
			throws SASParsingException, ServiceException
	    {	    
	      Object obj = null;
	      
	      Enumeration locales = req.getLocales();
	      
	      // The patterns are read from the servlet context, so every session shares them; each one
	      // that is missing falls back to its default on its own.
	      String dateTimeFormat = (String)req.getSession().getServletContext().getAttribute("dateTimeFormat");   
	      String dateFormat = (String)req.getSession().getServletContext().getAttribute("dateFormat");      
	      String timeFormat = (String)req.getSession().getServletContext().getAttribute("timeFormat");
	      
	      if(dateTimeFormat == null)
	      {
	    	  dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
	      }
	      
	      if(dateFormat == null)
	      {
	    	  dateFormat = "yyyy-MM-dd";
	      }
	      
	      if(timeFormat == null)
	      {
	    	  timeFormat = "HH:mm:ss";
	      }
	      
	      SegmentDefinition segment = _ruleReposService.getSegmentForTenant(segmentIdVersion);
	      
	      List<FieldDefinition> fields = _ruleReposService.getFieldsForSegmentDefinition(fieldId, segment, buildId, segmentLength);
	          
	      // A null or empty field list stops decoding before any bytes are read, and the exception
	      // names the segment version.
	      if(fields == null || fields.isEmpty())
	        throw new SASParsingException("Invalid Segment ID Version: " + segmentIdVersion);
	           
	      ByteBuffer vxxBb = ByteBuffer.wrap(vxxData);
	    
	      LinkedHashMap<String,Object> vxxDecodedData = new LinkedHashMap<String,Object>();
	    
	      // LinkedHashMap keeps entries in field-definition order, so a caller iterating the map
	      // sees fields as the repository listed them.
	      for(FieldDefinition field : fields)
	      {
	          obj = null;
	          String name = field.getBusinessName();
          
	          try
	          {
	        	  // ByteBuffer.position throws when the start is negative or past the array
	        	  // length, and a null start throws on unboxing. In those cases the map returned
	        	  // holds the earlier fields, the marker for this one and its id; later fields are
	        	  // not decoded.
	        	  vxxBb.position(field.getStartPosition().intValue());
	          }
	          catch(Exception e)
	          {
	        	  vxxDecodedData.put(name, "***" + ResourceBundleUtil.getString(
					  "rules.diagnostic.malformedData.txt", locales)) ;	
	        	  
	        	  vxxDecodedData.put("FIELD_ID" + name, field.getFieldId());
	        	  
	        	  return vxxDecodedData;
	          }

	          try
	          {
	        	  SASInformat parser = field.getSasParser();
            
	        	  obj = parser.parseField(vxxBb, field, encoding);
            
	        	  // "DateTime" is tested first because that string also contains "Date" and
	        	  // "Time". A dbType of "DateTime" therefore gets the full date-time pattern, not
	        	  // just the date.
	        	  if( field.getDbType().contains("DateTime"))
	        	  {
	        		  SimpleDateFormat dt = new SimpleDateFormat(dateTimeFormat);
	        		  // SimpleDateFormat.format accepts only a Date or a Number. Any other parsed
	        		  // value throws and is turned into the malformed-data marker below.
	        		  obj = dt.format(obj);
	        	  }
	        	  else if( field.getDbType().contains("Date"))
	        	  {
	        		  SimpleDateFormat dt = new SimpleDateFormat(dateFormat);
	        		  obj = dt.format(obj);        		  
	        	  }
	        	  else if( field.getDbType().contains("Time"))
	        	  {
	        		  SimpleDateFormat dt = new SimpleDateFormat(timeFormat);
	        		  obj = dt.format(obj);        		  
	        	  }
	          }	    	      
	          catch(Exception e)
	          {
	        	  obj = "***" + ResourceBundleUtil.getString(
					  "rules.diagnostic.malformedData.txt", locales);
	          }
	          // Two fields with the same business name overwrite each other, so only the later
	          // value and id remain.
	          vxxDecodedData.put(name, obj);
	          vxxDecodedData.put("FIELD_ID" + name, field.getFieldId());
	      }
	      
	      return vxxDecodedData;
	    }
 }
