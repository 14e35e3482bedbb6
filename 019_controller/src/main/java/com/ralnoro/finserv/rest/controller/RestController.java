/*
 * Base class that gives each REST controller typed access to the web application's beans through
 * one static ApplicationContext. Spring hands the context to any subclass instance it manages, and
 * every later lookup, including those from instances made with new, reads that shared field, so a
 * getter called before any managed subclass has been initialized fails on a null context. Services
 * are fetched by type on each call rather than held in fields.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.finserv.common.analysis.AnalysisSearchService;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.tas.TASClient;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.rest.utils.RestUtils;
import com.ralnoro.commons.rest.util.RestException;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The base of the REST controllers: the services of the web application, looked up in its
 * context (so that controllers built with new, the analysis delegates, find them too).
 */
public abstract class RestController implements ApplicationContextAware {
    /**
     * Static so instances Spring never saw share it; volatile so the write made at startup is
     * visible to request threads.
     */
    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Each managed subclass writes the same context again; the last write wins.
        context = applicationContext;
    }

    private static <T> T get(Class<T> type) {
        // A by-type lookup, which fails with a Spring exception when no bean or more than one bean
        // of the type exists.
        return context.getBean(type);
    }

    protected TASClient getTASClient() {
        return get(TASClient.class);
    }

    protected AnalysisSearchService getAnalysisSearchService() {
        return get(AnalysisSearchService.class);
    }

    protected MultiOrgService getMultiOrgService() {
        return get(MultiOrgService.class);
    }

    protected TypeModel getTypeModel() {
        return get(TypeModel.class);
    }

    protected AuthorizationManager getAuthorizationManager() {
        return get(AuthorizationManager.class);
    }

    protected RuleRepositoryService getRuleRepositoryService() {
        return get(RuleRepositoryService.class);
    }

    protected AlertService getAlertService() {
        return get(AlertService.class);
    }

    protected ObjectMapper getObjectMapper() {
        return get(ObjectMapper.class);
    }

    /** The "includeFields" filter of those fields (all when none). */
    protected <T> FieldFilter.JacksonFilter<T> getFilter(String[] includeFields) {
        // Built fresh on each call, not taken from the context.
        return new FieldFilter.JacksonFilter<T>(includeFields);
    }

    protected UserAdminService getUserAdminService() {
        return get(UserAdminService.class);
    }

    protected DataMapper getDataMapper() {
        return get(DataMapper.class);
    }

    protected RulesService getRulesService() {
        return get(RulesService.class);
    }

    /**
     * The business unit of that id; one that does not exist is not one the user may use.
     */
    protected BusinessUnitItem getAuthorizedBusinessUnitItem(String businessUnitId, boolean required)
            throws RestException, AuthorizationException {
        // The id string is handed to RestUtils.getValidatedField as an Integer, and the result
        // keys the node lookup.
        MultiOrgNode node = getMultiOrgService().getMultiOrgNode(RestUtils.getValidatedField("businessUnitId", businessUnitId, Integer.class));
        if (node == null) {
            // e.g. id "42" with no node gives the message "business unit 42 is not authorized".
            throw new AuthorizationException("business unit " + businessUnitId + " is not authorized");
        }
        // The wrapper's root id comes from the node's tenantId, or the node's own id when that is
        // null.
        return new BusinessUnitItem(node);
    }
}
