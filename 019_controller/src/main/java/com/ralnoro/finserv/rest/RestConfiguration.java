/*
 * Spring MVC configuration that builds the REST layer's services as beans from rest.properties
 * values and named data sources, sends JSON bodies through one shared codehaus ObjectMapper, and
 * turns a RestException into a response. Controllers found by the component scan reach these beans
 * through RestController's by-type lookup, so each bean type declared here needs a single
 * candidate. The converter list set below replaces Spring's defaults.
 */
package com.ralnoro.finserv.rest;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.AnalysisSearchService;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.ConfiguredAuthorizationManager;
import com.ralnoro.finserv.common.tas.TASClient;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The web application of the REST controllers: the controllers, the services they look up, JSON as
 * the controllers' (codehaus) Jackson annotations mean it, and a RestException answered with its
 * error's status and the error as body. Settings: rest.properties, then system properties.
 */
@Configuration
@EnableWebMvc
@ComponentScan("com.ralnoro.finserv.rest.controller")
@PropertySource("classpath:com/ralnoro/finserv/rest/rest.properties")
@ImportResource("classpath:com/ralnoro/finserv/common/framework/sefm_framework-data.xml")
public class RestConfiguration implements WebMvcConfigurer {
    /**
     * One mapper instance serves both the HTTP converter below and the objectMapper bean, so a
     * controller that serializes by hand through getObjectMapper writes the same JSON as the
     * framework does.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Bean
    public static PropertySourcesPlaceholderConfigurer placeholders() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    /** The application's beans by name, for the code that looks them up. */
    @Bean
    public static AppRegistry appRegistry() {
        return new AppRegistry();
    }

    /**
     * The same TASClient instance is injected into analysisSearchService and looked up by the
     * native transactions controller.
     */
    @Bean
    public TASClient tasClient(@Value("${tas.url}") String url) {
        return new TASClient(url);
    }

    @Bean
    public AnalysisSearchService analysisSearchService(@Value("${esdb.url}") String url, TASClient tas) {
        return new AnalysisSearchService(url, tas);
    }

    /**
     * The qualifier picks the DAO bean registered as frameworkdao, so a second DAO bean of the
     * same type does not make the injection ambiguous.
     */
    @Bean
    public MultiOrgService multiOrgService(@Qualifier("frameworkdao") DAO dao) {
        return new MultiOrgService(dao);
    }

    /** The rules' field types, over the message model, loaded here. */
    @Bean
    public RuleRepositoryService ruleRepositoryService(TypeModel typeModel) {
        // init runs on the shared TypeModel bean before RuleRepositoryService receives it;
        // alertService and the controllers get that same instance.
        typeModel.init();
        return new RuleRepositoryService(typeModel);
    }

    @Bean
    public AuthorizationManager authorizationManager(@Value("${rest.user.id}") long userId,
            @Value("${rest.user.privileges}") String privileges) {
        // The privilege list is rest.user.privileges split on commas with no trimming, so "A,B"
        // gives [A, B] while "A, B" gives [A, " B"].
        return new ConfiguredAuthorizationManager(userId, Arrays.asList(privileges.split(",")));
    }

    /**
     * The two DataSource beans are told apart by name and passed as sorDataSource then
     * tdrDataSource, so the constructor's argument order matters.
     */
    @Bean
    public AlertService alertService(@Qualifier("sorDataSource") DataSource sor, @Qualifier("tdrDataSource") DataSource tdr,
            TypeModel typeModel) {
        return new AlertService(sor, tdr, typeModel);
    }

    @Bean
    public RulesService rulesService(@Qualifier("sorDataSource") DataSource sor, @Qualifier("tdrDataSource") DataSource tdr) {
        return new RulesService(sor, tdr);
    }

    @Bean
    public UserAdminService userAdminService(@Qualifier("sorDataSource") DataSource sor) {
        return new UserAdminService(sor);
    }

    @Bean
    public DataMapper dataMapper() {
        return new DataMapper();
    }

    @Bean
    public ObjectMapper objectMapper() {
        return MAPPER;
    }

    /** JSON the controllers wrote themselves goes out as it is. */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Overriding this method replaces Spring's default converters, and the list is tried in
        // order, so a String a controller returns is written here as is instead of being quoted as
        // a JSON string by the next converter.
        converters.add(new StringHttpMessageConverter());
        converters.add(new AbstractHttpMessageConverter<Object>(MediaType.APPLICATION_JSON, new MediaType("application", "*+json")) {
            @Override
            protected boolean supports(Class<?> clazz) {
                // Every class is accepted, so the media types above are the only filter on what
                // this converter handles.
                return true;
            }

            @Override
            protected Object readInternal(Class<?> clazz, HttpInputMessage input) throws IOException {
                // Request bodies are bound straight from the input stream by the shared mapper, so
                // the codehaus Jackson annotations on the target class apply.
                return MAPPER.readValue(input.getBody(), clazz);
            }

            @Override
            protected void writeInternal(Object value, HttpOutputMessage output) throws IOException {
                MAPPER.writeValue(output.getBody(), value);
            }
        });
    }

    @ControllerAdvice
    public static class RestExceptionHandler {
        @ExceptionHandler(RestException.class)
        public ResponseEntity<Error> error(RestException e) {
            // The response status is the error's own HTTP code, e.g. 400 becomes BAD_REQUEST with
            // the Error as the body; HttpStatus.valueOf throws IllegalArgumentException for a code
            // it does not know.
            return new ResponseEntity<Error>(e.getError(), HttpStatus.valueOf(e.getError().getHttpStatusCode()));
        }
    }
}
