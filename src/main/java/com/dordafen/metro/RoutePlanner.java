/*
 * Plans up to four alternative metro journeys between two stations from the network JSON in
 * MyApplication.metroData and publishes them, sorted, in MyApplication.routes. computeRoute drives
 * the work: it gathers the origin and destination station clusters, then, pass after pass,
 * rebuilds a graph through findOrAddNode and buildEdges and relaxes it from the origin cluster.
 * Each pass after the first excludes one station set taken from plans, so a different path can
 * surface. Each accepted path becomes a Route with display rows, a transfer count, distances per z
 * value, a fare from the "rules" data, a travel time and a colour diagram. Graph state lives in
 * nodes and nodeCount, and buildEdges reads currentStations and toGroups, so computeRoute sets
 * those before any node is expanded.
 */
package com.dordafen.metro;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dordafen.metro.hongkong.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All graph and search state sits in instance fields that computeRoute resets, so two concurrent
 * computeRoute calls on one instance would share one node list.
 */
public class RoutePlanner {
    private Context context;
    private MyApplication app;
    public String fromId;
    public String toId;
    JSONObject lines;
    JSONObject stations;
    /**
     * Minutes per transfer when a station's "ct" object has no entry for the target. computeRoute
     * replaces it with the config value "transfer" when present, and the graph uses it times 60 as
     * seconds.
     */
    int transferTime = 5;
    /**
     * Origin cluster: the origin and the stations reachable through up to two levels of "cross"
     * lists. Every member is seeded at distance 0.
     */
    LinkedHashSet<String> fromStations;
    /**
     * Destination cluster, built the same way; the nearest reached member ends a path.
     */
    LinkedHashSet<String> toStations;
    /**
     * Line ids of the destination cluster; here they are only collected and logged.
     */
    LinkedHashSet<String> toLines;
    /**
     * Line groups of the destination cluster other than "0". buildEdges uses them to prefer
     * transfers that lead onto these groups.
     */
    LinkedHashSet<String> toGroups;

    /**
     * nodeCount is the loop bound for a sweep and grows while a sweep runs; currentNode is the
     * sweep cursor.
     */
    int nodeCount = 0;
    int currentNode = 0;

    static String logTag = "route";

    /**
     * A node's position in this list is its identity: edges refer to targets by index, so the list
     * is only cleared at the start of a pass.
     */
    ArrayList<RouteNode> nodes;
    /**
     * Exclusion sets, filled while paths are traced back. Pass j (from 1) runs with plans[j-1] as
     * its exclusion set.
     */
    ArrayList<Set> plans;
    /**
     * Stations excluded in the current pass: origin seeding skips them and buildEdges builds no
     * transfer into them.
     */
    Set<String> currentStations;

    /**
     * Only stores the ids; no data is read until computeRoute. The cast requires the application
     * object to be a MyApplication.
     */
    public RoutePlanner(Context context, String from, String to){
        this.fromId = from;
        this.toId = to;
        this.context = context;
        this.app = (MyApplication)context.getApplicationContext();
    }

    /**
     * Linear scan, so each lookup costs time in proportion to nodeCount. A new node starts
     * unreached (distance MAX_VALUE, previous -1, done false) and unexpanded; the returned index
     * stays valid because nodes are only appended within a pass.
     */
    int findOrAddNode(String stationId){
        for(int i=0; i<nodeCount; i++){
            if(nodes.get(i).stationId.equals(stationId)){
                return i;
            }
        }
        try {
            JSONObject station = stations.getJSONObject(stationId);
            JSONObject line = lines.getJSONObject(station.getString("line_id"));

            RouteNode n = new RouteNode();
            n.lineId = station.getString("line_id");
            n.noCross = station.getInt("nocross") != 0;
            n.lineGroup = line.getString("line_group");
            n.stationId = stationId;
            n.distance = Integer.MAX_VALUE;
            n.previous = -1;
            nodes.add(n);
        }catch (JSONException e){
            e.printStackTrace();
        }
        nodeCount++;
        return nodeCount-1;
    }

    /**
     * done means the node has a finite distance (seeded or lowered by an edge), not that it is
     * final; a later sweep can still lower it. previous is the index of the node whose edge last
     * lowered the distance, and transferFlag copies that edge's isTransfer. edgeCount mirrors
     * edges.size() and bounds the edge loop in computeRoute.
     */
    class RouteNode{
        ArrayList<RouteEdge> edges = new ArrayList<>();
        int edgeCount;
        int distance;
        boolean done;
        boolean expanded;
        boolean noCross;
        String stationId;
        String lineId;
        String lineGroup;
        int transferFlag;
        int previous;

        @Override
        public String toString(){
            return "#"+stationId+", done: "+done;
        }
    }

    /**
     * travelTime is in seconds. isTransfer is 1 only for a priced transfer edge; track edges and
     * zero-cost cross edges keep 0. targetId and targetIndex name the same station.
     */
    class RouteEdge{
        String targetId;
        int targetIndex;
        int travelTime;
        int isTransfer;
    }


