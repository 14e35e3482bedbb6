/*
 * Struts plug-in that builds a RuleTestRaptorImpl when the module starts and another when it shuts
 * down. init derives a context name from the last segment of the web application's root resource
 * path and passes it to that object's init. destroy calls destroy(true) on a freshly built
 * instance. Both methods catch every Throwable and only print it, so a failure here never stops
 * the servlet from starting or stopping.
 */
package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

public class RuleApplicationPlugin implements PlugIn
{
  protected final Log log = LogFactory.getLog( getClass().getName() );
  
  public RuleApplicationPlugin()
  {
  }

  /*
   * (non-Javadoc)
   * @see org.apache.struts.action.PlugIn#init(org.apache.struts.action.ActionServlet, org.apache.struts.config.ModuleConfig)
   */
  public void init(ActionServlet servlet, ModuleConfig config) throws ServletException 
  {
    if ( log.isDebugEnabled() )
    {
      log.debug( "Entering init" );
    }

    try
    {   
      // Determine the name of the context in which this app is installed      
      
      String contextPath = "/unknown";

      try
      {
        // Example: a root path of "/opt/apps/rules/" splits into "", "opt", "apps", "rules" (split
        // drops trailing empty strings), giving "/rules". A null resource, or a path with no named
        // segment, throws here and falls to the catch, which keeps "/unknown".
        String[] path = servlet.getServletContext().getResource("/").getPath().split("/");

        contextPath = "/" + path[ path.length - 1 ];
      }
      catch( Throwable t )
      {
        contextPath = "/unknown";
        log.error( "Unable to determine context path for IOM monitor initialization" );
        t.printStackTrace();
      }

      // Start SAS server

      RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl("");
      // The context name, or "/unknown" if it could not be found, is the only value handed to the
      // started object.
      sasServer.init( contextPath );
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }

  /*
   * (non-Javadoc)
   * @see org.apache.struts.action.PlugIn#destroy()
   */
  public void destroy()
  {
    if ( log.isDebugEnabled() )
    {
      log.debug( "Entering destroy" );
    }
    
    // Any error during cleanup is printed and swallowed so that container shutdown carries on.
    try
    {
      // Ask the SAS server to clean up

      RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl("");

      // This instance is separate from the one built in init; no reference is kept between the two
      // calls.
      sasServer.destroy( true );
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }

}
