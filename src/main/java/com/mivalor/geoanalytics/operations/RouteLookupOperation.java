/*
 * Base for operations that send a request to a remote routing service and turn its reply into a
 * result. The constructor resolves the route service by schema name, wraps it in a RouteClient,
 * and reads the transportation mode and input dataset from the query. execute then calls the
 * subclass's buildRequest, sends the request under serviceName and passes the reply to parseReply.
 */
package com.mivalor.geoanalytics.operations;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;
import com.mivalor.geoanalytics.data.Authorizer;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.location.LookupResult;
import com.mivalor.geoanalytics.net.RouteClient;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

abstract class RouteLookupOperation extends Operation {
    private static final Logger log = Logger.getLogger("com.mivalor.geoanalytics.operations.RouteLookupOperation");
    /**
     * Each option pairs a value with its display label, and 'car' is the default.
     */
    protected static final Parameter TRANSPORTATION_PARAMETER = ( new Parameter("transportation", "string", "Transportation")).setOptions(new String[]{"car", "Car"}, new String[]{"bike", "Bike"}, new String[]{"pedestrian", "Pedestrian"}, new String[]{"truck", "Truck"}, new String[]{"bird", "Bird"}).setDefaultValue("car");
    private final String serviceName;
    protected final Dataset dataset;
    protected final String transportation;
    protected final RouteClient routeClient;

    @SneakyThrows
    RouteLookupOperation(String defaultDataset, String serviceName, QueryContext queryContext, RequestContext requestContext, String routeSchemaName, ServiceRegistry serviceRegistry, Authorizer authorizer, int count) {
        this.serviceName = serviceName;
        LookupResult routeService = serviceRegistry.getRouteService(routeSchemaName);
        if (routeService == null) {
            throw new ServiceException(String.format("Could not find route service '%s'", routeSchemaName));
        } else {
            this.routeClient = new RouteClient(routeService, requestContext);
            this.transportation = queryContext.getParameterOrDefault("transportation", "car");
            String datasetName = queryContext.getRequiredParameter("dataset", defaultDataset);
            // An unknown dataset name is rejected during construction with a ReplyException.
            this.dataset = queryContext.getDatasets().get(datasetName);
            if (this.dataset == null) {
                throw new ReplyException(String.format("Missing datasource named %s", datasetName));
            }
        }
    }

    /**
     * Returns the status unchanged when it is 'ok' or no message is present; otherwise it appends
     * the message, so status 'error' with message 'timeout' gives 'error: timeout'.
     */
    protected static String getStatus(ConfigNode node) {
        String status = node.getString("status");
        String msg = node.getStringOr("message", "");
        if (!"ok".equals(status) && !msg.isEmpty()) {
            status = status + ": " + msg;
        }

        return status;
    }

    @Override
    @SneakyThrows
    public OperationResult execute() {
        try {
            return this.parseReply(this.routeClient.sendRoute(this.buildRequest(), this.serviceName));
        } catch (ConfigException e) {
            log.error("Failed to parse " + this.serviceName + " reply", e);
            throw new ServiceException("Failed to parse " + this.serviceName + " reply: " + e.getMessage());
        }
    }

    protected abstract ConfigNode buildRequest();

    protected abstract OperationResult parseReply(ConfigNode reply);
}
