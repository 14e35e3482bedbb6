package com.ralnoro.finserv.rest;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionServlet;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The web start of the REST controllers: embedded Tomcat on the port given (8080 by default),
 * with a DispatcherServlet over RestConfiguration at the root, and the Struts ActionServlet of the
 * rules application (struts-config.xml: its plug-ins) on *.do.
 */
public final class RestServer {

    private RestServer() {
    }

    /** Starts the server; it serves until stopped. */
    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir") + "/rest-" + port);
        tomcat.setPort(port);
        tomcat.getConnector();
        // the application's folder, whose name the Struts plug-in takes as the context's
        File app = new File(tomcat.getServer().getCatalinaBase(), "webapps/rest");
        app.mkdirs();
        Context context = tomcat.addContext("", app.getAbsolutePath());
        AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
        web.register(RestConfiguration.class);
        Tomcat.addServlet(context, "rest", new DispatcherServlet(web)).setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "rest");
        Wrapper struts = Tomcat.addServlet(context, "action", new ActionServlet() {
            private static final long serialVersionUID = 1L;

            /** Its mapping is the one given here: there is no web.xml to read it from. */
            @Override
            protected void initServlet() {
                servletName = getServletConfig().getServletName();
                servletMapping = "*.do";
                getServletContext().setAttribute(Globals.SERVLET_KEY, servletMapping);
            }
        });
        struts.addInitParameter("config", "com/ralnoro/finserv/rest/struts-config.xml");
        struts.setLoadOnStartup(2);
        context.addServletMappingDecoded("*.do", "action");
        tomcat.start();
        return tomcat;
    }

    /** Starts the server; it serves until the program is ended, then stops its servlets. */
    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                tomcat.stop();
            } catch (LifecycleException e) {
                e.printStackTrace();
            }
        }));
        tomcat.getServer().await();
    }
}
