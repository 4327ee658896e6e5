/*
 * Checks that GatewayText.extract finds the companion's JSON answer inside a gateway reply and
 * refuses answers that are incomplete or mistyped.
 */
package local.verity.gateway;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GatewayTextTest {
    /**
     * Wraps the given parts in a candidates, content, parts envelope.
     */
    static String reply(String parts) { return "{\"candidates\":[{\"content\":{\"parts\":[" + parts + "]}}]}"; }

    @Test
    void extractSkipsThoughtsAndJoinsTheAnswerParts() {
        // The part marked thought is dropped. The other two texts are joined, and the leading and
        // trailing spaces are trimmed off the result.
        String answer = GatewayText.extract(reply("{\"text\":\"plan\",\"thought\":true},{\"text\":\" {\\\"message\\\":\\\"hi\\\",\"},"
                + "{\"text\":\"\\\"variant\\\":\\\"calm\\\",\\\"actions\\\":[]} \"}"));
        assertEquals("{\"message\":\"hi\",\"variant\":\"calm\",\"actions\":[]}", answer);
    }

    @Test
    void extractRefusesIncompleteAnswers() {
        // Refused answers: one missing actions, one whose message is a number, and one whose
        // actions is an object.
        for (String text : new String[] {"{\\\"message\\\":\\\"hi\\\",\\\"variant\\\":\\\"calm\\\"}",
                "{\\\"message\\\":1,\\\"variant\\\":\\\"calm\\\",\\\"actions\\\":[]}",
                "{\\\"message\\\":\\\"hi\\\",\\\"variant\\\":\\\"calm\\\",\\\"actions\\\":{}}"})
            assertThrows(IllegalStateException.class, () -> GatewayText.extract(reply("{\"text\":\"" + text + "\"}")), text);
        // A reply with no candidates fails too, with some RuntimeException.
        assertThrows(RuntimeException.class, () -> GatewayText.extract("{\"candidates\":[]}"));
    }
}
