/*
 * Builds the sticky-header list data for a detectors screen or a cameras screen from the RGSystem
 * model. In detector mode there is one header per partition, keyed by partition id, and zone items
 * are tagged with that id. With no partitions, zones are listed flat under header id -1. In camera
 * mode the two fixed headers 0 and 1 hold IP cameras and zones with a PIR camera, and the list can
 * be narrowed by a lowercased search term and stopped early by a cancel flag. loadByPartition
 * derives a new, narrower provider from the data already built, without reading the system again.
 */
package com.fendavel.irisco.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.DetectorHeaderViewModel;
import com.fendavel.irisco.model.DetectorItemViewModel;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;
import java.util.HashMap;

import lannetor.stickyheaders.adapters.StickyHeadersDataProviderBase;

/**
 * Set of Detectors headers
 * <p>
 * <p>
 * Each of which has an associated groups
 */
public class DetectorsDataProvider extends StickyHeadersDataProviderBase<DetectorItemViewModel, DetectorHeaderViewModel> {
    /**
     * Shared system model taken from RGSystem.getInstance(); every header and item builder reads
     * zones, cameras and partitions from it.
     */
    private RGSystem system;
    /**
     * Chooses the layout: true gives the fixed camera headers 0 and 1, false gives one header per
     * partition.
     */
    private boolean isCameraScreen;

    /**
     * Both camera flags start true and are read only while items are built, so a change takes
     * effect on the next createItems or createData call.
     */
    private boolean shouldShowIpCameras = true;
    private boolean shouldShowPirCameras = true;

    /**
     * Placeholder labels used until createHeaders loads the localized strings; they stay a single
     * space when no activity is available.
     */
    private String ipCamerasLabel = " ";
    private String pirCamerasLabel = " ";
    /**
     * Holds the term lowercased by setSearchTerm; names are lowercased before the contains check,
     * so matching ignores case.
     */
    private String searchTerm;
    /**
     * Volatile, so a value set from another thread is seen by a camera loop already running, which
     * then returns the items it has collected so far.
     */
    private volatile boolean cancelSearch;

    /**
     * Maps a partition's position in system order to its id; only createHeaders fills it, and only
     * in detector mode.
     */
    private HashMap<Integer, Integer> mHashMapPositionHeaderIds = new HashMap<>();

    private DetectorsDataProvider() {
    }

    /**
     * Wraps headers and items that are already built without calling createData, so the system is
     * not read again; loadByPartition relies on this.
     */
    private static DetectorsDataProvider getInstance(SparseArray<DetectorHeaderViewModel> headers, ArrayList<DetectorItemViewModel> items, boolean isCameraScreen) {
        DetectorsDataProvider instance = new DetectorsDataProvider();
        instance.system = RGSystem.getInstance();
        instance.isCameraScreen = isCameraScreen;
        instance.setHeaders(headers);
        instance.setItems(items);

        return instance;
    }

    /**
     * Public entry point: creates a provider and fills it at once from the current system state.
     */
    public static DetectorsDataProvider getInstance(boolean isCameraScreen) {
        DetectorsDataProvider instance = new DetectorsDataProvider();
        instance.system = RGSystem.getInstance();
        instance.isCameraScreen = isCameraScreen;
        instance.createData();

        return instance;
    }

    public void createData() {
        // Headers are built first because createHeaders sets the camera labels that
        // getCamerasWithHeader copies into each camera item.
        setHeaders(createHeaders());
        setItems(createItems());
    }

    /**
     * Returns a new provider narrowed to one section. 0 keeps every header and item, and n selects
     * the nth header. Example: for partitions with ids 3 and 7, partition 2 gives position 1, the
     * map turns it into id 7, and only items with header id 7 are kept. In camera mode the map is
     * empty, so partition 1 looks up key 0, the IP camera header. A value out of range gives an
     * empty provider.
     */
    public DetectorsDataProvider loadByPartition(int partition) {
        SparseArray<DetectorHeaderViewModel> headers;
        ArrayList<DetectorItemViewModel> items;

        if (partition == 0) {
            items = getItems();
            headers = getHeaders();
        } else {
            items = new ArrayList<>();
            headers = new SparseArray<>();

            int position = partition - 1;
            if (position >= 0 && position < getHeaders().size()) {
                if (mHashMapPositionHeaderIds != null) {
                    Integer id = mHashMapPositionHeaderIds.get(position);
                    if (id != null) {
                        position = id;
                    }
                }
                DetectorHeaderViewModel header = getHeaders().get(position);
                if (header != null) {
                    headers.put(header.getId(), header);
                    // Items come from this provider's current list rather than being rebuilt, so
                    // any search filter used when they were built carries over.
                    items.addAll(selectPartitionDetectors(header.getId()));
                }
            }
        }

        // The new provider starts with the default camera flags, no search term and an empty
        // position map.
        return getInstance(headers, items, isCameraScreen);
    }

