/*
 * Answers search and count requests against Elasticsearch by building a URI from the request's
 * schema name, writing the request body with SearchRequestJsonWriter, and passing the injected
 * client a handler that parses the reply. Plain searches are parsed with SearchResponseJsonParser,
 * and FVT requests with FVTResponseJsonParser. An FVT search makes two calls in order: a GET to
 * the unfiltered count endpoint, then the POST search, after which the count's total is copied
 * onto the search result. The TAS operations and field counts throw UnsupportedOperationException.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch;

import com.ralnoro.finserv.common.analysis.data.api.AbstractSearchAPI;
import com.ralnoro.finserv.common.analysis.data.api.json.writers.SearchRequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.api.responses.SearchResponse;
import com.ralnoro.finserv.common.analysis.data.model.queries.URIQueryGenerator;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers.FVTResponseJsonParser;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers.SearchResponseJsonParser;
import com.ralnoro.finserv.common.analysis.elasticsearch.responses.ScrollResponse;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;

import javax.inject.Inject;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public final class ElasticSearchRepository extends AbstractSearchAPI {

   /**
    * Set once by the constructor and used by every search and count call.
    */
   private ElasticSearchClient client;

   @Inject
   public ElasticSearchRepository(ElasticSearchClient client){
      this.client = client;
   }

   @Override
   public SearchResponse search(SearchRequest request) {
      // An empty name returns an empty response without any HTTP call.
      if (request.getName().isEmpty()) {
         return SearchResponse.generateEmptyResponse(request);
      }
      String searchURI = getSearchURI(request);
      AggregateJsonResponseHandler<ScrollResponse> cb = new AggregateJsonResponseHandler<>(new SearchResponseJsonParser(request));
      return client.post(new SearchRequestJsonWriter(request), cb, searchURI);
   }

   private String getTotalCountURI(SearchRequest request) {
      return new StringBuilder().append("/").append(request.getSchemaName()).append("-*").append("/_count").toString();
   }

   private String getCountURI(SearchRequest request) {
      return new StringBuilder().append("/").append(request.getSchemaName()).append("-*").append("/_count/")
            .append(generateParamComponents(request)).toString();
   }

   private String getSearchURI(SearchRequest request) {
      return new StringBuilder().append("/").append(request.getSchemaName()).append("-*").append("/_search/")
            .append(generateParamComponents(request)).toString();
   }

   /**
    * Returns an empty string when the request has no query or the visitor yields null, so the URI
    * then ends at the trailing slash.
    */
   private String generateParamComponents(SearchRequest req) {
      StringBuilder builder = new StringBuilder();
      boolean firstAttribute = true;
      if (req.getQuery() != null) {
         String queryComponent = req.getQuery().accept(new URIQueryGenerator());
         if (queryComponent != null) {
            firstAttribute = appendAttributeDelim(firstAttribute, builder);
            builder.append(queryComponent);
         }
      }
      return builder.toString();
   }

   @Override
   public FVTResponse count(FVTSearchRequest request) {
      // As with plain search, an empty name returns an empty response without contacting the
      // server.
      if(request.getName().isEmpty()){
         return FVTResponse.generateEmptyResponse(request);
      }
      // Unlike the total-count URI, this one carries the query component, so the count is
      // filtered.
      String countURI = getCountURI(request);
      AggregateJsonResponseHandler<FVTResponse> cb = new AggregateJsonResponseHandler<>(new FVTResponseJsonParser(request));
      // a count takes the query alone
      return client.post(new SearchRequestJsonWriter(request, true), cb, countURI);
   }

   @Override
   public FVTResponse search(FVTSearchRequest request) {
      // The first call is a GET with no body, so its total is the unfiltered document count for
      // the schema's indices.
      String countURI = getTotalCountURI(request);
      AggregateJsonResponseHandler<FVTResponse> countCB = new AggregateJsonResponseHandler<>(new FVTResponseJsonParser(request));
      FVTResponse countResponse = client.get(countCB, countURI);

      String searchURI = getSearchURI(request);
      AggregateJsonResponseHandler<FVTResponse> cb = new AggregateJsonResponseHandler<>(new FVTResponseJsonParser(request));
      FVTResponse searchResponse = client.post(new SearchRequestJsonWriter(request), cb, searchURI);
      // The totals are copied only when the search returned a node; both total and percent on that
      // node receive the total from the count reply.
      if ((searchResponse != null) && (searchResponse.getNode() != null)) {
         searchResponse.getNode().setTotal(countResponse.getNode().getTotal());
         searchResponse.getNode().setPercent(countResponse.getNode().getTotal());
      }
      return searchResponse;
   }

   @Override
   public TASSearchResponse aggregate(TASSearchRequest request) {
      // This backend implements only the search and count operations above.
      throw new UnsupportedOperationException("not supported");
   }

   @Override
   public TASSearchResponse search(TASSearchRequest request) {
      throw new UnsupportedOperationException("not supported");
   }

   @Override
   public FieldCountResponse fieldCounts(FieldCountRequest request) {
      throw new UnsupportedOperationException("not supported");
   }
}
