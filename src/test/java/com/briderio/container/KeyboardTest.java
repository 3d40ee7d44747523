/*
 * Checks that an opening keyboard moves the main WebView up no further than brings the focused
 * element's top to the window top, and that closing the keyboard puts it back. The keyboard height
 * is set through RecordingWebView.keyboardHeight, and each change takes effect on a dispatched
 * global layout.
 */
package com.briderio.container;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KeyboardTest extends AppTestSupport {

    @Test
    public void keyboardShiftsContentUpToFocusedElementAndBack() throws Exception {
        installContent();
        MainActivity main = launch().get();
        int height = main.webView.getRootView().getHeight();
        // The viewport matches the root view's height, and the focused element spans 100 to 130
        // pixels from the top.
        call(main, "{method: 'setKeyboardValues', viewPortHeight: " + height + ", focusElementTop: 100, focusElementBottom: 130}");
        main.webView.getViewTreeObserver().dispatchOnGlobalLayout();

        // the keyboard covers half the window: the shift stops at the focused element's top
        RecordingWebView.keyboardHeight = height / 2;
        main.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(-100f, main.webView.getY(), 0);

        RecordingWebView.keyboardHeight = 0;
        main.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0f, main.webView.getY(), 0);
    }
}
