/*
 * Builds the sectioned lists behind a sticky-header list: either alarm zones grouped by partition,
 * or video doorbells grouped under two camera headers. getInstance(boolean) reads the shared
 * RGSystem and runs createData. createHeaders also fills the position-to-partition map that
 * loadByPartition reads. loadByPartition leaves this provider unchanged: it picks a subset of the
 * headers and items already built and wraps them in a fresh provider through the private
 * getInstance. The search term and cancel flag act only on the camera list, and a new search term
 * takes effect only at the next createData.
 */
package com.fendavel.irisco.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.VideoDoorbellHeaderViewModel;
import com.fendavel.irisco.model.VideoDoorbellItemViewModel;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;
import java.util.HashMap;

import lannetor.stickyheaders.adapters.StickyHeadersDataProviderBase;

public class VideoDoorbellDataProvider extends StickyHeadersDataProviderBase<VideoDoorbellItemViewModel, VideoDoorbellHeaderViewModel> {

    /**
     * When false, getCamerasWithHeader adds no doorbells, so both camera headers stay empty.
     */
    private boolean shouldShowIpCameras = true;
    private boolean shouldShowPirCameras = true;
    /**
     * Stored lower-cased by setSearchTerm; null or empty means no filtering.
     */
    private String searchTerm;
    private boolean isCameraScreen;
    /**
     * Stays a blank space unless createHeaders finds an activity to load the string resource from;
     * every doorbell item copies this label.
     */
    private String ipCamerasLabel = " ";
    private String pirCamerasLabel = " ";
    /**
     * Volatile so that a flag set from another thread is seen by a search loop already running;
     * the loop checks it once per doorbell, and only while a search term is set.
     */
    private volatile boolean cancelSearch;

    private RGSystem system;
    /**
     * Maps header position (0, 1, 2, ...) to partition id, in the order the system lists
     * partitions; every createHeaders call rebuilds it, and it stays empty on the camera screen.
     */
    private HashMap<Integer, Integer> mHashMapPositionHeaderIds = new HashMap<>();

    private VideoDoorbellDataProvider() {
    }

    /**
     * Wraps lists built elsewhere without calling createData, so the new provider shows exactly
     * the given subset.
     */
    private static VideoDoorbellDataProvider getInstance(SparseArray<VideoDoorbellHeaderViewModel> headers, ArrayList<VideoDoorbellItemViewModel> items, boolean isCameraScreen) {
        VideoDoorbellDataProvider dataProvider = new VideoDoorbellDataProvider();
        dataProvider.system = RGSystem.getInstance();
        dataProvider.isCameraScreen = isCameraScreen;
        dataProvider.setHeaders(headers);
        dataProvider.setItems(items);

        return dataProvider;
    }

    public static VideoDoorbellDataProvider getInstance(boolean isCameraScreen) {
        VideoDoorbellDataProvider dataProvider = new VideoDoorbellDataProvider();
        dataProvider.system = RGSystem.getInstance();
        dataProvider.isCameraScreen = isCameraScreen;
        dataProvider.createData();

        return dataProvider;
    }

    /**
     * Headers must be built first, because createHeaders loads the camera labels that
     * getCamerasWithHeader copies into each item.
     */
    public void createData() {
        setHeaders(createHeaders());
        setItems(createItems());
    }

    public VideoDoorbellDataProvider loadByPartition(int partitionId) {

        ArrayList<VideoDoorbellItemViewModel> arrayItems = new ArrayList<>();
        SparseArray<VideoDoorbellHeaderViewModel> arrayHeaders = new SparseArray<>();

        //Partition 0 shows everything
        if (partitionId == 0) {
            arrayItems = getItems();
            arrayHeaders = getHeaders();
        } else {
            // partitionId counts from 1, so id n selects header position n - 1; an id beyond the
            // header count yields an empty provider.
            if (partitionId - 1 >= 0 && partitionId - 1 < getHeaders().size()) {

                int headerPostion = partitionId - 1;
                // The position is turned into a partition id because headers are keyed by id.
                // Example: partitions 3 and 7 give the map {0: 3, 1: 7}, so loadByPartition(2)
                // looks at position 1, then at header key 7. With no mapping, as on the camera
                // screen, the position itself is the key, which matches the camera header ids 0
                // and 1.
                if (mHashMapPositionHeaderIds != null) {
                    Integer positionHeader = mHashMapPositionHeaderIds.get(headerPostion);
                    if (positionHeader != null) {
                        headerPostion = positionHeader;
                    }
                }

                // SparseArray.get returns null for a missing key, which leaves the result empty.
                VideoDoorbellHeaderViewModel header = getHeaders().get(headerPostion);
                if (header != null) {
                    arrayHeaders.put(header.getId(), header);
                    // Items are filtered by header id out of the list already built, not rebuilt
                    // from the system.
                    arrayItems.addAll(selectPartitionDetectors(header.getId()));
                }
            }
        }

        return getInstance(arrayHeaders, arrayItems, this.isCameraScreen);
    }

