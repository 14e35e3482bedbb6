package com.ralnoro.finserv.common.appregistry;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The beans of the running application, by name; a bean of the application's context, which
 * AppRegistryFactory then answers.
 */
public class AppRegistry implements ApplicationContextAware {
    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
        AppRegistryFactory.registry = this;
    }

    public Object getBean(String name) {
        return context.getBean(name);
    }
}
