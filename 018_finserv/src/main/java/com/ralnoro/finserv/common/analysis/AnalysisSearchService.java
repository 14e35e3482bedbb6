/*
 * Routes searches by schema name, with the match ignoring case. count and search go only to the
 * Elasticsearch repository and refuse any other schema. fieldCounts uses the repository for esdb
 * and otherwise asks the TAS client's /counts endpoint. The repository is built once in the
 * constructor from the given URI and is shared by all calls.
 */
package com.ralnoro.finserv.common.analysis;

import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.elasticsearch.ElasticSearchClient;
import com.ralnoro.finserv.common.analysis.elasticsearch.ElasticSearchRepository;
import com.ralnoro.finserv.common.analysis.tas.json.parsers.FieldCountRepsonseJsonParser;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.tas.TASClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Searches the analysis stores by schema: "esdb" is the Elasticsearch (explore) cluster, any other
 * the transaction analysis server.
 */
public class AnalysisSearchService {
    private static final String ESDB = "esdb";
    private final ElasticSearchRepository repository;
    private final TASClient tas;

    public AnalysisSearchService(String esdbURI, TASClient tas) {
        this.repository = new ElasticSearchRepository(new ElasticSearchClient(new ClientConfig(esdbURI)));
        this.tas = tas;
    }

    private ElasticSearchRepository repository(String schema) {
        // Any schema but esdb, in any case, is refused with IllegalArgumentException, since only
        // the Elasticsearch repository answers these calls.
        if (!ESDB.equalsIgnoreCase(schema)) {
            throw new IllegalArgumentException("schema " + schema + " is not searched through Elasticsearch");
        }
        return repository;
    }

    public FVTResponse count(String schema, FVTSearchRequest request) {
        return repository(schema).count(request);
    }

    public FVTResponse search(String schema, FVTSearchRequest request) {
        return repository(schema).search(request);
    }

    /**
     * The term counts of the fields of the index named by the request.
     */
    public FieldCountResponse fieldCounts(String schema, FieldCountRequest request) throws ServiceException {
        try {
            if (ESDB.equalsIgnoreCase(schema)) {
                return repository.fieldCounts(request);
            }
            // LinkedHashMap keeps name ahead of schema in the request parameters.
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("name", request.getName());
            params.put("schema", schema);
            return tas.get("/counts", params, new FieldCountRepsonseJsonParser(request));
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }
}
