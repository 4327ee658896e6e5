// Stand-in for the companion brain's Gemini client: it builds the generateContent body for real, but
// direct access to Gemini can't be had here.
package com.toast5.veritybrain.gemini;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

public final class GeminiChatService {
    public record ChatMessage(String role, String text) {}

    private static JsonObject buildRequestBody(String system, List<ChatMessage> history, String user, byte[] image) {
        JsonObject body = new JsonObject();
        JsonObject instruction = new JsonObject();
        instruction.add("parts", parts(system));
        body.add("systemInstruction", instruction);
        JsonArray contents = new JsonArray();
        for (ChatMessage message : history) contents.add(turn("user".equals(message.role()) ? "user" : "model", parts(message.text())));
        JsonArray userParts = parts(user);
        if (image != null) {
            JsonObject data = new JsonObject();
            data.addProperty("mimeType", "image/png");
            data.addProperty("data", Base64.getEncoder().encodeToString(image));
            JsonObject part = new JsonObject();
            part.add("inlineData", data);
            userParts.add(part);
        }
        contents.add(turn("user", userParts));
        body.add("contents", contents);
        return body;
    }

    private static JsonArray parts(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        return parts;
    }

    private static JsonObject turn(String role, JsonArray parts) {
        JsonObject turn = new JsonObject();
        turn.addProperty("role", role);
        turn.add("parts", parts);
        return turn;
    }

    public static String completeStreaming(String system, List<ChatMessage> history, String user, byte[] image,
                                           Consumer<PartialVerityJson.SpeakablePartial> speech) throws Exception {
        throw new IllegalStateException("Direct Gemini access is not available here");
    }
}
