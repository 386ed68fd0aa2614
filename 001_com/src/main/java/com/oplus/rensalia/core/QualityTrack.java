/*
 * Turns a JSON quality report covering one or more engines into a list of QualityDataWrapper
 * records, one per engine, each holding a power, a memory and a thermal entry.
 * QualityItem.fromJson parses the JSON into parallel lists, and buildDcsData walks them by engine
 * index, copying values into the three entries. It adds the screen state, battery status, current
 * date, session id and installed unit version. Entry i of each per-engine list belongs to
 * engineIds entry i, while the temperature lists hold four values per engine.
 */
package com.oplus.rensalia.core;

import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.oplus.rensalia.base.utils.ParseUtil;
import com.oplus.rensalia.dcs.data.QualityDataWrapper;
import com.oplus.rensalia.dcs.data.UnitMemory;
import com.oplus.rensalia.dcs.data.UnitPower;
import com.oplus.rensalia.dcs.data.UnitThermal;
import com.oplus.aiunit.urt.core.UnitManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QualityTrack {

    private static final String TAG = "QualityTrack";

    /**
     * Offsets inside each engine's four-value block in maxTemps and avgTemps; MEM_NUM is the block
     * size, so engine i's values start at index i * 4.
     */
    private static final int MEM_TYPE_BAT = 0;
    private static final int MEM_TYPE_FRONT = 1;
    private static final int MEM_TYPE_FRAME = 2;
    private static final int MEM_TYPE_BACK = 3;
    private static final int MEM_NUM = 4;

    /**
     * Column indexes of one row in the cpuFreqTimes matrix; CPU_FREQ_TIME is both the row width
     * and the number of flat values consumed per row.
     */
    private static final int CPU_ID = 0;
    private static final int CPU_FREQ = 1;
    private static final int CPU_TIME = 2;
    private static final int CPU_FREQ_TIME = 3;


    /**
     * Returns null when the JSON cannot be parsed or lists no engine ids; otherwise returns one
     * wrapper per engine id, in engineIds order. Every per-engine list must hold at least as many
     * entries as engineIds, and the temperature lists at least four times as many. Otherwise
     * List.get throws IndexOutOfBoundsException, which this method does not catch.
     */
    public static ArrayList<QualityDataWrapper> buildDcsData(Context context, UnitManager unitManager, String json, String unitName, int sessionId) {

        QualityDataWrapper unitStatsDataWrapper = null;
        UnitPower unitPower = null;
        UnitMemory unitMemory = null;
        UnitThermal unitThermal = null;

        QualityItem qualityItem = QualityItem.fromJson(json);
        if (qualityItem == null || qualityItem.engineIds.isEmpty()) {
            return null;
        }

        // Screen state and battery status are read once, before the loop, so every engine in the
        // report gets the same values.
        boolean isScreenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        int batteryStatus = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);

        // Formatted from the current time as a year, month and day with no separators, using the
        // default time zone; one value is shared by all wrappers.
        String date = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        ArrayList<QualityDataWrapper> dateWrapperArray = new ArrayList<>(qualityItem.engineIds.size());

        for (int i = 0; i < qualityItem.engineIds.size(); i++) {
            // A fresh wrapper per engine; the three entries are taken from it, so the setters
            // below fill the wrapper that is added at the end of the iteration.
            unitStatsDataWrapper = new QualityDataWrapper(date, unitName);
            unitPower = unitStatsDataWrapper.getPower();
            unitMemory = unitStatsDataWrapper.getMemory();
            unitThermal = unitStatsDataWrapper.getThermal();

            int versionUnitId = qualityItem.engineIds.get(i);
            // The version is looked up by engine id and converted to a string with String.valueOf,
            // and the same string goes into all three entries.
            String unitVersion = String.valueOf(unitManager.getInstaller().getInstalledVersion(versionUnitId));

            unitPower.setStart(qualityItem.startTs.get(i));
            unitPower.setEnd(qualityItem.endTs.get(i));
            unitPower.setSession(String.valueOf(sessionId));
            unitPower.setCallCnt(qualityItem.runTimes.get(i));
            unitPower.setTotalDu(qualityItem.durations.get(i));
            unitPower.setUnitId(versionUnitId);
            unitPower.setUnitVersion(unitVersion);
            unitPower.setScreenMode(isScreenOn ? 1 : 0);
            unitPower.setPowerMode(batteryStatus);

            // cpuFreqTimes holds flat (id, freq, time) triples per engine
            int cpuFreqTimes[][] = new int[qualityItem.cpuFreqTimes.get(i).size() / CPU_FREQ_TIME][CPU_FREQ_TIME];
            // Row m copies flat indexes 3m, 3m+1 and 3m+2, so row 1 reads indexes 3, 4 and 5.
            // Because the row count uses integer division, a list of 8 values gives 2 rows and its
            // last 2 values are not copied.
            for (int m = 0; m < cpuFreqTimes.length; m++) {
                cpuFreqTimes[m][CPU_ID] = qualityItem.cpuFreqTimes.get(i).get(m * CPU_FREQ_TIME + CPU_ID);
                cpuFreqTimes[m][CPU_FREQ] = qualityItem.cpuFreqTimes.get(i).get(m * CPU_FREQ_TIME + CPU_FREQ);
                cpuFreqTimes[m][CPU_TIME] = qualityItem.cpuFreqTimes.get(i).get(m * CPU_FREQ_TIME + CPU_TIME);
            }
            unitPower.setCpuEnergy(ParseUtil.toJsonString(cpuFreqTimes));


            unitMemory.setStart(qualityItem.startTs.get(i));
            unitMemory.setEnd(qualityItem.endTs.get(i));
            // longValue truncates the float toward zero, so an average of 123.9 is stored as 123.
            unitMemory.setAvgMem(qualityItem.avgMems.get(i).longValue());
            unitMemory.setMaxMem(qualityItem.maxMems.get(i).longValue());
            unitMemory.setSession(String.valueOf(sessionId));
            unitMemory.setCallCnt(qualityItem.runTimes.get(i));
            unitMemory.setUnitId(versionUnitId);
            unitMemory.setUnitVersion(unitVersion);

            unitThermal.setStart(qualityItem.startTs.get(i));
            unitThermal.setEnd(qualityItem.endTs.get(i));
            unitThermal.setSession(String.valueOf(sessionId));
            unitThermal.setCallCnt(qualityItem.runTimes.get(i));
            unitThermal.setUnitId(versionUnitId);
            unitThermal.setUnitVersion(unitVersion);
            unitThermal.setScreenMode(isScreenOn ? 1 : 0);
            unitThermal.setPowerMode(batteryStatus);

            // temperatures are stored as MEM_NUM consecutive sensor values per engine
            unitThermal.setMaxTempBat(qualityItem.maxTemps.get(i * MEM_NUM + MEM_TYPE_BAT));
            unitThermal.setAvgTempBat(qualityItem.avgTemps.get(i * MEM_NUM + MEM_TYPE_BAT));
            unitThermal.setMaxTempFront(qualityItem.maxTemps.get(i * MEM_NUM + MEM_TYPE_FRONT));
            unitThermal.setAvgTempFront(qualityItem.avgTemps.get(i * MEM_NUM + MEM_TYPE_FRONT));
            unitThermal.setMaxTempFrame(qualityItem.maxTemps.get(i * MEM_NUM + MEM_TYPE_FRAME));
            unitThermal.setAvgTempFrame(qualityItem.avgTemps.get(i * MEM_NUM + MEM_TYPE_FRAME));
            // For engine index 2 the back-sensor values are read at index 2 * 4 + 3 = 11.
            unitThermal.setMaxTempBack(qualityItem.maxTemps.get(i * MEM_NUM + MEM_TYPE_BACK));
            unitThermal.setAvgTempBack(qualityItem.avgTemps.get(i * MEM_NUM + MEM_TYPE_BACK));


            dateWrapperArray.add(unitStatsDataWrapper);
        }
        return dateWrapperArray;
    }



    /**
     * Parsed form of the report: each JSON array key fills the field of the same name, in array
     * order. Fields are package-private and read directly by buildDcsData, and the private
     * constructor leaves fromJson as the only way to create an instance.
     */
    public static class QualityItem {
        List<Integer> engineIds = new ArrayList<>();
        List<Integer> runTimes = new ArrayList<>();
        List<Float> maxMems = new ArrayList<>();
        List<Float> avgMems = new ArrayList<>();
        List<Float> maxTemps = new ArrayList<>();
        List<Float> avgTemps = new ArrayList<>();
        List<Long> startTs = new ArrayList<>();
        List<Long> endTs = new ArrayList<>();
        List<List<Integer>> cpuFreqTimes = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        Integer trackVersion;

        private QualityItem() {
        }

        /**
         * Every array key is optional: a missing key, or one whose value is not an array, leaves
         * its list empty. trackVersion is required, because getInt throws when it is absent. Any
         * exception, such as malformed JSON, an element that cannot be read as a number, or a
         * cpuFreqTimes element that is not itself an array, makes the method return null rather
         * than a partly filled item.
         */
        public static QualityItem fromJson(String str) {
            QualityItem item = new QualityItem();

            try {
                JSONObject json = new JSONObject(str);
                JSONArray array = json.optJSONArray("engineIds");

                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        item.engineIds.add(array.getInt(i));
                    }
                }

                array = json.optJSONArray("runTimes");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        item.runTimes.add(array.getInt(i));
                    }
                }

                array = json.optJSONArray("maxMems");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // The double is narrowed to float through BigDecimal, so digits beyond
                        // float precision are lost; the same conversion is used for all four float
                        // lists.
                        item.maxMems.add(BigDecimal.valueOf(array.getDouble(i)).floatValue());
                    }
                }

                array = json.optJSONArray("avgMems");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        item.avgMems.add(BigDecimal.valueOf(array.getDouble(i)).floatValue());
                    }
                }

                array = json.optJSONArray("maxTemps");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        item.maxTemps.add(BigDecimal.valueOf(array.getDouble(i)).floatValue());
                    }
                }

                array = json.optJSONArray("avgTemps");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        item.avgTemps.add(BigDecimal.valueOf(array.getDouble(i)).floatValue());
                    }
                }

                array = json.optJSONArray("startTs");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        item.startTs.add(array.getLong(i));
                    }
                }

                array = json.optJSONArray("endTs");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        item.endTs.add(array.getLong(i));
                    }
                }
                
                array = json.optJSONArray("cpuFreqTimes");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Each element is one engine's flat integer list; it is kept unsplit, and
                        // buildDcsData later cuts it into triples.
                        JSONArray json2 = array.getJSONArray(i);
                        List<Integer> cpuFreqTimes = new ArrayList<>();
                        for (int m = 0; m < json2.length(); m++) {
                            cpuFreqTimes.add(json2.getInt(m));
                        }
                        item.cpuFreqTimes.add(cpuFreqTimes);
                    }
                }

                array = json.optJSONArray("durations");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        item.durations.add(array.getLong(i));
                    }
                }

                // Read last, so an item whose arrays all parsed is still discarded when
                // trackVersion is missing.
                item.trackVersion = json.getInt("trackVersion");
                
            } catch (Exception e) {
                return null;
            }
            return item;
        }
    }


}