    public ArrayList<VideoDoorbellItemViewModel> createItems() {
        ArrayList<VideoDoorbellItemViewModel> items = new ArrayList<>();

        // Without a system, no items are built.
        if (system == null) {
            return items;
        }

        // On the camera screen partitions make no difference; otherwise each zone is listed once
        // for each partition it belongs to, under that partition's id.
        if (system.getArrayPartitions() != null && system.getArrayPartitions().size() != 0) {
            if (isCameraScreen) {
                items.addAll(getCamerasWithHeader());
            } else {
                for (Partition partition : system.getArrayPartitions()) {
                    items.addAll(getPartitionDetectors(partition.getId()));
                }
            }
        } else {
            if (isCameraScreen) {
                items.addAll(getCamerasWithHeader());
            } else {
                // With no partitions, every zone gets header id -1, and createHeaders builds no
                // header for that id.
                items.addAll(getDetectors());
            }
        }

        return items;
    }

    ////////////////////////////  CREACIÓN HEADERS  \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

    private SparseArray<VideoDoorbellHeaderViewModel> createHeaders() {
        SparseArray<VideoDoorbellHeaderViewModel> mapHeaders = new SparseArray<>();
        //clave posición cabecera - partición id
        mHashMapPositionHeaderIds = new HashMap<>();

        //Si estamos en la screen de cámaras
        //2 cabeceras: IP Camera - PIR Camera
        if (isCameraScreen) {

            // Without an activity, both labels keep their blank-space defaults.
            Activity activity = ConstantsRisco.getActivity();
            if (activity != null) {
                ipCamerasLabel = activity.getResources().getString(R.string.videodoorbell_one);
                pirCamerasLabel = activity.getResources().getString(R.string.videodoorbell_two);
            }

            VideoDoorbellHeaderViewModel videoDoorbellHeaderIpCamera = new VideoDoorbellHeaderViewModel(0, ipCamerasLabel);
            VideoDoorbellHeaderViewModel videoDoorbellHeaderPirCamera = new VideoDoorbellHeaderViewModel(1, pirCamerasLabel);

            mapHeaders.put(0, videoDoorbellHeaderIpCamera);
            mapHeaders.put(1, videoDoorbellHeaderPirCamera);
        } else {
            // Headers are keyed by partition id, a null name becomes an empty string, and names
            // are trimmed; a partition with no zones still gets a header.
            if (system != null && system.getArrayPartitions() != null && system.getArrayPartitions().size() != 0) {
                int i = 0;
                String name;
                String partitionName;
                VideoDoorbellHeaderViewModel videoDoorbellHeaderViewModel;
                for (Partition partition : system.getArrayPartitions()) {
                    partitionName = system.getPartitionName(partition.getId());
                    if (partitionName == null) {
                        partitionName = "";
                    }
                    name = partitionName.trim();
                    videoDoorbellHeaderViewModel = new VideoDoorbellHeaderViewModel(partition.getId(), name);

                    mapHeaders.put(partition.getId(), videoDoorbellHeaderViewModel);
                    // i counts headers in iteration order, giving the position that
                    // loadByPartition later translates back to an id.
                    mHashMapPositionHeaderIds.put(i, partition.getId());
                    i++;
                }
            }
        }

        return mapHeaders;
    }

