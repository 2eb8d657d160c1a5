/*
 * Holds the parsed browse tree in memory as a lazily created singleton. It keeps a root listing,
 * direct references to up to four known service nodes, and two key-to-node maps: one for general
 * entries and one for search forms. The service getters return null until setRootNode is called
 * with the top-level listing. That call picks the services out of the root's children and
 * registers them and the root in the node map. putNode then extends the map as deeper levels are
 * loaded.
 */
package com.renridor.airable.utils;

import com.renridor.airable.entity.FormEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.ServiceEntry;

import java.util.HashMap;
import java.util.Map;

public class TreeCache {
    
    private static TreeCache cache;

    private ListingEntry rootNode;

    private ServiceEntry deezerService;

    private ServiceEntry tuneInService;

    private ServiceEntry tidalService;

    private ServiceEntry qobuzService;

    /**
     * Lookup by entry key for any node registered through setRootNode or putNode. A second put
     * under the same key replaces the earlier node.
     */
    private Map<String, NormalEntry> allNodes;

    /**
     * Search forms are kept apart from the general node map, under keys chosen by the caller.
     */
    private Map<String, FormEntry> searchNodes;

    private TreeCache() {
        allNodes = new HashMap<>();
        searchNodes = new HashMap<>();
    }

    public static TreeCache getInstance() {
        if (cache == null) {
            cache = new TreeCache();
        }
        return cache;
    }

    public ListingEntry getRootNode() {
        return rootNode;
    }

    /**
     * Expects a root with at least one child, since the first child is read before any size check.
     * Services found by an earlier call are not cleared, so a new root that lacks one keeps the
     * old reference.
     */
    public void setRootNode(ListingEntry rootNode) {
        this.rootNode = rootNode;
        // the first root child is taken as the TuneIn service
        if (rootNode.getList().get(0) instanceof ServiceEntry) {
            tuneInService = (ServiceEntry) rootNode.getList().get(0);
            allNodes.put(tuneInService.getEntryID().getKey(), tuneInService);
        }
        // Starts at index 1 because index 0 was handled above. Children are matched by ID against
        // the service type names ignoring case, so "tidal" and "TIDAL" both match, and children
        // that match none are skipped.
        for (int i = 1; i < rootNode.getList().size(); i++) {
            NormalEntry child = rootNode.getList().get(i);
            if (child instanceof ServiceEntry) {
                if (child.getEntryID().getID().equalsIgnoreCase(AirableServicesType.TIDAL.toString())) {
                    tidalService = (ServiceEntry) child;
                    allNodes.put(tidalService.getEntryID().getKey(), tidalService);

                } else if (child.getEntryID().getID().equalsIgnoreCase(AirableServicesType.DEEZER.toString())) {
                    deezerService = (ServiceEntry) child;
                    allNodes.put(deezerService.getEntryID().getKey(), deezerService);
                } else if (child.getEntryID().getID().equalsIgnoreCase(AirableServicesType.QOBUZ.toString())) {
                    qobuzService = (ServiceEntry) child;
                    allNodes.put(qobuzService.getEntryID().getKey(), qobuzService);
                }

            }
        }
        // The root itself is registered under its own key, after its services.
        allNodes.put(rootNode.getEntryID().getKey(), rootNode);
    }

    public void putNode(String key, NormalEntry node) {
        allNodes.put(key, node);
    }

    public NormalEntry getNode(String key) {
        return allNodes.get(key);
    }

    public ServiceEntry getDeezerService() {
        return deezerService;
    }

    /**
     * The live map is returned, so changes made by callers show up in the cache.
     */
    public Map<String, FormEntry> getSearchNodes() {
        return searchNodes;
    }

    public void putSearchNode(String key, FormEntry node) {
        searchNodes.put(key, node);
    }

    public ServiceEntry getTuneInService() {
        return tuneInService;
    }

    public ServiceEntry getTidalService() {
        return tidalService;
    }

    public ServiceEntry getQobuzService() {
        return qobuzService;
    }


}
