/*
 * Asks native code for one quality sample of a unit id as a JSON string, parses it into a
 * QualityItem, and logs the raw text and the parsed item at debug level. QualityItem keeps
 * per-node lists (engine id, run count, max and average memory and temperature, start and end
 * timestamps, and a CPU frequency list per node), plus per-thread durations and a track version.
 * fromJson and toJson read and write the same keys, so a parsed item can be turned back into a
 * JSONObject, and toString prints that object. Parsing is all or nothing: any error gives null,
 * never a partly filled item.
 */
package com.oplus.aisubsystem.runtime.framework.jni;

import androidx.annotation.NonNull;

import com.oplus.rensalia.base.utils.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JNIQualityTrack {
    private static final String TAG = "JNIQualityTrack";

    /**
     * The parsed item is only logged and then dropped, so this method's only visible effect is log
     * output and whatever the native call does.
     */
    public static void GetQuality(String oapUnitId) {
        // The native string goes straight to fromJson; if it is null or not a JSON object, parsing
        // fails and only this raw log line appears.
        String qualityJsonContent = nativeCollectOnceQuality(oapUnitId);
        LogUtil.debug(TAG, "GetQuality, qualityJsonContent = " + qualityJsonContent);
        // String -> QualityItem.
        QualityItem qualityItem = QualityItem.fromJson(qualityJsonContent);
        // fromJson returns null on any parse error, so the second log line is skipped for bad
        // input instead of printing "null".
        if (qualityItem != null) {
            LogUtil.debug(TAG, "GetQuality, qualityItem = " + qualityItem);
        }
    }

    /**
     * 质量打点内容结构体.
     */
    public static class QualityItem {
        // 00. 推理engine id.
        // List<Integer>类型，对应有几个node，单个元素表示对应某node的engine id.
        List<Integer> engineIds = new ArrayList<>();

        // 01. 推理次数.
        // List<Integer>类型，对应有几个node，单个元素表示对应某node的推理次数.
        List<Integer> runTimes = new ArrayList<>();

        // 02. 最大内存.
        // List<Float>类型，对应有几个node，单个元素表示对应某node的最大内存.
        List<Float> maxMems = new ArrayList<>();

        // 03. 平均内存.
        // List<Float>类型，对应有几个node，单个元素表示对应某node的平均内存.
        List<Float> avgMems = new ArrayList<>();

        // 04. 最大温度.
        // List<Float>类型，对应有几个node，单个元素表示对应某node的最大温度.
        List<Float> maxTemps = new ArrayList<>();

        // 05. 平均温度.
        // List<Float>类型，对应有几个node，单个元素表示对应某node的平均温度.
        List<Float> avgTemps = new ArrayList<>();

        // 06. start timestamp.
        // List<Long>类型，对应有几个node，单个元素表示对应某node的start timestamp.
        List<Long> startTs = new ArrayList<>();

        // 07. end timestamp.
        // List<Long>类型，对应有几个node，单个元素表示对应某node的end timestamp.
        List<Long> endTs = new ArrayList<>();

        // 08. CPU频率信息.
        // List<List<Integer>>类型，对应有几个node，每个node访问CPU频点情况.
        List<List<Integer>> cpuFreqTimes = new ArrayList<>();

        // 09. 不同核上的推理耗时.
        // List<Long>类型，各个元素表示各个线程上的推理耗时.
        List<Long> durations = new ArrayList<>();

        // 10. 版本信息.
        Integer trackVersion;

        /**
         * The lists are stored as given, not copied, so later changes the caller makes to them
         * show up in this item and in its toJson output.
         */
        public QualityItem(List<Integer> engineIds, List<Integer> runTimes, List<Float> maxMems, List<Float> avgMems,
                           List<Float> maxTemps, List<Float> avgTemps, List<Long> startTs, List<Long> endTs,
                           List<List<Integer>> cpuFreqTimes, List<Long> durations, Integer trackVersion) {
            this.engineIds = engineIds;
            this.runTimes = runTimes;
            this.maxMems = maxMems;
            this.avgMems = avgMems;
            this.maxTemps = maxTemps;
            this.avgTemps = avgTemps;
            this.startTs = startTs;
            this.endTs = endTs;
            this.cpuFreqTimes = cpuFreqTimes;
            this.durations = durations;
            this.trackVersion = trackVersion;
        }

        /**
         * Starts with empty lists and a null trackVersion; fromJson depends on this because it
         * appends every parsed element through the getters.
         */
        public QualityItem() {
            engineIds = new ArrayList<>();
            runTimes = new ArrayList<>();
            maxMems = new ArrayList<>();
            avgMems = new ArrayList<>();
            maxTemps = new ArrayList<>();
            avgTemps = new ArrayList<>();
            startTs = new ArrayList<>();
            endTs = new ArrayList<>();
            cpuFreqTimes = new ArrayList<>();
            durations = new ArrayList<>();
        }

        /**
         * Each array key is optional: when it is missing, or is not an array, optJSONArray returns
         * null and that list stays empty. trackVersion is required. Example:
         * {"engineIds":[3,5],"trackVersion":1} gives engineIds [3,5], all other lists empty and
         * trackVersion 1; the same text without trackVersion gives null.
         */
        public static QualityItem fromJson(String jsonContent) {
            QualityItem qualityItem = new QualityItem();
            try {
                JSONObject obj = new JSONObject(jsonContent);
                JSONArray engineIdArray = obj.optJSONArray("engineIds");
                if (engineIdArray != null) {
                    for (int i = 0; i < engineIdArray.length(); i++) {
                        // getInt throws for an element that cannot be read as a number, and that
                        // single element makes the whole result null.
                        qualityItem.getEngineIds().add(engineIdArray.getInt(i));
                    }
                }

                JSONArray runtimeArray = obj.optJSONArray("runTimes");
                if (runtimeArray != null) {
                    for (int i = 0; i < runtimeArray.length(); i++) {
                        qualityItem.getRunTimes().add(runtimeArray.getInt(i));
                    }
                }

                JSONArray maxMemArray = obj.optJSONArray("maxMems");
                if (maxMemArray != null) {
                    for (int i = 0; i < maxMemArray.length(); i++) {
                        // The double is turned into a BigDecimal from its decimal form and then
                        // narrowed to float, so 12.5 becomes 12.5f; a magnitude beyond float range
                        // becomes infinity rather than an error.
                        qualityItem.getMaxMems().add(BigDecimal.valueOf(maxMemArray.getDouble(i)).floatValue());
                    }
                }

                JSONArray avgMemArray = obj.optJSONArray("avgMems");
                if (avgMemArray != null) {
                    for (int i = 0; i < avgMemArray.length(); i++) {
                        qualityItem.getAvgMems().add(BigDecimal.valueOf(avgMemArray.getDouble(i)).floatValue());
                    }
                }

                JSONArray maxTEmpsArray = obj.optJSONArray("maxTemps");
                if (maxTEmpsArray != null) {
                    for (int i = 0; i < maxTEmpsArray.length(); i++) {
                        qualityItem.getMaxTemps().add(BigDecimal.valueOf(maxTEmpsArray.getDouble(i)).floatValue());
                    }
                }

                JSONArray avgTEmpsArray = obj.optJSONArray("avgTemps");
                if (avgTEmpsArray != null) {
                    for (int i = 0; i < avgTEmpsArray.length(); i++) {
                        qualityItem.getAvgTemps().add(BigDecimal.valueOf(avgTEmpsArray.getDouble(i)).floatValue());
                    }
                }

                JSONArray startTsArray = obj.optJSONArray("startTs");
                if (startTsArray != null) {
                    for (int i = 0; i < startTsArray.length(); i++) {
                        // Timestamps are read with getLong, so values past the int range are kept
                        // whole.
                        qualityItem.getStartTs().add(startTsArray.getLong(i));
                    }
                }

                JSONArray endTsArray = obj.optJSONArray("endTs");
                if (endTsArray != null) {
                    for (int i = 0; i < endTsArray.length(); i++) {
                        qualityItem.getEndTs().add(endTsArray.getLong(i));
                    }
                }

                JSONArray cpuFreqTimesArray = obj.optJSONArray("cpuFreqTimes");
                if (cpuFreqTimesArray != null) {
                    for (int i = 0; i < cpuFreqTimesArray.length(); i++) {
                        // Each outer element must itself be an array, or getJSONArray throws;
                        // inner lists are appended in order, so index i stays matched with node i
                        // in the other lists.
                        JSONArray cpuFreqArray = cpuFreqTimesArray.getJSONArray(i);
                        List<Integer> cpuFreq = new ArrayList<>();
                        for (int j = 0; j < cpuFreqArray.length(); j++) {
                            cpuFreq.add(cpuFreqArray.getInt(j));
                        }
                        qualityItem.getCpuFreqTimes().add(cpuFreq);
                    }
                }

                JSONArray durationsArray = obj.optJSONArray("durations");
                if (durationsArray != null) {
                    for (int i = 0; i < durationsArray.length(); i++) {
                        // durations are indexed per thread, not per node, so this list may be a
                        // different length from the per-node lists.
                        qualityItem.getDurations().add(durationsArray.getLong(i));
                    }
                }

                // getInt throws when the key is absent, which is what makes trackVersion
                // mandatory, unlike the optional arrays above.
                qualityItem.setTrackVersion(obj.getInt("trackVersion"));
            } catch (Exception e) {
                // Catching Exception covers JSONException and runtime errors such as a null input;
                // the failure is not logged here.
                qualityItem = null;
            }
            return qualityItem;
        }

        /**
         * Getters return the live lists, not copies; fromJson fills the item through them, and
         * callers that change them change the item.
         */
        public List<Integer> getEngineIds() {
            return engineIds;
        }

        public void setEngineIds(List<Integer> engineIds) {
            this.engineIds = engineIds;
        }

        public List<Integer> getRunTimes() {
            return runTimes;
        }

        public void setRunTimes(List<Integer> runTimes) {
            this.runTimes = runTimes;
        }

        public List<Float> getMaxMems() {
            return maxMems;
        }

        public void setMaxMems(List<Float> maxMems) {
            this.maxMems = maxMems;
        }

        public List<Float> getAvgMems() {
            return avgMems;
        }

        public void setAvgMems(List<Float> avgMems) {
            this.avgMems = avgMems;
        }

        public List<Float> getMaxTemps() {
            return maxTemps;
        }

        public void setMaxTemps(List<Float> maxTemps) {
            this.maxTemps = maxTemps;
        }

        public List<Float> getAvgTemps() {
            return avgTemps;
        }

        public void setAvgTemps(List<Float> avgTemps) {
            this.avgTemps = avgTemps;
        }

        public List<Long> getStartTs() {
            return startTs;
        }

        public void setStartTs(List<Long> startTs) {
            this.startTs = startTs;
        }

        public List<Long> getEndTs() {
            return endTs;
        }

        public void setEndTs(List<Long> endTs) {
            this.endTs = endTs;
        }

        public List<List<Integer>> getCpuFreqTimes() {
            return cpuFreqTimes;
        }

        public void setCpuFreqTimes(List<List<Integer>> cpuFreqTimes) {
            this.cpuFreqTimes = cpuFreqTimes;
        }

        public List<Long> getDurations() {
            return durations;
        }

        public void setDurations(List<Long> durations) {
            this.durations = durations;
        }

        public Integer getTrackVersion() {
            return trackVersion;
        }

        public void setTrackVersion(Integer trackVersion) {
            this.trackVersion = trackVersion;
        }

        /**
         * Writes every list under the key that fromJson reads, keeping list order, so per-node
         * indexes match after a round trip; each list must be non-null here because size() is
         * called on it.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                JSONArray engineIdArray = new JSONArray();
                for (int i = 0; i < engineIds.size(); i++) {
                    engineIdArray.put(engineIds.get(i));
                }
                obj.put("engineIds", engineIdArray);

                JSONArray runTimeArray = new JSONArray();
                for (int i = 0; i < runTimes.size(); i++) {
                    runTimeArray.put(runTimes.get(i));
                }
                obj.put("runTimes", runTimeArray);

                JSONArray maxMemArray = new JSONArray();
                for (int i = 0; i < maxMems.size(); i++) {
                    maxMemArray.put(maxMems.get(i));
                }
                obj.put("maxMems", maxMemArray);

                JSONArray arrayAvgMem = new JSONArray();
                for (int i = 0; i < avgMems.size(); i++) {
                    arrayAvgMem.put(avgMems.get(i));
                }
                obj.put("avgMems", arrayAvgMem);

                JSONArray maxTempsArray = new JSONArray();
                for (int i = 0; i < maxTemps.size(); i++) {
                    maxTempsArray.put(maxTemps.get(i));
                }
                obj.put("maxTemps", maxTempsArray);

                JSONArray avgTempsArray = new JSONArray();
                for (int i = 0; i < avgTemps.size(); i++) {
                    avgTempsArray.put(avgTemps.get(i));
                }
                obj.put("avgTemps", avgTempsArray);

                JSONArray startTsArray = new JSONArray();
                for (int i = 0; i < startTs.size(); i++) {
                    startTsArray.put(startTs.get(i));
                }
                obj.put("startTs", startTsArray);

                JSONArray endTsArray = new JSONArray();
                for (int i = 0; i < endTs.size(); i++) {
                    endTsArray.put(endTs.get(i));
                }
                obj.put("endTs", endTsArray);

                JSONArray cpuFreqTimesArray = new JSONArray();
                for (int i = 0; i < cpuFreqTimes.size(); i++) {
                    // Each inner list becomes its own nested array, which matches the
                    // array-of-arrays shape that fromJson expects.
                    List<Integer> cpuFreqTime = cpuFreqTimes.get(i);
                    JSONArray cpuFreqTimeArray = new JSONArray();
                    for (int j = 0; j < cpuFreqTime.size(); j++) {
                        cpuFreqTimeArray.put(cpuFreqTime.get(j));
                    }
                    cpuFreqTimesArray.put(cpuFreqTimeArray);
                }
                obj.put("cpuFreqTimes", cpuFreqTimesArray);

                JSONArray durationsArray = new JSONArray();
                for (int i = 0; i < durations.size(); i++) {
                    durationsArray.put(durations.get(i));
                }
                obj.put("durations", durationsArray);

                // When trackVersion is null, put removes the key instead of writing a null value,
                // so passing this output to fromJson returns null.
                obj.put("trackVersion", trackVersion);
            } catch (JSONException e) {
                // On a JSONException the object built so far is still returned, so keys after the
                // failing put are absent.
                LogUtil.errorWithThrowable("QualityItem", "toJson error", e);
            }
            return obj;
        }

        @NonNull
        @Override
        public String toString() {
            try {
                // An indent of 0 is passed to the JSON serializer; if serializing throws, the
                // error is logged and the empty string below is returned, which keeps the @NonNull
                // contract.
                return toJson().toString(0);
            } catch (JSONException e) {
                LogUtil.errorWithThrowable("QualityItem", "toString error", e);
            }
            return "";
        }
    }

    /**
     * 质量采集接口.
     *
     * @param oapUnitId oapUnit id
     * @return 质量打点内容
     */
    public static native String nativeCollectOnceQuality(String oapUnitId);
}