    /**
     * Returns an empty list when there is no system. Camera mode gives the same two-section camera
     * list whether or not partitions exist. Otherwise zones are grouped by partition in system
     * order, or listed flat under header id -1 when there are no partitions.
     */
    public ArrayList<DetectorItemViewModel> createItems() {
        ArrayList<DetectorItemViewModel> data = new ArrayList<>();

        if (system == null) return data;

        if (system.getArrayPartitions() != null && system.getArrayPartitions().size() != 0) {
            if (isCameraScreen) {
                data.addAll(getCamerasWithHeader());
            } else {
                // A zone that belongs to several partitions is added once for each of them.
                for (Partition partition : system.getArrayPartitions()) {
                    data.addAll(getPartitionDetectors(partition.getId()));
                }
            }

        } else {
            if (isCameraScreen) {
                data.addAll(getCamerasWithHeader());
            } else {
                data.addAll(getDetectors());
            }
        }

        return data;
    }

    /**
     * Generate headers for current system
     */
    private SparseArray<DetectorHeaderViewModel> createHeaders() {
        SparseArray<DetectorHeaderViewModel> headers = new SparseArray<>();
        // Reset on every call so positions from an earlier system state do not remain.
        mHashMapPositionHeaderIds = new HashMap<>();

        if (isCameraScreen) {
            Activity activity = ConstantsRisco.getActivity();
            if (activity != null) {
                ipCamerasLabel = activity.getResources().getString(R.string.ip_camera);
                pirCamerasLabel = activity.getResources().getString(R.string.pir_camera);
            }

            // Ids 0 and 1 match the header ids that getCamerasWithHeader gives to IP camera items
            // and PIR zone items.
            DetectorHeaderViewModel header1 = new DetectorHeaderViewModel(0, ipCamerasLabel);
            DetectorHeaderViewModel header2 = new DetectorHeaderViewModel(1, pirCamerasLabel);
            headers.put(0, header1);
            headers.put(1, header2);
        } else {
            // Without partitions the header set stays empty, which matches the -1 header id that
            // getDetectors gives its items.
            if (system == null || system.getArrayPartitions() == null || system.getArrayPartitions().size() == 0)
                return headers;

            int position = 0;
            for (Partition partition : system.getArrayPartitions()) {
                String headerName = system.getPartitionName(partition.getId());
                if (headerName == null) headerName = "";
                // A null partition name becomes an empty title, and names are trimmed.
                DetectorHeaderViewModel header = new DetectorHeaderViewModel(partition.getId(), headerName.trim());
                headers.put(partition.getId(), header);
                mHashMapPositionHeaderIds.put(position, partition.getId());
                position++;
            }
        }

        return headers;
    }

    /**
     * Builds the same camera items as getCamerasWithHeader, but with header id -1 and no label,
     * giving a list without sections.
     */
    private ArrayList<DetectorItemViewModel> getCameras() {
        ArrayList<DetectorItemViewModel> data = new ArrayList<>();
        if (system.getArrayIpCameras() != null && shouldShowIpCameras) {
            ArrayList<IpCamera> ipcameras = system.getArrayIpCameras();
            for (int i = 0, length = ipcameras.size(); i < length; ++i) {
                IpCamera isCamera = ipcameras.get(i);
                // The cancel flag is checked for each element only while a search term is set, so
                // a build without a filter always runs to the end.
                if (!TextUtils.isEmpty(searchTerm)) {
                    if (cancelSearch) return data;
                    if (isCamera.getName().toLowerCase().contains(searchTerm))
                        data.add(new DetectorItemViewModel(-1, isCamera, true, true));
                } else {
                    data.add(new DetectorItemViewModel(-1, isCamera, true, true));
                }
            }
        }

        if (system.getArrayZones() != null && shouldShowPirCameras) {
            ArrayList<Zone> zones = system.getArrayZones();
            for (int i = 0, length = zones.size(); i < length; ++i) {
                Zone zone = zones.get(i);
                // Only zones with a PIR camera attached count as cameras.
                if (zone.getPirCam() == null) continue;

                if (!TextUtils.isEmpty(searchTerm)) {
                    if (cancelSearch) return data;
                    if (zone.getZoneName().toLowerCase().contains(searchTerm))
                        data.add(new DetectorItemViewModel(-1, zone, false, true));
                } else {
                    data.add(new DetectorItemViewModel(-1, zone, false, true));
                }
            }
        }

        return data;
    }

