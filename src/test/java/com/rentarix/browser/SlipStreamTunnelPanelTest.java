/*
 * Checks that the tunnel panel covers a showing frame exactly and steps through a route hop by hop
 * until it stops. Positioning, showing and starting happen together on the event thread. The test
 * then polls the hop counter from its own thread until the animation ends.
 */
package com.rentarix.browser;

import static com.rentarix.browser.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The README's example: a route animated over a showing frame. */
class SlipStreamTunnelPanelTest {

    @AfterEach
    void closeWindows() {
        disposeAllWindows();
    }

    @Test
    void routeAdvancesHopByHopAndEnds() {
        JFrame frame = onEdtGet(() -> {
            JFrame f = new JFrame("RentaRix Browser");
            f.setBounds(10, 20, 640, 480);
            f.setVisible(true);
            return f;
        });
        // Cleared right after startAnimation; the run still reaches hop 3, the length of the
        // original route, as the final check shows.
        List<String> route = new ArrayList<>(List.of("RH", "relay-1", "mirror-2"));
        SlipStreamTunnelPanel tunnel = onEdtGet(() -> {
            SlipStreamTunnelPanel t = new SlipStreamTunnelPanel();
            t.positionOver(frame);
            t.setVisible(true);
            t.startAnimation(route);
            return t;
        });
        route.clear();
        // positionOver gives the panel the frame's on-screen location and size.
        assertEquals(frame.getLocationOnScreen(), onEdtGet(tunnel::getLocation));
        assertEquals(frame.getSize(), onEdtGet(tunnel::getSize));
        assertTrue(tunnel.isActive());
        // The counter starts at 0, reaches 1 while the panel is still active, and ends at 3 with
        // the panel inactive.
        assertEquals(0, tunnel.getCurrentHop());

        await("first hop", () -> tunnel.getCurrentHop() == 1);
        assertTrue(tunnel.isActive());
        await("end of route", () -> !tunnel.isActive());
        assertEquals(3, tunnel.getCurrentHop());
    }
}
