/*
 * Spreads requests over file servers listed in a system property, handing out URLs in round-robin
 * order and skipping any that fail an HTTP GET. The constructor parses the list and builds one
 * HTTP client per server. A config-change listener rebuilds the list later; if the value has
 * become empty, it stores an error that select throws.
 */
package kd.bos.fileservice.multiserver;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A round-robin dispatcher
 */
public class RoundRobinDispatcher implements Dispatcher {

    private List<String> servers = new ArrayList<>(6);
    private Map<String,CloseableHttpClient> serversMap = new ConcurrentHashMap<>(6);
    private AtomicInteger atomicIndex = new AtomicInteger(0);

    private static Log logger = LogFactory.getLog(RoundRobinDispatcher.class);
    private final ErrorCode configErrorCode;
    /**
     * Set when a reload finds the property empty and cleared by the next successful reload; select
     * throws it while it is set.
     */
    private KDException error;

    public RoundRobinDispatcher(String configKey, ErrorCode configErrorCode) {
        this.configErrorCode = configErrorCode;
        init(configKey);
        // Registered after init, so a missing value at construction throws from the constructor
        // and no listener is attached; the listener ignores newValue and rereads the system
        // property.
        ConfigurationUtil.observeChange(configKey, (key, newValue) -> reInit(configKey, false));
    }

    private void init(String configKey){
        reInit(configKey, true);
    }

    private void reInit(String configKey, boolean throwNow) {
        String configValue = System.getProperty(configKey);
        if (StringUtils.isEmpty(configValue)){
            if (throwNow) {
                throw new KDException(configErrorCode, "server config " + configKey + " is required");
            } else {
                error = new KDException(configErrorCode, "server config " + configKey + " is required");
                return;
            }
        }
        error = null;
        ArrayList<String> newServers = new ArrayList<>(6);
        // For example, "a || b" splits into the trimmed entries a and b, while a value without the
        // separator is a single server.
        if (configValue.contains("||")) {
            String[] parts = configValue.split("\\|\\|");
            for (String part : parts) {
                newServers.add(part.trim());
            }
        } else {
            newServers.add(configValue.trim());
        }
        this.servers = newServers;
        newServers.forEach(s -> serversMap.put(s, HttpFileClient.getHttpClient(s)));
    }

    @Override
    public String select(){
        KDException ex = error;
        if (ex != null) {
            throw ex;
        }
        String url = getNext();
        // At most servers.size() URLs are probed per call: with three servers all down, the third
        // failure throws.
        int max = servers.size();
        int count = 1;
        while (!isConnect(url)){
            if (count >= max){
                throw new KDException(configErrorCode, "Unable to establish a connection to the fileserver");
            }
            url = getNext();
            count ++;
        }
        return url;
    }

    @Override
    public List<String> getServers(){
        List<String> serverList = new ArrayList<>(servers.size());
        serverList.addAll(servers);
        return serverList;
    }

    /**
     * get server by round-robin algorithm
     * @return the next server url
     */
    private String getNext(){
        int current,next;
        do {
            current = atomicIndex.get();
            // Wraps to 0 at Integer.MAX_VALUE so the modulo below never sees a negative index; the
            // compareAndSet retry stops concurrent callers from taking the same step.
            next = current >= Integer.MAX_VALUE ? 0 : current + 1;
        }while(!atomicIndex.compareAndSet(current, next));
        // one read of the list, so a config change in between cannot shrink it under the index
        List<String> serverList = servers;
        // The index starts at 0 and is incremented first, so with servers a, b and c the first
        // call returns b, then c, then a.
        int index = next % serverList.size();
        return serverList.get(index);
    }

    private boolean isConnect(String uri){
        CloseableHttpClient client = serversMap.get(uri);
        try {
            HttpGet get = new HttpGet();
            get.setURI(new URI(uri));
            CloseableHttpResponse response = client.execute(get);
            EntityUtils.consume(response.getEntity());
            // Any response counts as reachable, whatever its status code; only an exception, such
            // as an unreachable host or a bad URI, marks a failure.
            return true;
        } catch (Exception e) {
            // The client is rebuilt, and the server is probed once more without another rebuild.
            reInitClient(uri);
            return isConnectExceptInit(uri);
        }
    }

    private boolean isConnectExceptInit(String uri){
        CloseableHttpClient client = serversMap.get(uri);
        try {
            HttpGet get = new HttpGet();
            get.setURI(new URI(uri));
            CloseableHttpResponse response = client.execute(get);
            EntityUtils.consume(response.getEntity());
            return true;
        }catch (Exception e){
            logger.error("The server connection is unavailable:" + uri + ":" + e,e);
            return  false;
        }
    }

    /**
     * re init the http client
     * @param uri the server url whose client is replaced
     */
    private synchronized void reInitClient(String uri){
        // Synchronized so that concurrent failing probes replace this entry one at a time.
        serversMap.put(uri, HttpFileClient.getHttpClient(uri));
    }
}
