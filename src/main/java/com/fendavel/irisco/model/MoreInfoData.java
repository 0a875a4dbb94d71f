package com.fendavel.irisco.model;

import com.fendavel.irisco.wuws.model.ArmFailSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Why arming failed, for one fail source: each reason text with the partitions it applies to, and the names
 * of those partitions. RGSystem builds a list of these from the partitions' last arm fail reasons and
 * DialogSystemReadyMoreInfo shows one section per entry.
 */
public class MoreInfoData {

    private ArmFailSource source;
    private final Map<String, String> reasons = new LinkedHashMap<>();
    private final List<String> description = new ArrayList<>();

    /**
     * The entry of the list with the given source, or null: reasons of one source from several partitions
     * are merged into one entry.
     */
    public static MoreInfoData find(List<MoreInfoData> list, ArmFailSource source) {
        for (MoreInfoData data : list) {
            if (data.getSource() == source) {
                return data;
            }
        }
        return null;
    }

    public ArmFailSource getSource() {
        return source;
    }

    public void setSource(ArmFailSource source) {
        this.source = source;
    }

    /** Reason text to the comma separated partition names it applies to, in the order found. */
    public Map<String, String> getReasons() {
        return reasons;
    }

    /** Names of the partitions that failed for this source. */
    public List<String> getDescription() {
        return description;
    }
}
