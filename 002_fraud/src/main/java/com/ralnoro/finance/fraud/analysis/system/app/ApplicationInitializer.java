/*
 * Process-wide holder for one Spring application context built from four classpath XML files.
 * Callers take the single instance, call init to load the context, and then fetch beans through
 * getBean or getApplication. They call close, or register the shutdown hook, when done. Every
 * method after init dereferences the context, so each one needs init to have run first; before
 * that the field is null.
 */
package com.ralnoro.finance.fraud.analysis.system.app;

import com.ralnoro.finserv.common.util.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ApplicationInitializer {
    //spring configs happen once in an app

    private static final String TXSERVER_FILE_PATH = "com/ralnoro/finance/fraud/txserver/";
    private static final String TXSERVER_SPRING_CONFIG_XML = TXSERVER_FILE_PATH + "txserver-spring-config.xml";
    private static final String SEFM_FRAMEWORK_FILE_PATH = "com/ralnoro/finserv/common/framework/";
    private static final String SEFM_FRAMEWORK_SPRING_DATA_CONFIG_XML = SEFM_FRAMEWORK_FILE_PATH + "sefm_framework-data.xml";
    private static final String SEFM_FRAMEWORK_SPRING_SERVICES_CONFIG_XML = SEFM_FRAMEWORK_FILE_PATH + "sefm_framework-services.xml";
    /**
     * Has no package path, so it is resolved at the classpath root, unlike the other three files.
     */
    private static final String EXTERNAL_SPRING_MODULES_XML = "ext-spring-modules.xml";

    private ClassPathXmlApplicationContext context;

    private static ApplicationInitializer instance;

    private ApplicationInitializer() {
    }

    /**
     * Creates the instance lazily under the class lock, so callers that race on first use get the
     * same object.
     */
    public synchronized static ApplicationInitializer instance() {
        if (instance == null) {
            instance = new ApplicationInitializer();
        }
        return instance;
    }

    /**
     * This method doesn't return until Spring's finished loading.
     */
    public ApplicationInitializer init() {
        // This constructor loads and refreshes the context from all four files before returning.
        // That is why init blocks until Spring has finished.
        context = new ClassPathXmlApplicationContext(TXSERVER_SPRING_CONFIG_XML, SEFM_FRAMEWORK_SPRING_DATA_CONFIG_XML, SEFM_FRAMEWORK_SPRING_SERVICES_CONFIG_XML, EXTERNAL_SPRING_MODULES_XML);

        context.setClassLoader(getClass().getClassLoader());

        Logger trace = Logger.getLogger(ApplicationInitializer.class);
        StringBuilder sb = new StringBuilder();
        // Title and version come from the package manifest. They are null when no manifest
        // supplies them, for example when the code runs from loose class files.
        String title = ApplicationInitializer.class.getPackage().getImplementationTitle();
        if (!StringUtil.isEmpty(title))
        {
          sb.append(title);
        }
        String buildInfo = ApplicationInitializer.class.getPackage().getImplementationVersion();
        if (!StringUtil.isEmpty(buildInfo))
        {
          sb.append(" version ");
          sb.append(buildInfo);
        }
        
        // Uses the raw title and buildInfo values, so a missing value is logged as "null".
        trace.info(new StringBuilder().append("starting ").append(title).append(" version ").append(buildInfo).toString());
        return this;
    }

    public <T> T getBean(String beanName, Class<T> cls) {
        return context.getBean(beanName, cls);
    }

    public <T> T getBean(Class<T> cls) {
        return context.getBean(cls);
    }

    /**
     * Returns the application model.
     */
    public Application getApplication() {
        // Looks up the bean named "txServerApplication" and requires it to be an Application.
        return getBean("txServerApplication", Application.class);
    }

    public void close() {
        context.close();
    }

    public void registerShutdownHook() {
        context.registerShutdownHook();
    }
}
