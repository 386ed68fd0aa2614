/* Stand-in for the nlpCws native library, which no registry serves: a Robolectric shadow of
 * NlpCwsJNI's native methods. initModel checks that the model config is readable JSON, process cuts
 * the text into words with ICU's word rules (dictionary-based for Chinese) and answers
 * "code|/*-{}|words" with the words separated by spaces, as NlpCwsParser reads it. */
package com.oplus.rensalia.plugin.nlpCws.jni;

import android.icu.text.BreakIterator;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

@Implements(className = "com.oplus.rensalia.plugin.nlpCws.jni.NlpCwsJNI", isInAndroidSdk = false)
public class ShadowNlpCwsJNI {
    private static final String SEPARATOR = "|/*-{}|";
    private static boolean modelLoaded;

    @Implementation
    protected static int initModel(String modelPath) {
        try {
            new JSONObject(new String(Files.readAllBytes(new File(modelPath).toPath()), StandardCharsets.UTF_8));
            modelLoaded = true;
            return 0;
        } catch (Exception e) {
            modelLoaded = false;
            return -1;
        }
    }

    @Implementation
    protected static String process(String text, int timeout) {
        if (!modelLoaded) {
            return "-1" + SEPARATOR;
        }
        StringBuilder words = new StringBuilder();
        BreakIterator iterator = BreakIterator.getWordInstance(Locale.CHINESE);
        iterator.setText(text);
        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            String word = text.substring(start, end).trim();
            if (!word.isEmpty()) {
                if (words.length() > 0) {
                    words.append(' ');
                }
                words.append(word);
            }
        }
        return "0" + SEPARATOR + words;
    }

    @Implementation
    protected static int release() {
        modelLoaded = false;
        return 0;
    }
}