    /**
     * All doorbells go under header id 0 and nothing goes under header 1. The list is empty when
     * there are no site details or shouldShowIpCameras is false.
     */
    private ArrayList<VideoDoorbellItemViewModel> getCamerasWithHeader() {
        ArrayList<VideoDoorbellItemViewModel> cameras = new ArrayList<>();

        // The doorbells come from the site details, whether or not the site has IP cameras.
        if (system.getSiteDetails() != null) {
            if (shouldShowIpCameras) {
                ArrayList<RiscoDoorbell> doorbells = RGSystem.getInstance().getSiteDetails().getDoorbells();
                VideoDoorbellItemViewModel videoDoorbellItemViewModel;
                if (doorbells != null && doorbells.size() > 0) {
                    for (int i = 0; i < doorbells.size(); i++) {
                        RiscoDoorbell doorbell = doorbells.get(i);
                        // Matching is case-insensitive, since the term was lower-cased when set
                        // and each name is lower-cased here; cancelling returns the matches found
                        // so far.
                        if (!TextUtils.isEmpty(searchTerm)) {
                            if (cancelSearch) {
                                return cameras;
                            }
                            if (doorbell.getName().toLowerCase().contains(searchTerm)) {
                                videoDoorbellItemViewModel = new VideoDoorbellItemViewModel(ipCamerasLabel, 0, doorbell, true, true);
                                cameras.add(videoDoorbellItemViewModel);
                            }
                        } else {
                            videoDoorbellItemViewModel = new VideoDoorbellItemViewModel(ipCamerasLabel, 0, doorbell, true, true);
                            cameras.add(videoDoorbellItemViewModel);
                        }

                    }
                }
            }
        }

        return cameras;
    }

    private ArrayList<VideoDoorbellItemViewModel> getDetectors() {

        ArrayList<VideoDoorbellItemViewModel> detectors = new ArrayList<>();

        // Every zone is listed in system order, with no partition check.
        ArrayList<Zone> arrayZones = system.getArrayZones();
        if (arrayZones != null) {
            int size = arrayZones.size();
            for (int i = 0; i < size; i++) {
                Zone zone = arrayZones.get(i);

                VideoDoorbellItemViewModel videoDoorbellItemViewModel = new VideoDoorbellItemViewModel(-1, zone, false, false);
                detectors.add(videoDoorbellItemViewModel);
            }
        }

        return detectors;

    }

    private ArrayList<VideoDoorbellItemViewModel> getPartitionDetectors(int id_partition) {

        ArrayList<VideoDoorbellItemViewModel> videoDoorbellItemViewModels = new ArrayList<>();

        ArrayList<Zone> arrayZones = system.getArrayZones();
        if (arrayZones != null) {
            int size = arrayZones.size();
            for (int i = 0; i < size; i++) {
                Zone zone = arrayZones.get(i);
                //Add from this partition
                VideoDoorbellItemViewModel videoDoorbellItemViewModel;

                // The partition name is looked up and trimmed for each matching zone; a null name
                // is passed on as null.
                if (system.isZoneInPartition(zone, id_partition)) {

                    system.getPartition(id_partition);
                    String namePartition = system.getPartitionName(id_partition);
                    if (namePartition != null) {
                        namePartition = namePartition.trim();
                    }
                    videoDoorbellItemViewModel = new VideoDoorbellItemViewModel(namePartition, id_partition, zone, false, false);

                    videoDoorbellItemViewModels.add(videoDoorbellItemViewModel);
                }
            }
        }

        return videoDoorbellItemViewModels;
    }

    private ArrayList<VideoDoorbellItemViewModel> selectPartitionDetectors(int id_partition) {
        ArrayList<VideoDoorbellItemViewModel> videoDoorbellItemViewModels = new ArrayList<>();
        // Reads this provider's current items, so it finds only items whose header id equals the
        // partition id, as getPartitionDetectors assigns them.
        for (VideoDoorbellItemViewModel videoDoorbellItemViewModel : getItems()) {
            if (videoDoorbellItemViewModel.getHeaderId() == id_partition) {
                videoDoorbellItemViewModels.add(videoDoorbellItemViewModel);
            }
        }
        return videoDoorbellItemViewModels;
    }

    public void setShouldShowIpCameras(boolean shouldShowIpCameras) {
        this.shouldShowIpCameras = shouldShowIpCameras;
    }

    public void setShouldShowPirCameras(boolean shouldShowPirCameras) {
        this.shouldShowPirCameras = shouldShowPirCameras;
    }

    /**
     * Lower-casing here pairs with the lower-cased names in getCamerasWithHeader; the new term
     * applies at the next createData.
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        if (this.searchTerm != null) {
            this.searchTerm = this.searchTerm.toLowerCase();
        }
    }

    public void setCancelSearch(boolean cancelSearch) {
        this.cancelSearch = cancelSearch;
    }


}