    /**
     * IP cameras come first under header 0, then PIR camera zones under header 1, each tagged with
     * the matching label from createHeaders.
     */
    private ArrayList<DetectorItemViewModel> getCamerasWithHeader() {
        ArrayList<DetectorItemViewModel> data = new ArrayList<>();

        if (system.getArrayIpCameras() != null && shouldShowIpCameras) {
            ArrayList<IpCamera> ipcameras = system.getArrayIpCameras();
            for (int i = 0, length = ipcameras.size(); i < length; ++i) {
                IpCamera isCamera = ipcameras.get(i);
                if (!TextUtils.isEmpty(searchTerm)) {
                    if (cancelSearch) return data;
                    if (isCamera.getName().toLowerCase().contains(searchTerm))
                        data.add(new DetectorItemViewModel(ipCamerasLabel, 0, isCamera, true, true));
                } else {
                    data.add(new DetectorItemViewModel(ipCamerasLabel, 0, isCamera, true, true));
                }
            }
        }

        if (system.getArrayZones() != null && shouldShowPirCameras) {
            ArrayList<Zone> zones = system.getArrayZones();
            for (int i = 0, length = zones.size(); i < length; ++i) {
                Zone zone = zones.get(i);
                if (zone.getPirCam() == null) continue;

                if (!TextUtils.isEmpty(searchTerm)) {
                    if (cancelSearch) return data;
                    if (zone.getZoneName().toLowerCase().contains(searchTerm))
                        data.add(new DetectorItemViewModel(pirCamerasLabel, 1, zone, false, true));
                } else {
                    data.add(new DetectorItemViewModel(pirCamerasLabel, 1, zone, false, true));
                }
            }
        }

        return data;
    }

    /**
     * Collects the IP cameras and PIR camera zones assigned to one partition, tagged with the
     * trimmed partition name, which can be null here; no search filter is applied.
     */
    private ArrayList<DetectorItemViewModel> getPartitionCameras(int partitionId) {
        ArrayList<DetectorItemViewModel> data = new ArrayList<>();

        ArrayList<IpCamera> isCameras = system.getArrayIpCameras();
        if (isCameras != null) {
            for (int j = 0, k = isCameras.size(); j < k; ++j) {
                IpCamera camera = isCameras.get(j);

                if (system.isCameraInPartition(camera, partitionId)) {
                    String headerName = system.getPartitionName(partitionId);
                    if (headerName != null) headerName = headerName.trim();
                    data.add(new DetectorItemViewModel(headerName, partitionId, camera, true, true));
                }
            }
        }
        ArrayList<Zone> zones = system.getArrayZones();
        if (zones != null) {
            for (int j = 0, k = zones.size(); j < k; ++j) {
                Zone zone = zones.get(j);
                if (zone.getPirCam() != null && system.isZoneInPartition(zone, partitionId)) {
                    String headerName = system.getPartitionName(partitionId);
                    if (headerName != null) headerName = headerName.trim();
                    data.add(new DetectorItemViewModel(headerName, partitionId, zone, false, true));
                }
            }
        }

        return data;
    }

    /**
     * Create a new item list for the system zones
     */
    private ArrayList<DetectorItemViewModel> getDetectors() {
        ArrayList<DetectorItemViewModel> data = new ArrayList<>();
        ArrayList<Zone> zones = system.getArrayZones();
        if (zones != null) {
            for (int j = 0, k = zones.size(); j < k; ++j) {
                Zone zone = zones.get(j);
                // Every zone is kept under header id -1; the search term is not applied here.
                data.add(new DetectorItemViewModel(-1, zone, false, false));
            }
        }
        return data;
    }

    /**
     * Create a list of objects from partition zones
     */
    private ArrayList<DetectorItemViewModel> getPartitionDetectors(int partitionId) {
        ArrayList<DetectorItemViewModel> data = new ArrayList<>();

        ArrayList<Zone> zones = system.getArrayZones();
        if (zones != null) {
            for (int j = 0, k = zones.size(); j < k; ++j) {
                Zone zone = zones.get(j);
                if (system.isZoneInPartition(zone, partitionId)) {
                    system.getPartition(partitionId);
                    String headerName = system.getPartitionName(partitionId);
                    if (headerName != null) headerName = headerName.trim();
                    // The partition id serves as the item's header id and is also the header key
                    // in createHeaders, so each item lines up with its section.
                    data.add(new DetectorItemViewModel(headerName, partitionId, zone, false, false));
                }
            }
        }

        return data;
    }

    /**
     * Keeps the current items whose header id matches, in their existing order.
     */
    private ArrayList<DetectorItemViewModel> selectPartitionDetectors(int headerId) {
        ArrayList<DetectorItemViewModel> res = new ArrayList<>();
        ArrayList<DetectorItemViewModel> items = getItems();
        for (DetectorItemViewModel item : items) {
            if (item.getHeaderId() == headerId) {
                res.add(item);
            }
        }
        return res;
    }

    public void setShouldShowIpCameras(boolean shouldShowIpCameras) {
        this.shouldShowIpCameras = shouldShowIpCameras;
    }

    public void setShouldShowPirCameras(boolean shouldShowPirCameras) {
        this.shouldShowPirCameras = shouldShowPirCameras;
    }

    /**
     * A null or empty term turns filtering off; the term affects only items built later by
     * createItems or createData.
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        if (this.searchTerm != null)
            this.searchTerm = this.searchTerm.toLowerCase();
    }

    /**
     * Setting true makes a camera build that is filtering by a search term stop at its next
     * element; this class never resets the flag.
     */
    public void setCancelSearch(boolean cancelSearch) {
        this.cancelSearch = cancelSearch;
    }
}
