/*
 * Checks that OMRPropertyConfigurer, loaded from in-memory "key=value" settings, fills bean
 * placeholders and asks for credentials when passwords are missing. When db.pass and tdr.db.pass
 * are both given, ${db.pass} in a bean's constructor argument resolves to the configured value.
 * When tdr.db.pass is absent and omr.authdomain is set, post-processing throws a
 * BeanInitializationException about credentials.
 */
package com.ralnoro.finance.fraud.txserver.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.io.ByteArrayResource;

public class OMRPropertyConfigurerTest {

    /**
     * Arguments are read in pairs, key then value, each pair becoming one line of the properties
     * resource.
     */
    private static OMRPropertyConfigurer configurer(String... keyValues) {
        StringBuilder settings = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) settings.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
        OMRPropertyConfigurer c = new OMRPropertyConfigurer();
        c.setLocation(new ByteArrayResource(settings.toString().getBytes()));
        return c;
    }

    /** Passwords in the settings are used as they are; a missing one is asked of the metadata server, and not finding it stops the start. */
    @Test
    public void missingPasswordsComeFromTheMetadataServer() {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        // A StringBuilder bean whose only constructor argument is the placeholder, so the bean's
        // toString shows the resolved value.
        RootBeanDefinition bean = new RootBeanDefinition(StringBuilder.class);
        bean.getConstructorArgumentValues().addGenericArgumentValue("${db.pass}");
        factory.registerBeanDefinition("pass", bean);
        configurer("db.pass", "secret", "tdr.db.pass", "other").postProcessBeanFactory(factory);
        assertEquals("secret", factory.getBean("pass").toString());

        try {
            // The factory is empty, so the failure comes from the configurer's own credential
            // lookup and not from any bean.
            configurer("db.pass", "secret", "omr.authdomain", "DefaultAuth").postProcessBeanFactory(new DefaultListableBeanFactory());
            fail();
        } catch (BeanInitializationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Could not get credentials"));
        }
    }
}