    /**
     * Adds the outgoing edges of one node: track edges to its neighbours on the line, then
     * transfer edges to its "cross" stations. Target nodes are created on demand, so the graph
     * grows only where the search reaches.
     */
    void buildEdges(int nodeIndex){
        RouteNode node = nodes.get(nodeIndex);
        try {
            JSONObject data = stations.getJSONObject(node.stationId);

            // "m" limits direction: 0 allows both neighbours, 1 only next_station_id, 2 only
            // parent_station_id; any other value adds no track edge. A neighbour id of "0" means
            // there is none.
            int mode = data.getInt("m");

            String nextStation = data.getString("next_station_id");
            if ((mode == 0 || mode == 1) && !nextStation.equals("0")) {
                RouteEdge e = new RouteEdge();
                e.targetId = nextStation;
                e.travelTime = data.getInt("time_sec");
                e.targetIndex = findOrAddNode(nextStation);
                node.edges.add(e);
                node.edgeCount++;
            }

            String prevStation = data.getString("parent_station_id");
            if ((mode == 0 || mode == 2) && !prevStation.equals("0")) {
                RouteEdge e = new RouteEdge();
                e.targetId = prevStation;
                // The backward hop reads the parent's time_sec, because a station's time_sec is
                // the time of the hop to its next station. Both directions of one hop therefore
                // cost the same.
                e.travelTime = stations.getJSONObject(prevStation).getInt("time_sec");
                e.targetIndex = findOrAddNode(prevStation);
                node.edges.add(e);
                node.edgeCount++;
            }

            // Transfer edges come only from stations whose "tunnel" is 0.
            if (data.getInt("tunnel") == 0) {
                Set<String> transfers = new HashSet<>();
                Set<String> transfersFull = new HashSet<>();
                if (data.has("cross")) {
                    JSONArray crossList = data.getJSONArray("cross");
                    for (int k = 0; k < crossList.length(); k++) {
                        // A cross station in the exclusion set, or one whose "d" is 1, gets no
                        // edge. transfersFull keeps every other target; transfers keeps those on a
                        // destination line group.
                        if (!currentStations.contains(crossList.getString(k))) {
                            JSONObject toData = stations.getJSONObject(crossList.getString(k));
                            if(toData.getInt("d") != 1){
                                transfersFull.add(crossList.getString(k));
                                JSONObject toLine = lines.getJSONObject(toData.getString("line_id"));
                                String toLineGroup = toLine.getString("line_group");
                                if (toGroups.contains(toLineGroup)) {
                                    transfers.add(crossList.getString(k));
                                }
                            }
                        }
                    }
                }

                Iterator<String> iter;
                // When any remaining transfer lands on a destination line group, only those are
                // built. Example: targets A (group 3) and B (group 7) with toGroups {3} build only
                // A; with toGroups {5}, both are built.
                if (transfers.size() > 0) {
                    iter = transfers.iterator();
                } else {
                    iter = transfersFull.iterator();
                }
                while (iter.hasNext()) {
                    RouteEdge e = new RouteEdge();
                    e.targetId = iter.next();
                    e.travelTime = transferTime * 60;
                    e.isTransfer = 1;
                    // A "ct" entry keyed by the target id overrides the default, in minutes; a ct
                    // value of 4 gives a 240 s edge.
                    if (data.has("ct")) {
                        JSONObject ct = data.getJSONObject("ct");
                        if (ct.has(e.targetId)) {
                            e.travelTime = ct.getInt(e.targetId)*60;
                        }
                    }
                    int crossNodeIndex = findOrAddNode(e.targetId);
                    boolean crossNocross = nodes.get(crossNodeIndex).noCross;
                    // When exactly one side is a nocross station, or both stations are on the same
                    // line id, the edge costs 0 and is not a transfer. Backtracking then neither
                    // counts it nor turns it into a plan.
                    if(nodes.get(nodeIndex).noCross && !crossNocross ||
                            !nodes.get(nodeIndex).noCross && crossNocross){
                        e.travelTime = 0;
                        e.isTransfer = 0;
                    }
                    if(nodes.get(nodeIndex).lineId.equals(nodes.get(crossNodeIndex).lineId)){
                        e.travelTime=0;
                        e.isTransfer=0;
                    }
                    e.targetIndex = crossNodeIndex;
                    node.edges.add(e);
                    node.edgeCount++;
                }
            }

            // expanded is set only after every edge is added. After a JSONException it stays false
            // and the sweep in computeRoute calls buildEdges again for that node.
            nodes.get(nodeIndex).expanded = true;

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Runs synchronously and returns nothing. Results go to MyApplication.routes, lastIndex,
     * fromStationJson and toStationJson.
     */
    public void computeRoute() {
        Log.d(logTag, "Route begin");

        // Subscribers are told to reset before the old routes are cleared and rebuilt.
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("resetRoute"));
        MyApplication.lastIndex = -1;
        MyApplication.routes.clear();

        try {
            // The config value is in minutes; when it is missing or unreadable, the default of 5
            // stays.
            if(MyApplication.config.has("transfer")){
                transferTime = MyApplication.config.getInt("transfer");
            }
        } catch (JSONException e) {
            // keep the default transfer time
        }

        try {
            // A missing "metro", "lines" or "stations" object, or an unknown fromId or toId,
            // throws to the outer catch, and routes stays empty.
            lines = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines");
            stations = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations");
            JSONObject fromStation = stations.getJSONObject(fromId);

            JSONObject fromLine = lines.getJSONObject(fromStation.getString("line_id"));
            // put changes the shared station object in metroData, so fromStationJson, toStationJson and
            // later reads all see line_color.
            fromStation.put("line_color", fromLine.getString("line_color"));
            MyApplication.fromStationJson = fromStation;

            JSONObject toStation = stations.getJSONObject(toId);
            // later reassigned for the transfer and station rows
            JSONObject currentLine = lines.getJSONObject(toStation.getString("line_id"));
            toStation.put("line_color", currentLine.getString("line_color"));
            MyApplication.toStationJson = toStation;

            fromStations = new LinkedHashSet<>();
            toStations = new LinkedHashSet<>();
            toLines = new LinkedHashSet<>();
            toGroups = new LinkedHashSet<>();

            // The origin cluster is the origin, its cross stations and their cross stations, each
            // level added only when the station one level up has "tunnel" 0. LinkedHashSet drops
            // duplicates and keeps insertion order, which is the order of seeding.
            fromStations.add(fromId);
            if (stations.getJSONObject(fromId).has("cross") && stations.getJSONObject(fromId).getInt("tunnel") == 0) {
                JSONArray crossList = stations.getJSONObject(fromId).getJSONArray("cross");
                for (int i = 0; i < crossList.length(); i++) {
                    fromStations.add(crossList.getString(i));
                    if (stations.getJSONObject(crossList.getString(i)).has("cross") && stations.getJSONObject(crossList.getString(i)).getInt("tunnel") == 0) {
                        JSONArray subCrossList = stations.getJSONObject(crossList.getString(i)).getJSONArray("cross");
                        for (int j = 0; j < subCrossList.length(); j++) {
                            fromStations.add(subCrossList.getString(j));
                        }
                    }

                }
            }
            Log.d(logTag, "allFrom = " + fromStations.toString());

            toStations.add(toId);
            // Same two-level expansion as the origin cluster, except that the destination's
            // "tunnel" is checked only after its "cross" list is read.
            if (stations.getJSONObject(toId).has("cross")) {
                JSONArray crossList = stations.getJSONObject(toId).getJSONArray("cross");
                if(stations.getJSONObject(toId).getInt("tunnel") == 0) {
                    for (int i = 0; i < crossList.length(); i++) {
                        toStations.add(crossList.getString(i));
                        if (stations.getJSONObject(crossList.getString(i)).has("cross") && stations.getJSONObject(crossList.getString(i)).getInt("tunnel") == 0) {
                            JSONArray subCrossList = stations.getJSONObject(crossList.getString(i)).getJSONArray("cross");
                            for (int j = 0; j < subCrossList.length(); j++) {
                                toStations.add(subCrossList.getString(j));
                            }
                        }
                    }
                }
            }
            Log.d(logTag, "allTo = " + toStations.toString());

            for (String toStationId : toStations) {
                JSONObject to = stations.getJSONObject(toStationId);
                toLines.add(to.getString("line_id"));
                JSONObject toLine = lines.getJSONObject(to.getString("line_id"));
                String toLineGroup = toLine.getString("line_group");
                // Group "0" is left out, so stations without a group never trigger the transfer
                // preference in buildEdges.
                if(!toLineGroup.equals("0")) {
                    toGroups.add(toLineGroup);
                }
            }
            Log.d(logTag, "toLines = " + toLines.toString());
            Log.d(logTag, "toGroups = " + toGroups.toString());

            // The first pass runs with nothing excluded.
            currentStations = new HashSet<>();
            nodes = new ArrayList<>();
            plans = new ArrayList<>();

            int j = -1;
            int baseTransfer = -1;
            int i=0;
            int bestDistance = Integer.MAX_VALUE;

            // At most 16 passes. j indexes the pass and selects its exclusion set.
            for (; i < 16; i++) {
                nodes.clear();

                j++;

                if(j>0){
                    // Plans are appended while earlier passes trace back their paths. When a pass
                    // needs a plan that was never recorded, the search ends.
                    if(j > plans.size()){
                        break;
                    }
                    currentStations = plans.get(j-1);
                }

                Log.d(logTag, "Plan step " + j+" X:"+currentStations.toString());

                // Each pass rebuilds the graph from scratch so that its exclusion set shapes the
                // edges.
                nodeCount = 0;
                currentNode = 0;

                Iterator<String> fromIterator;

                fromIterator = fromStations.iterator();
                while(fromIterator.hasNext()){
                    String fromStationId = fromIterator.next();
                    // Origin stations in the exclusion set are not seeded. This is how a plan that
                    // holds an origin station forces a start from another station of the cluster.
                    if(!currentStations.contains(fromStationId)) {
                        int fromIndex = findOrAddNode(fromStationId);
                        RouteNode fromNode = nodes.get(fromIndex);
                        fromNode.stationId = fromStationId;
                        fromNode.distance = 0;
                        fromNode.done = true;
                    }
                }


                int pass=0;
                // Label-correcting search rather than a priority queue: at most 10 sweeps in index
                // order, each relaxing every reached node. Nodes created during a sweep raise
                // nodeCount and are visited in the same sweep. A sweep with no change ends the
                // loop early.
                while(pass<10){
                    currentNode = 0;
                    int updateFlag = 0;
                    while(currentNode<nodeCount){
                        if(!nodes.get(currentNode).expanded) {
                            buildEdges(currentNode);
                        }

                        // Unreached nodes have MAX_VALUE distance and are skipped, which also
                        // keeps the addition below from overflowing.
                        if(!nodes.get(currentNode).done){
                            currentNode++;
                            continue;
                        }

                        int nodeDistance = nodes.get(currentNode).distance;

                        for(int edgeIndex=0; edgeIndex<nodes.get(currentNode).edgeCount; edgeIndex++){
                            int targetNode = nodes.get(currentNode).edges.get(edgeIndex).targetIndex;
                            int totalDistance = nodeDistance + nodes.get(currentNode).edges.get(edgeIndex).travelTime;
                            // Strict less-than: on a tie, the predecessor found first is kept.
                            if(totalDistance < nodes.get(targetNode).distance){
                                nodes.get(targetNode).distance = totalDistance;
                                nodes.get(targetNode).done = true;
                                nodes.get(targetNode).previous = currentNode;
                                nodes.get(targetNode).transferFlag = nodes.get(currentNode).edges.get(edgeIndex).isTransfer;
                                updateFlag = 1;
                            }
                        }
                        currentNode++;
                    }
                    if(updateFlag == 0){
                        break;
                    }
                    pass++;
                }

                Iterator<String> toIterator;

                toIterator = toStations.iterator();

                int toDistance = Integer.MAX_VALUE;
                int toStationNode = -1;
                // Picks the reached destination-cluster station with the lowest distance. Members
                // the search never touched are created here and stay unreached.
                while(toIterator.hasNext()){
                    String toStationId = toIterator.next();
                    int toIndex = findOrAddNode(toStationId);
                    if(nodes.get(toIndex).done && toDistance>nodes.get(toIndex).distance){
                        toDistance = nodes.get(toIndex).distance;
                        toStationNode = toIndex;
                    }
                }

                // No destination station is reachable under this exclusion set, so the next plan
                // is tried.
                if(toDistance == Integer.MAX_VALUE){
                    continue;
                }
                // On the first route, bestDistance is MAX_VALUE and both cut-offs pass. Later, the
                // search stops at a route more than 660 s slower than the best, or more than 1.7
                // times as long. Examples: best 1200 s and new 1900 s stop on the difference
                // (700); best 600 s and new 1100 s stop on the ratio (1.83); best 1000 s and new
                // 1500 s continue.
                if(toDistance-bestDistance > 60*11) {
                    break;
                }

                if((float)toDistance/bestDistance > 1.7){
                    break;
                }

                // bestDistance keeps the smallest destination time seen so far.
                bestDistance = bestDistance>toDistance ? toDistance : bestDistance;

                if(toStationNode >= 0){

                    ArrayList<String> nodePath = new ArrayList<>();

                    boolean isDirect = true;
                    int transfersCount = 0;
                    // Walks previous links from the destination back to a seed, so nodePath lists
                    // stations destination-first. For each station entered by a transfer edge, it
                    // records a plan: the current exclusion set plus that landing station. A later
                    // pass must then avoid that transfer. The plan is dropped when an existing
                    // plan already contains all of it.
                    while (true) {
                        nodePath.add(nodes.get(toStationNode).stationId);

                        if(nodes.get(toStationNode).transferFlag>0){
                            Set<String> plan = new HashSet<>(currentStations);
                            plan.add(nodes.get(toStationNode).stationId);
                            boolean partialTransfer = false;
                            for(Set<String> s : plans){
                                if(s.containsAll(plan)){
                                    partialTransfer = true;
                                    break;
                                }
                            }
                            if(!partialTransfer) {
                                plans.add(plan);
                            }
                            isDirect = false;
                            transfersCount++;
                        }

                        // A seed has distance 0, so the walk ends at the origin-cluster station
                        // the path starts from.
                        if(nodes.get(toStationNode).distance == 0){
                            break;
                        }

                        toStationNode = nodes.get(toStationNode).previous;

                        if(toStationNode<0){
                            break;
                        }
                    }

                    // A single-station path means a destination station was itself a seed; it is
                    // not a route, though any plans recorded above remain.
                    if(nodePath.size() < 2){
                        continue;
                    }

                    // A path is dropped when its station set contains every station of an accepted
                    // route, which removes detours that extend an earlier route. Plans recorded
                    // above still stand.
                    Set<String> currentRouteSet = new HashSet(nodePath);

                    boolean isUnique = true;
                    int count = 0;
                    while(count < MyApplication.routes.size()){
                        Route iroute = MyApplication.routes.get(count);
                        if(currentRouteSet.containsAll(iroute.routeSet)){
                            isUnique = false;
                            break;
                        }
                        count++;
                    }
                    if(!isUnique){
                        continue;
                    }

                    // The first unique path fixes baseTransfer, so it always passes the check
                    // below. Later paths with more transfers are dropped.
                    if(baseTransfer<0){
                        baseTransfer = transfersCount;
                    }

                    // For a path without transfers, the next plan excludes its starting station
                    // (the last entry of nodePath), so a later pass can start from another station
                    // of the origin cluster.
                    if(transfersCount == 0){
                        Set<String> plan = new HashSet<>();
                        plan.add(nodePath.get(nodePath.size()-1));
                        plans.add(plan);
                    }
                    if(transfersCount > baseTransfer){
                        continue;
                    }

                    Route route = new Route();
                    route.routeSet = currentRouteSet;
                    route.path = new ArrayList<>();
                    route.from = stations.getJSONObject(fromId);
                    route.to = stations.getJSONObject(toId);
                    route.rawRoute = new ArrayList<>();

                    // rawRoute is the station list in travel order, from origin to destination.
                    int k = nodePath.size()-1;
                    while(k>=0) {
                        String step = nodePath.get(k);
                        route.rawRoute.add(step);
                        k--;
                    }

                    // path repeats rawRoute with "-1" markers where a transfer row belongs. On a
                    // line change, a marker is added when both stations have the same nocross
                    // state. A change between a nocross and a non-nocross station passes without a
                    // marker, matching the zero-cost edges in buildEdges.
                    boolean prevTransfer = false;
                    String prevLineId = null;
                    k = nodePath.size()-1;
                    while(k>=0) {
                        String step = nodePath.get(k);
                        // Here isTransfer only means the station's "nocross" is positive.
                        boolean isTransfer = stations.getJSONObject(step).getInt("nocross") > 0;
                        if (prevLineId != null) {
                            if (!stations.getJSONObject(step).getString("line_id").equals(prevLineId)) {
                                // A non-nocross stop that sits between two nocross stops on a line
                                // change counts as a real transfer. It gets a marker, and
                                // toDistance grows by one transfer (a transferTime of 5 adds 300
                                // s), so route.routeTime includes it. prevLineId takes the next
                                // station's line.
                                if(k>0){
                                    String nextStep = nodePath.get(k-1);
                                    if(stations.getJSONObject(nextStep).getInt("nocross")>0 && !isTransfer && prevTransfer){
                                        route.path.add("-1");
                                        toDistance+=transferTime*60;
                                        k--;
                                        prevLineId = stations.getJSONObject(nextStep).getString("line_id");
                                        route.path.add(step);
                                        prevTransfer = false;
                                        // the next station is skipped as well
                                        k--;
                                        continue;
                                    }
                                }
                                if(isTransfer == prevTransfer){
                                    route.path.add("-1");
                                }
                            }
                        }
                        // These record the station just added, for the line-change test on the
                        // next step.
                        prevTransfer = stations.getJSONObject(step).getInt("nocross") > 0;
                        prevLineId = stations.getJSONObject(step).getString("line_id");
                        route.path.add(step);
                        k--;
                    }

                    Log.d("rawRoute", route.rawRoute.toString());

                    route.route = new ArrayList<>();
                    // With one item there is nothing to show, so no route is built.
                    if(route.path.size() <= 1){
                        continue;
                    }

                    String prevGroup = "0";

                    JSONObject prevObject = null;
                    // Per z value, mstations counts shown stops and mdistance sums km. isFrom
                    // collects the z values the route touches. The local toStations maps each z to
                    // its first station id and fromStations to its last; both hide the fields of
                    // the same name.
                    HashMap<Integer, Integer> mstations = new HashMap<>();
                    HashMap<Integer, Double> mdistance = new HashMap<>();
                    double totalDistance = 0;
                    Set<Integer> isFrom = new HashSet<>();
                    HashMap<Integer, String> toStations = new HashMap<>();
                    HashMap<Integer, String> fromStations = new HashMap<>();
                    // A marker is only added after a station, so path.get(0) is a station and a
                    // valid start point for straight-line distances.
                    JSONObject currentStation = stations.getJSONObject(route.path.get(0));
                    Location prevLoc = new Location("");
                    prevLoc.setLatitude(currentStation.getDouble("lat"));
                    prevLoc.setLongitude(currentStation.getDouble("lon"));

                    // startDistance is the km from MyApplication.referenceStationId to the route's
                    // first station; only the "kmi" fare unit uses it.
                    JSONObject cfromStation = stations.getJSONObject(MyApplication.referenceStationId);
                    Location cfromStationLoc = new Location("");
                    cfromStationLoc.setLatitude(cfromStation.getDouble("lat"));
                    cfromStationLoc.setLongitude(cfromStation.getDouble("lon"));
                    double startDistance = cfromStationLoc.distanceTo(prevLoc)/1000;
                    int firstZ = -1;
                    int currentTransfers = 0;
                    int firstStation = 1;
                    int transferPending = 0;
                    int stopsCount = 0;

                    // challengeIndex is the 1-based position of the item just read, so
                    // route.path.get(challengeIndex) is the next item. A marker is always followed
                    // by a station, so that lookup stays in range.
                    Iterator<String> iter = route.path.iterator();
                    int lastZ = 0;
                    int z = 0;
                    int challengeIndex = 0;
                    while(iter.hasNext()){
                        String it = iter.next();
                        challengeIndex++;
                        // Station ids must parse as integers; "-1" is the only negative value.
                        if(Integer.parseInt(it)<0){
                            currentTransfers++;
                            JSONObject nextStation =  stations.getJSONObject(route.path.get(challengeIndex));
                            currentLine =  lines.getJSONObject(nextStation.getString("line_id"));
                            // A non-zero line_link makes the row use the linked line's name and
                            // colour.
                            if(currentLine.getInt("line_link")!=0){
                                currentLine = lines.getJSONObject(currentLine.getString("line_link"));
                            }
                            String lineName = app.getLocalizedString(currentLine, "line_name");


                            Airport destAirport = new Airport();
                            destAirport.name = context.getString(R.string.Transfer);
                            destAirport.iata = "";
                            destAirport.city = lineName;
                            destAirport.country = currentLine.getString("line_color");

                            // Minutes shown on the transfer row: the default, or the "ct" entry of
                            // the last station row keyed by the next station's id.
                            int tt = transferTime;
                            if(currentStation.has("ct")){
                                JSONObject ct = currentStation.getJSONObject("ct");
                                if(ct.has(nextStation.getString("station_id"))){
                                    tt = ct.getInt(nextStation.getString("station_id"));
                                }
                            }

                            JSONObject transferItem = new JSONObject();
                            transferItem.put("station_name", context.getString(R.string.Transfer));
                            transferItem.put("station_name_en", "");
                            transferItem.put("transfer_time", tt + " " + context.getString(R.string.m));
                            transferItem.put("line_name", lineName);
                            transferItem.put("line_color", currentLine.getString("line_color"));
                            route.route.add(transferItem);
                            // transferPending lets the next shown station adjust the counts.
                            // prevObject is cleared, so the walk across the transfer uses
                            // straight-line distance. firstStation asks for a toward row on the
                            // new line.
                            transferPending = 1;
                            prevObject = null;

                            firstStation = 1;
                            continue;
                        }
                        currentStation = stations.getJSONObject(it);

                        String lineGroup = lines.getJSONObject(currentStation.getString("line_id")).getString("line_group");
                        int prevZ = z;

                        if(firstStation>0){
                            String nextToward = "";
                            int ahead=challengeIndex;
                            while(ahead<route.path.size()){
                                String it2 = route.path.get(ahead);
                                if(Integer.parseInt(it2)>=0) {
                                    JSONObject station2 = stations.getJSONObject(it2);
                                    JSONObject line2 = lines.getJSONObject(station2.getString("line_id"));
                                    if (line2.getString("line_group").equals(lineGroup)) {
                                        if (!station2.getString("line_id").equals(currentStation.getString("line_id"))) {
                                            nextToward = line2.getString("line_hint");
                                        }
                                    } else {
                                        break;
                                    }
                                }else{
                                    break;
                                }
                                ahead++;
                            }
                            if(nextToward.length() > 0){
                                JSONObject towardItem = new JSONObject();
                                towardItem.put("station_name", context.getString(R.string.toward)+" "+nextToward);
                                towardItem.put("station_name_en", "");
                                towardItem.put("line_color", lines.getJSONObject(currentStation.getString("line_id")).getString("line_color"));
                                route.route.add(towardItem);
                            }
                            firstStation = 0;
                        }

                        // A loop station with a name is shown as its first cross station, unless
                        // that station is already on the path.
                        if(currentStation.getInt("loop") > 0){
                            if (currentStation.has("cross") &&   currentStation.getString("station_name").length()>0){
                                String nextStation = currentStation.getJSONArray("cross").getString(0);
                                if(!route.path.contains(nextStation)){
                                    currentStation =  stations.getJSONObject(nextStation);
                                }
                            }
                        }

                        // Nameless stations get no row of their own; when one is the last item,
                        // the destination station's object is shown instead.
                        if(currentStation.getString("station_name").length()>0){
                            currentLine =  lines.getJSONObject(currentStation.getString("line_id"));
                            // Writes line_color into the shared station object, so later reads of
                            // metroData see it.
                            currentStation.put("line_color", currentLine.getString("line_color"));
                            if(prevObject != null &&
                                    prevObject.getString("station_name").equals(currentStation.get("station_name")) &&
                                            prevObject.getString("line_color").equals(currentStation.get("line_color"))) {
                                // same stop as the previous one: skip it entirely
                                prevGroup = lineGroup;
                                continue;
                            }
                            stopsCount++;
                            route.route.add(currentStation);
                            z = currentStation.getInt("z");
                            // In the first row after a transfer, staying in the same non-zero line
                            // group undoes the transfer count. When z is unchanged, the landing
                            // station is not counted a second time for that z or for stopsCount.
                            if (transferPending > 0) {
                                if(prevGroup.equals(lineGroup) && Integer.parseInt(prevGroup)>0) {
                                    currentTransfers--;
                                }
                                if(prevZ == z){
                                    if(mstations.get(z) > 0) {
                                        mstations.put(z, mstations.get(z) - 1);
                                    }
                                    stopsCount--;
                                }
                                transferPending = 0;
                            }
                            if (firstZ < 0) {
                                firstZ = z;
                            }
                            if (!isFrom.contains(z)) {
                                isFrom.add(z);
                            }
                            // The first station id seen per z is kept; the last one seen
                            // overwrites.
                            if (!toStations.containsKey(z)) {
                                toStations.put(z, currentStation.getString("station_id"));
                            }
                            fromStations.put(z, currentStation.getString("station_id"));
                            if (!mstations.containsKey(z)) {
                                mstations.put(z, 1);
                                mdistance.put(z, 0.0);
                            } else {
                                mstations.put(z, mstations.get(z) + 1);
                            }

                            lastZ = z;
                        }else{
                            if(challengeIndex == route.path.size()){
                                route.route.add(stations.getJSONObject(toId));
                            }
                        }
                        prevGroup = lineGroup;

                        // Updated after every station row, so the count after the last processed
                        // station stands.
                        route.transfers = currentTransfers;

                        double d = 0;
                        double lat = currentStation.getDouble("lat");
                        double lon = currentStation.getDouble("lon");
                        // Coordinates of 0,0 count as missing: d stays 0 and prevLoc keeps the
                        // last real position.
                        if(lat != 0 || lon != 0){
                            Location currentLoc = new Location("");
                            currentLoc.setLatitude(lat);
                            currentLoc.setLongitude(lon);
                            d = currentLoc.distanceTo(prevLoc);
                            prevLoc = currentLoc;
                        }
                        double linkDistance = 0;
                        // For neighbours on a line, the stored distance_m of the earlier station
                        // in line order is used. The km are booked to the z of the later station,
                        // and that z also becomes prevZ for the next row.
                        if(prevObject!=null){
                            int parentId = currentStation.getInt("parent_station_id");
                            int nextId = currentStation.getInt("next_station_id");
                            int prevStopId = prevObject.getInt("station_id");
                            if(parentId == prevStopId){
                                linkDistance = prevObject.getDouble("distance_m");
                                z = currentStation.getInt("z");
                            }
                            if(nextId == prevStopId){
                                linkDistance = currentStation.getDouble("distance_m");
                                z = prevObject.getInt("z");
                            }
                        }
                        // the stored distance between neighbours wins over the straight-line one
                        if(linkDistance != 0 || !(d > 0)){
                            d = linkDistance;
                        }
                        // Only positive distances are booked; a z first seen here starts at 0 km.
                        if(d>0) {
                            if(!mdistance.containsKey(z)){
                                mdistance.put(z, 0.0);
                            }
                            mdistance.put(z, mdistance.get(z) + d/1000);
                            totalDistance += d/1000;
                        }
                        prevObject = currentStation;
                    }

                    route.distanceKm = totalDistance;

                    // Labels hold the route's stations plus each one's cross stations.
                    route.rawRouteLabels = new HashSet<>();
                    for(String step : route.rawRoute){
                        route.rawRouteLabels.add(step);
                        JSONObject station = stations.getJSONObject(step);
                        if(station.has("cross")){
                            for(int s=0; s<station.getJSONArray("cross").length(); s++){
                                route.rawRouteLabels.add(station.getJSONArray("cross").getString(s));
                            }
                        }
                    }

                    String prices = "";
                    double priceToAdd = 0;
                    try {
                        // Each rule is an array: a list of z labels (optionally "#n"), one or more
                        // sub-rules, and an optional object of start or stop conditions.
                        JSONArray pricesArray = app.toJsonArray(MyApplication.metroData.get("rules"));
                        for (int m = 0; m < pricesArray.length(); m++) {
                            JSONArray rule2 = pricesArray.getJSONArray(m);
                            JSONArray stationsList2 = rule2.getJSONArray(0);
                            JSONArray rules2 = app.toJsonArray(pricesArray.getJSONArray(m).get(1));
                            // A rule with one z and one "p" sub-rule is a flat fee for touching
                            // that z. The last matching rule's fee is kept, not summed, and its z
                            // is removed so later rules ignore it.
                            if(stationsList2.length() == 1 && rules2.length() == 1){
                                int from = Integer.parseInt(stationsList2.getString(0).replace("#", ""));
                                if(isFrom.contains(from) && rules2.getJSONObject(0).getString("t").equals("p")) {
                                    priceToAdd = rules2.getJSONObject(0).getDouble("1");
                                    isFrom.remove(from);
                                }
                            }
                        }
                        int dcount = isFrom.size();
                        // z 0 is dropped when the route also touches other z values.
                        if(isFrom.contains(0) && dcount>1){
                            isFrom.remove(0);
                        }
                        ArrayList<Double> priceCheckTable = new ArrayList<>();
                        HashMap<Integer, Double> simplePriceCheckTable = new HashMap<>();
                        HashMap<String, Double> priceCheckTable2 = new HashMap<>();
                        for (int ruleIndex = 0; ruleIndex < pricesArray.length(); ruleIndex++) {
                            JSONArray rule = pricesArray.getJSONArray(ruleIndex);
                            String condition = rule.getJSONArray(0).getString(0);
                            boolean stationsCountCondition = false;
                            // A "#n" rule applies only when the route touches exactly n z values
                            // after the removals above; for "st" units it counts the route's
                            // stopsCount.
                            if (condition.indexOf("#") >= 0) {
                                if (Integer.parseInt(rule.getJSONArray(0).getString(0).replace("#", "")) != isFrom.size()) {
                                    continue;
                                }
                                stationsCountCondition = true;
                            }
                            JSONArray stationsList = rule.getJSONArray(0);
                            JSONArray rules = app.toJsonArray(rule.get(1));

                            Set<Integer> vars = new HashSet<>();
                            String vars_str = "";
                            for (int m = 0; m < stationsList.length(); m++) {
                                vars_str+=stationsList.getString(m)+"|";
                                vars.add(Integer.parseInt(stationsList.getString(m).replace("#", "")));
                            }

                            // priceCheckTable3 holds candidate prices for this rule, of which the
                            // lowest wins. price2 gathers surcharges that are added on top.
                            ArrayList<Double> priceCheckTable3 = new ArrayList<>();
                            double vals = 0;
                            double stopTotal = 0;
                            // vals sums the km and stopTotal the stop counts over the rule's z values.
                            // A z not on the route adds nothing.
                            for (int m = 0; m < stationsList.length(); m++) {
                                if(mdistance.containsKey(Integer.parseInt(stationsList.getString(m).replace("#", "")))){
                                    vals += mdistance.get(Integer.parseInt(stationsList.getString(m).replace("#", "")));
                                }
                                if(mstations.containsKey(Integer.parseInt(stationsList.getString(m).replace("#", "")))){
                                    stopTotal += mstations.get(Integer.parseInt(stationsList.getString(m).replace("#", "")));
                                }
                            }

                            double price = 0;
                            double price2 = 0;
                            for (int m = 0; m < rules.length(); m++) {
                                JSONObject r = rules.getJSONObject(m);
                                // "l" sub-rules reuse the result of an earlier rule stored under
                                // its z key string, such as "1|2|". Only rules processed before
                                // this one can be referenced, so rule order matters.
                                if (r.getString("t").equals("l")) {
                                    if (priceCheckTable2.containsKey(r.getString("0"))) {
                                        price += priceCheckTable2.get(r.getString("0"));
                                    }
                                    continue;
                                }
                                if (!r.has("0") || r.getString("0").length() == 0) {
                                    if (r.get("t").equals("p")) {
                                        if (r.has("1") && r.getString("1").length() > 0) {
                                            price2 += r.getDouble("1");
                                        } else {
                                            // With no fixed fee, the candidate is the sum of
                                            // earlier single-z results for this rule's z values.
                                            double priceLimit = 0;
                                            for (int j1 = 0; j1 < stationsList.length(); j1++) {
                                                int itemToCheck = Integer.parseInt(stationsList.getString(j1).replace("#", ""));
                                                if (simplePriceCheckTable.get(itemToCheck) != null) {
                                                    priceLimit += simplePriceCheckTable.get(itemToCheck);
                                                }
                                            }
                                            priceCheckTable3.add(priceLimit);
                                        }
                                    } else if (r.has("1") && r.getString("1").equals("free")) {
                                        // A free candidate pulls the minimum far below zero, which
                                        // later shows as "Free".
                                        priceCheckTable3.add(0 - 1000000.0);
                                    } else if (r.has("1") && r.getString("1").equals("TABLE")) {
                                        // Looks up pricetable by the first and the last station
                                        // the route visits in the rule's first z; without both
                                        // entries, no candidate is added.
                                        int fromStationId = Integer.parseInt(stationsList.getString(0).replace("#", ""));
                                        String firstId = toStations.get(fromStationId);
                                        String lastId = fromStations.get(fromStationId);
                                        if(firstId != null &&
                                                lastId != null && MyApplication.metroData.getJSONObject("pricetable").has(firstId) &&
                                                MyApplication.metroData.getJSONObject("pricetable").getJSONObject(firstId).has(lastId)){
                                            priceCheckTable3.add(MyApplication.metroData.getJSONObject("pricetable").getJSONObject(firstId).getDouble(lastId));
                                        }
                                    } else {
                                        priceCheckTable3.add(r.getDouble("1"));
                                    }
                                } else {
                                    double r0 = 0;
                                    if(r.has("0")){
                                        r0 = r.getDouble("0");
                                    }

                                    String metric = "";
                                    if(r.has("m")){
                                        metric = r.getString("m");
                                    }

                                    String unit = "";
                                    if (r.has("u")) {
                                        unit = r.getString("u");
                                    }
                                    double key = 9999999;
                                    // Per-transfer surcharge; "<" caps the count at r0 - 1.
                                    // Example: r0 = 3, 5 transfers and a rate of 1.5 add 2 × 1.5 =
                                    // 3.0.
                                    if (unit.equals("transfer")) {
                                        key = currentTransfers;
                                        if (metric.equals("<") && key >= r0) {
                                            key = r0 - 1;
                                        }
                                        price2 += key * r.getDouble("1");
                                        continue;
                                    } else if (unit.equals("st")) {
                                        key = stopTotal;
                                        if(stationsCountCondition){
                                            key = stopsCount;
                                        }
                                    }
                                    if (unit.equals("min")) {
                                        // Whole minutes of the route time, truncated.
                                        key = (toDistance / 60);
                                    }
                                    if (unit.equals("km")) {
                                        key = vals;
                                    }
                                    if (unit.equals("mi")) {
                                        key = 0.621371192 * vals;
                                    }
                                    if (unit.equals("kmi")) {
                                        // Half the sum of route km and startDistance, in miles.
                                        key = 0.5 * (vals + startDistance) * 0.621371192;
                                    }



                                    if (metric.equals("<") && key < r0) {
                                        priceCheckTable3.add(r.getDouble("1"));
                                    }
                                    if (metric.equals(">") && key > r0) {
                                        // A stepped surcharge per whole step above the threshold.
                                        // Example: r0 = 10, d = 5, rate 2 and 23 km: floor(13 / 5)
                                        // = 2 steps add 4.
                                        if(r.getString("t").equals("p") && unit.equals("km")){
                                            double step = r.getDouble("d");
                                            double excess = vals - r.getDouble("0");
                                            if(step == 0){
                                                step = 1;
                                            }
                                            double s = Math.floor(excess/step);
                                            double adds = r.getDouble("1")*s;
                                            price2 += adds;
                                        }else {
                                            priceCheckTable3.add(r.getDouble("1"));
                                        }
                                    }

                                    // Steps between r0 and the cap in "3", rounded up. Example: r0
                                    // = 5, cap 20, d = 5, rate 1 and 12 km: ceil(7 / 5) = 2 adds
                                    // 2.
                                    if (metric.equals("...")) {
                                        double from = r.getDouble("3");
                                        if(key >= r0 && r.getString("t").equals("p")) {
                                            double step = r.getDouble("d");
                                            double km = 0;
                                            if(vals>from) {
                                                km = from;
                                            }else{
                                                km = vals;
                                            }
                                            km-=r0;
                                            if(step == 0){
                                                step = 1;
                                            }
                                            double s = Math.ceil(km/step);
                                            double adds = r.getDouble("1")*s;
                                            price2 += adds;
                                        }
                                    }
                                }
                            }
                            if(price>0) {
                                priceCheckTable3.add(price);
                            }
                            // The rule's price is its lowest candidate, or 0 when there is none.
                            price = priceCheckTable3.size() > 0 ? Collections.min(priceCheckTable3) : 0;
                            // The result is stored for later rules only when the route covers all
                            // the rule's z values. A "start" or "stop" entry zeroes it unless
                            // firstZ or lastZ matches that entry's key.
                            if(!stationsCountCondition && isFrom.containsAll(vars)){
                                if(rule.length() >= 3) {
                                    JSONObject r = rule.getJSONObject(2);
                                    for(int m=0; m<r.names().length(); m++) {
                                        String station_key = r.names().getString(m);
                                        int station_id = Integer.parseInt(station_key);
                                        JSONObject rule0 = r.getJSONObject(station_key);
                                        // the entry's values are read but metric and unit stay empty
                                        if(rule0.has("1")){
                                            rule0.getDouble("1");
                                        }
                                        String metric = "";
                                        if (rule0.has("m")) {
                                            rule0.getString("m");
                                        }
                                        String unit = "";
                                        if(rule0.has("u")){
                                            rule0.getString("u");
                                        }
                                        if(rule0.getString("1").equals("start") && station_id!=firstZ){
                                            price = 0;
                                            price2 = 0;
                                        }
                                        if(rule0.getString("1").equals("stop") && station_id!=lastZ){
                                            price = 0;
                                            price2 = 0;
                                        }
                                        double key = 9999999;
                                        if (unit.equals("st")) {
                                            key = mstations.get(station_id);
                                        }
                                        if (unit.equals("km")) {
                                            key = mdistance.get(z);
                                        }
                                        if (metric.equals("<") && !(key < 0)) {
                                            price = 0;
                                            price2 = 0;
                                        }
                                        if (metric.equals(">") && !(key > 0)) {
                                            price = 0;
                                            price2 = 0;
                                        }
                                    }
                                }

                                // The stored value is the base price plus surcharges, under both
                                // the single-z key and the z key string.
                                if(price!=0) {
                                    if(stationsList.length() == 1){
                                        simplePriceCheckTable.put(stationsList.getInt(0), price+price2);
                                    }
                                    priceCheckTable2.put(vars_str, price+price2);
                                }
                            }

                            boolean skip = true;
                            // A rule adds to the total only when it is a "#n" rule, or when the
                            // route's z set equals the rule's exactly.
                            if (stationsCountCondition || isFrom.equals(vars)) {
                                skip = false;
                                if (price != 0) {
                                    priceCheckTable.add(price);
                                }
                                priceToAdd += price2;
                            }

                            if (skip) {
                                continue;
                            }
                        }

                        // Lowest applying price plus all flat fees and surcharges. String.format
                        // uses the default locale, so the decimal separator can vary. An exception
                        // anywhere in pricing leaves the price empty.
                        double total = (priceCheckTable.size() > 0 ? Collections.min(priceCheckTable) : 0) + priceToAdd;
                        JSONObject metroInfo = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0);
                        prices = metroInfo.has("currency") && total > 0
                                ? String.format("%.2f %s", total, metroInfo.getString("currency")) : "";
                        if (metroInfo.has("currency") && total < 0) {
                            prices = "Free";
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    route.price = prices;

                    route.routeTime = toDistance;

                    // Example: 3725 s gives h = 1 and mi = (3725 - 3600) / 60 = 2, shown as
                    // "01:02"; seconds are truncated.
                    int h = toDistance / 3600;
                    int mi = (toDistance - h * 60 * 60) / 60;

                    route.time = String.format("%02d:%02d", h, mi);
                    route.diagramCount = new ArrayList<>();
                    route.diagramColor = new ArrayList<>();
                    int totalStations = 0;
                    String prevLineIdX = "";
                    int currentSeg = 0;
                    // Only rows with a line_id (stations) count. Consecutive stations are merged
                    // while their line colour stays the same, even across line ids. Example: 3
                    // stops on red line A, 2 on red line B and 4 on blue give counts [5, 4] and
                    // colours [red, blue].
                    for(int p=0; p<route.route.size(); p++){
                        JSONObject seg = route.route.get(p);
                        if(seg.has("line_id")){
                            String thisLineId = seg.getString("line_id");
                            if(!thisLineId.equals(prevLineIdX)){
                                if(prevLineIdX.length()>0) {
                                    JSONObject prevLine = lines.getJSONObject(prevLineIdX);
                                    JSONObject line = lines.getJSONObject(thisLineId);
                                    if(!prevLine.getString("line_color").equals(line.getString("line_color"))){
                                        route.diagramCount.add(currentSeg);
                                        route.diagramColor.add(prevLine.getString("line_color"));
                                        currentSeg=0;
                                    }
                                }
                                prevLineIdX = thisLineId;
                            }
                            currentSeg++;
                            totalStations++;
                        }
                    }
                    if(currentSeg>0 && prevLineIdX.length()>0) {
                        JSONObject line = lines.getJSONObject(prevLineIdX);
                        route.diagramCount.add(currentSeg);
                        route.diagramColor.add(line.getString("line_color"));
                    }
                    route.diagramTotal = totalStations;
                    // lastIndex moves from -1 to 0 when the first route is added.
                    if(MyApplication.lastIndex<0) {
                        MyApplication.lastIndex+=1;
                    }

                    MyApplication.routes.add(route);

                    Log.d(logTag, "Route: "+route.rawRoute.toString());
                    // This break leaves the pass loop, so at most four routes are kept.
                    if(MyApplication.routes.size() >= 4){
                        break;
                    }
                }

            }

            // A route with fewer transfers sorts first if it is at most 180 s slower; otherwise
            // shorter time wins. Example: A with 1 transfer at 1500 s and B with none at 1650 s
            // put B first (1470 ≤ 1500); at 1700 s for B, A comes first.
            Collections.sort(MyApplication.routes, new Comparator()
            {
                public int compare(Object o1, Object o2) {

                    Route x1 = (Route) o1;
                    Route x2 = (Route) o2;

                    if(x2.transfers < x1.transfers && x2.routeTime-180 <= x1.routeTime){
                        return 1;
                    }
                    if(x1.transfers < x2.transfers && x1.routeTime-180 <= x2.routeTime){
                        return -1;
                    }

                    return  x1.routeTime - x2.routeTime;
                }});

        }catch (Exception e){
            // An exception before this point skips the sort; routes added so far stay in
            // MyApplication.routes.
            e.printStackTrace();
        }
        Log.d(logTag, "Route end");
    }
}
