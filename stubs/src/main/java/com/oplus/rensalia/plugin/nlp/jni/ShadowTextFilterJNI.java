/* Stand-in for the text filter of the nlp native library, which no registry serves: a Robolectric
 * shadow of TextFilterJNI's native methods. init loads the data file, one sensitive word a line;
 * process answers the text with each of those words in it replaced by the mark <|BANNED|>, which
 * NlpParser looks for in TextFilterEngine's result. */
package com.oplus.rensalia.plugin.nlp.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.oplus.rensalia.plugin.nlp.jni.TextFilterJNI", isInAndroidSdk = false)
public class ShadowTextFilterJNI {
    private static final String BANNED = "<|BANNED|>";
    private static final List<String> words = new ArrayList<>();

    @Implementation
    protected static boolean init(String modelPath) {
        words.clear();
        try {
            for (String line : Files.readAllLines(Paths.get(modelPath), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    words.add(line.trim());
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static String process(String inputText) {
        String filtered = inputText;
        for (String word : words) {
            filtered = filtered.replace(word, BANNED);
        }
        return filtered;
    }

    @Implementation
    protected static boolean releaseModel() {
        words.clear();
        return true;
    }
}
