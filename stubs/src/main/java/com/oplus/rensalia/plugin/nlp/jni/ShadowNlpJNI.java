/* Stand-in for the nlp native library, which no registry serves: a Robolectric shadow of NlpJNI's
 * native methods. init checks that the model config is readable JSON; process finds dates such as
 * "2025年3月15日", each with an optional clock time such as "下午3点30分", by plain regex and answers
 * "code|/*-{}|json" with one entity {date, exact_time: {value, timex}} per date, as NlpParser reads
 * it. With the flag set (NlpEngine passes its enable_schedule there) each sentence that holds a
 * date also gives a schedule: its start_time is the first date and time found, and its title the
 * rest of the sentence. */
package com.oplus.rensalia.plugin.nlp.jni;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(className = "com.oplus.rensalia.plugin.nlp.jni.NlpJNI", isInAndroidSdk = false)
public class ShadowNlpJNI {
    private static final String SEPARATOR = "|/*-{}|";
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})年(\\d{1,2})月(\\d{1,2})[日号]((上午|下午|晚上)?(\\d{1,2})[点:：]((\\d{1,2})分?)?)?");
    private static boolean modelLoaded;

    @Implementation
    protected static int init(String config) {
        try {
            new JSONObject(new String(Files.readAllBytes(new File(config).toPath()), StandardCharsets.UTF_8));
            modelLoaded = true;
            return 0;
        } catch (Exception e) {
            modelLoaded = false;
            return -1;
        }
    }

    @Implementation
    protected static String process(String sentence, boolean dedupFlag) {
        if (!modelLoaded) {
            return "-1" + SEPARATOR + "{}";
        }
        try {
            JSONArray entities = new JSONArray();
            JSONArray schedule = new JSONArray();
            for (String part : sentence.split("[。！？!?；;\\n]")) {
                Matcher m = DATE_TIME.matcher(part);
                JSONObject startTime = null;
                while (m.find()) {
                    JSONObject entity = new JSONObject();
                    entity.put("date", node(part.substring(m.start(), m.start(4) < 0 ? m.end() : m.start(4)),
                            String.format(Locale.ROOT, "%s-%02d-%02d", m.group(1),
                                    Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))));
                    String timex = entity.getJSONObject("date").getString("timex");
                    if (m.group(4) != null) {
                        int hour = Integer.parseInt(m.group(6));
                        if (m.group(5) != null && !"上午".equals(m.group(5)) && hour < 12) {
                            hour += 12;
                        }
                        int minute = m.group(8) == null ? 0 : Integer.parseInt(m.group(8));
                        entity.put("exact_time", node(m.group(4), String.format(Locale.ROOT, "|T%02d:%02d", hour, minute)));
                        timex += entity.getJSONObject("exact_time").getString("timex");
                    }
                    entities.put(entity);
                    if (startTime == null) {
                        startTime = node(m.group(), timex).put("name", "start_time");
                    }
                }
                if (dedupFlag && startTime != null) {
                    String title = m.replaceAll("").replaceAll("^[\\p{P}\\s]+|[\\p{P}\\s]+$", "");
                    schedule.put(new JSONArray().put(startTime).put(new JSONObject().put("name", "title").put("value", title)));
                }
            }
            return "0" + SEPARATOR + new JSONObject().put("entities", entities).put("schedule", schedule);
        } catch (JSONException e) {
            return "-1" + SEPARATOR + "{}";
        }
    }

    @Implementation
    protected static String getVersion() {
        return "stand-in";
    }

    @Implementation
    protected static int release() {
        modelLoaded = false;
        return 0;
    }

    private static JSONObject node(String value, String timex) throws JSONException {
        return new JSONObject().put("value", value).put("timex", timex);
    }
}
