package com.ralnoro.finserv.rest;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The web start of the REST controllers: embedded Tomcat on the port given (8080 by default),
 * with a DispatcherServlet over RestConfiguration at the root.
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
        Context context = tomcat.addContext("", null);
        AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
        web.register(RestConfiguration.class);
        Tomcat.addServlet(context, "rest", new DispatcherServlet(web)).setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "rest");
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getServer().await();
    }
}
