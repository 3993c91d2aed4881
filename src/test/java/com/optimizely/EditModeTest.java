/*
 * Drives the editor protocol over the socket. Before each test the SDK starts in edit mode with
 * the activity shown and this test registered as listener. The mock server plays the editor: it
 * sends JSON actions with sendToDevice, and the replies are collected from takeFromDevice.
 * fromDevice buffers replies that arrived but were not yet claimed, so awaitMessage finds a reply
 * by its action whatever order the device sends them in.
 */
package com.optimizely;

import com.optimizely.Optimizely.OptimizelyRunningMode;
import com.optimizely.Optimizely.OptimizelyStartState;
import com.optimizely.Variable.LiveVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EditModeTest extends SdkTestBase {
    /**
     * Device messages received but not yet matched by awaitMessage.
     */
    final List<String> fromDevice = new ArrayList<>();

    @Before
    public void startInEditMode() throws Exception {
        Optimizely.enableEditor();
        Optimizely.addOptimizelyEventListener(this);
        start();
        showActivity();
    }

    /** Waits for the device's message with the action. */
    String awaitMessage(String action) throws Exception {
        // Up to 100 rounds of running idle main-thread work and polling 20 ms for a new message.
        for (int i = 0; i < 100; i++) {
            for (String message : fromDevice) {
                if (message.contains("\"action\":\"" + action + "\"")) {
                    // Removing during the for-each is fine only because the method returns
                    // straight after.
                    fromDevice.remove(message);
                    return message;
                }
            }
            // Lets queued main-thread work run so the SDK can answer the editor.
            idle();
            String next = server.takeFromDevice(20);
            if (next != null) {
                fromDevice.add(next);
            }
        }
        // fail throws, so the return only satisfies the compiler.
        fail("no " + action + " in " + fromDevice);
        return null;
    }

    @Test
    public void enableEditorOpensTheSocket() throws Exception {
        assertNotNull(server.take("/socket?token=abc~123&device=", 2000));
        assertEquals(OptimizelyRunningMode.EDIT, Optimizely.getRunningMode());
        // "editor" is what the registered listener records when the editor is enabled.
        assertTrue(heard.contains("editor"));
    }

    @Test
    public void getAllIsAnsweredWithEverythingTheEditorShows() throws Exception {
        // The variable and code block are registered before getAll so that they are in the answer.
        Optimizely.stringForKey("buttonText", "Buy");
        Optimizely.codeBlock("checkout").withBranchNames("oneStep", "twoSteps");
        server.sendToDevice("{\"action\": \"getAll\"}");
        // getAll is answered with several messages, one per action, each checked through the
        // buffer.
        assertTrue(awaitMessage("deviceInfo").contains("\"sdkVersion\":\"" + Build.sdkVersion() + "\""));
        assertTrue(awaitMessage("viewHierarchy").contains("\"viewId\":\"buyButton\""));
        assertTrue(awaitMessage("screenshot").contains("\"image\":\""));
        assertNotNull(awaitMessage("assets"));
        assertNotNull(awaitMessage("fonts"));
        assertTrue(awaitMessage("codeBlocks").contains("\"blockName\":\"checkout\""));
        assertTrue(awaitMessage("variables").contains("\"key\":\"buttonText\""));
    }

    @Test
    public void editorMessagesDescribeAndChangeViewsVariablesAndBlocks() throws Exception {
        final List<String> changes = new ArrayList<>();
        // The callback records each new value; the later equality check expects exactly one call.
        LiveVariable<String> text = Optimizely.stringForKey("buttonText", "Buy", (key, value) -> changes.add(value));
        final List<String> ran = new ArrayList<>();
        // Each run asks the code block anew which branch to take; the first runnable is the
        // default.
        Runnable block = () -> Optimizely.codeBlock("checkout").withBranchNames("oneStep", "twoSteps")
                .execute(() -> ran.add("default"), () -> ran.add("oneStep"), () -> ran.add("twoSteps"));

        server.sendToDevice("{\"action\": \"getView\", \"viewId\": \"buyButton\"}");
        assertTrue(awaitMessage("view").contains("\"text\":\"Buy\""));
        server.sendToDevice("{\"action\": \"setViewProperty\", \"viewId\": \"buyButton\", \"property\": \"text\", \"value\": \"Edited\"}");
        // View edits are applied on the main thread later, hence the wait.
        await(() -> buy.getText().toString().equals("Edited"));
        server.sendToDevice("{\"action\": \"setVariable\", \"key\": \"buttonText\", \"value\": \"Sell\"}");
        await(() -> "Sell".equals(text.get()));
        assertEquals(Collections.singletonList("Sell"), changes);
        server.sendToDevice("{\"action\": \"setCodeTest\", \"blockName\": \"checkout\", \"branchName\": \"twoSteps\"}");
        // The block reruns on each poll until the forced twoSteps branch has run.
        await(() -> { block.run(); return ran.contains("twoSteps"); });
        // One changeVariation sets a variable, a code block branch and a view property together;
        // count was never registered before it.
        server.sendToDevice("{\"action\": \"changeVariation\", \"variation\": {\"id\": \"9\", \"variables\": {\"count\": 5},"
                + " \"code_blocks\": {\"checkout\": \"oneStep\"}, \"views\": {\"buyButton\": {\"text\": \"Whole\"}}}}");
        await(() -> buy.getText().toString().equals("Whole"));
        assertEquals(5, (int) Optimizely.integerForKey("count", 0).get());
        block.run();
        assertEquals("oneStep", ran.get(ran.size() - 1));
        // Highlighting is sent without a reply; the getView after it shows the text is still
        // "Whole".
        server.sendToDevice("{\"action\": \"highlightView\", \"viewId\": \"buyButton\"}");
        server.sendToDevice("{\"action\": \"getView\", \"viewId\": \"buyButton\"}");
        assertTrue(awaitMessage("view").contains("\"text\":\"Whole\""));
    }

    @Test
    public void eventsGoToTheEditorAndStartPreviewSetsPreviewModeForTheNextStart() throws Exception {
        Optimizely.trackEvent("purchase");
        assertTrue(awaitMessage("trackEvent").contains("\"description\":\"purchase\""));
        // startPreview only stores the preview flag for the next start; the mode of this run is
        // not checked.
        server.sendToDevice("{\"action\": \"startPreview\", \"variations\": [{\"experimentId\": \"101\","
                + " \"experimentName\": \"Checkout\", \"variationId\": \"201\", \"variationName\": \"One step\"}]}");
        await(() -> Optimizely.sharedInstance.getUserDefaults(app).getBoolean("OptimizelyPreviewMode", false));
    }

    @Test
    public void aSendAfterTheEditorClosedTheSocketStopsTheSdk() throws Exception {
        assertNotNull(server.take("/socket", 2000));
        server.sendToDevice("{\"action\": \"getView\", \"viewId\": \"buyButton\"}");
        awaitMessage("view");
        // After the editor closes, the test keeps sending pings until the SDK leaves edit mode.
        server.closeEditor();
        await(() -> {
            Optimizely.sharedInstance.sendMap(Collections.<String, Object>singletonMap("action", "ping"));
            return Optimizely.getRunningMode() == OptimizelyRunningMode.NORMAL;
        });
        // Losing the socket stops the SDK and turns the editor off.
        assertEquals(OptimizelyStartState.STOPPED, Optimizely.getStartState());
        assertFalse(Optimizely.sharedInstance.isEditorEnabled());
    }
}
