// Stand-in for the companion brain's partial reader of the Verity JSON answer: the speakable part is
// its message, once that string is complete.
package com.toast5.veritybrain.gemini;

import com.google.gson.JsonParser;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PartialVerityJson {
    private static final Pattern MESSAGE = Pattern.compile("\"message\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");

    public record SpeakablePartial(String text) {}

    public Optional<SpeakablePartial> observe(String text) {
        Matcher matcher = MESSAGE.matcher(text);
        if (!matcher.find()) return Optional.empty();
        return Optional.of(new SpeakablePartial(JsonParser.parseString(matcher.group(1)).getAsString()));
    }
}
