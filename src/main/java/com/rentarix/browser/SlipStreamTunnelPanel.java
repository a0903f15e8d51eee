/*
 * Shows an always-on-top window that animates a tunnel of rings, one per entry in a route list,
 * with drifting stars and hop labels. startAnimation copies the names, resets the shared state and
 * starts a Swing Timer that, every 40 ms, advances a per-hop progress value, moves the stars
 * nearer and steps to the next hop when progress reaches 1, stopping after the last name. The
 * inner canvas reads the same fields (route list, current hop, progress, active flag, star arrays)
 * on each repaint and draws rings far to near. The first hop, the last hop, middle hops and slots
 * past the end each get their own colors. positionOver lays the window over a frame's bounds.
 */
package com.rentarix.browser;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * SlipStreamTunnelPanel — An always-on-top animated window that renders rings
 * of light moving toward the user, one ring per SlipStream hop.
 *
 * When a SlipStream request begins, rings appear and travel toward the screen.
 * Each ring represents a hop in the routing chain.
 * Relays are rendered in blue, mirrors in vivid green.
 */
public class SlipStreamTunnelPanel extends JWindow {

    // ---- Animation state ----
    private List<String> routeNames;
    /**
     * Index into routeNames of the hop being crossed; it ends equal to routeNames.size(), so
     * readers must bounds-check it.
     */
    private int currentHop = 0;
    /**
     * Grows by 40 / 1000 / 1.0 = 0.04 per tick, so one hop takes about 25 ticks.
     */
    private float animationProgress = 0f; // 0.0 → 1.0 per hop
    /**
     * Set by startAnimation and cleared after the last hop; paint treats false together with hop 0
     * as never started and draws only the background.
     */
    private boolean active = false;
    private Timer animationTimer;

    // ---- Constants ----
    private static final int RING_COUNT = 8; // Visible rings at once
    private static final int ANIMATION_SPEED = 40; // Timer interval ms
    private static final float HOP_DURATION = 1.0f; // Seconds per hop

    // ---- Colors ----
    private static final Color TUNNEL_BG = new Color(5, 5, 15);
    private static final Color RELAY_RING_COLOR = new Color(0, 150, 255, 60);
    private static final Color RELAY_GLOW_COLOR = new Color(0, 150, 255, 25);
    private static final Color MIRROR_RING_COLOR = new Color(0, 255, 150, 180);
    private static final Color MIRROR_GLOW_COLOR = new Color(0, 255, 150, 60);
    private static final Color RH_COLOR = new Color(0, 200, 255, 200);
    private static final Color TEXT_COLOR = new Color(200, 220, 255, 180);
    private static final Color TEXT_DIM_COLOR = new Color(100, 120, 150, 120);

    // ---- Stars ----
    private float[] starX, starY, starZ;
    /**
     * Star x and y are directions in [-1, 1) and z is depth in [0, 1], where 1 is farthest and 0
     * is at the viewer.
     */
    private static final int STAR_COUNT = 60;

    // ---- Canvas ----
    private TunnelCanvas canvas;

    public SlipStreamTunnelPanel() {
        // A null owner frame leaves the window unowned.
        super((Frame) null);
        setAlwaysOnTop(true);
        setBackground(TUNNEL_BG);
        getContentPane().setBackground(TUNNEL_BG);

        canvas = new TunnelCanvas();
        canvas.setBackground(TUNNEL_BG);
        add(canvas);

        // Stars are seeded once here; startAnimation only re-randomizes depth.
        starX = new float[STAR_COUNT];
        starY = new float[STAR_COUNT];
        starZ = new float[STAR_COUNT];
        for (int i = 0; i < STAR_COUNT; i++) {
            starX[i] = (float) Math.random() * 2 - 1;
            starY[i] = (float) Math.random() * 2 - 1;
            starZ[i] = (float) Math.random();
        }
    }

    // ========================================================================
    // Public API
    // ========================================================================

    public void positionOver(Frame parentFrame) {
        // A null frame leaves position and size unchanged.
        if (parentFrame == null)
            return;
        // Component.getLocationOnScreen throws IllegalComponentStateException if the frame is not
        // showing.
        Point loc = parentFrame.getLocationOnScreen();
        setLocation(loc);
        setSize(parentFrame.getSize());
    }

    public void startAnimation(List<String> routeNames) {
        // The list is copied, so later edits by the caller do not change a running animation. With
        // an empty list no rings are drawn and the timer stops after one hop, when currentHop
        // becomes 1.
        this.routeNames = new ArrayList<>(routeNames);
        this.currentHop = 0;
        this.animationProgress = 0f;
        this.active = true;

        for (int i = 0; i < STAR_COUNT; i++) {
            starZ[i] = (float) Math.random();
        }

        // Stopping the old timer keeps two timers from both advancing the shared progress and hop
        // fields.
        if (animationTimer != null && animationTimer.isRunning()) {
            animationTimer.stop();
        }

        animationTimer = new Timer(ANIMATION_SPEED, e -> {
            animationProgress += ANIMATION_SPEED / 1000f / HOP_DURATION;

            for (int i = 0; i < STAR_COUNT; i++) {
                // At 0.03 per tick a star travels from z = 1 to below 0 in about 34 ticks, then
                // respawns far away with a new direction.
                starZ[i] -= 0.03f;
                if (starZ[i] < 0) {
                    starZ[i] = 1.0f;
                    starX[i] = (float) Math.random() * 2 - 1;
                    starY[i] = (float) Math.random() * 2 - 1;
                }
            }

            if (animationProgress >= 1.0f) {
                // Progress restarts at 0 instead of carrying the overshoot into the next hop.
                animationProgress = 0f;
                currentHop++;

                // After the last hop active is false but currentHop is nonzero, so paint keeps
                // drawing the final frame, with every ring treated as past the end.
                if (currentHop >= this.routeNames.size()) {
                    active = false;
                    animationTimer.stop();
                }
            }

            // Swing timers fire on the event thread, so the state changes above and this repaint
            // never run alongside paint.
            canvas.repaint();
        });

        animationTimer.start();
        // Repaints at once so the first frame appears before the first tick.
        canvas.repaint();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public int getCurrentHop() {
        return currentHop;
    }

    // ========================================================================
    // Drawing helper
    // ========================================================================

    private void drawRing(Graphics2D g2, int cx, int cy, float radius,
            Color ringColor, Color glowColor,
            int alpha, boolean solid) {
        // Five halo strokes from the outermost (radius + 32, 19 px wide) inward to the ring itself
        // (3 px wide), each one more opaque. For a solid ring with alpha 200, halo alpha runs from
        // 200 * 0.15 * 1/5 = 6 up to 30.
        for (int i = 4; i >= 0; i--) {
            float glowRadius = radius + i * 8;
            int glowAlpha = (int) (alpha * (solid ? 0.15f : 0.08f) * (5 - i) / 5);
            g2.setColor(new Color(glowColor.getRed(), glowColor.getGreen(),
                    glowColor.getBlue(), Math.min(255, glowAlpha)));
            g2.setStroke(new BasicStroke(3 + i * 4));
            g2.draw(new Ellipse2D.Float(cx - glowRadius, cy - glowRadius,
                    glowRadius * 2, glowRadius * 2));
        }

        // Rings get at most 255 * 1.1 * 0.8 = 224 as alpha, so the clamp never cuts here; solid
        // rings keep 80% of it and faint ones 30%.
        int ringAlpha = Math.min(255, (int) (alpha * (solid ? 0.8f : 0.3f)));
        g2.setColor(new Color(ringColor.getRed(), ringColor.getGreen(),
                ringColor.getBlue(), ringAlpha));
        g2.setStroke(new BasicStroke(solid ? 3f : 1.5f));
        g2.draw(new Ellipse2D.Float(cx - radius, cy - radius,
                radius * 2, radius * 2));

        if (solid) {
            // The fill stays clear up to 85% of the radius, then rises to alpha * 0.2 at the edge,
            // giving solid rings an inner rim glow.
            RadialGradientPaint innerGlow = new RadialGradientPaint(
                    cx, cy, radius,
                    new float[] { 0.85f, 1.0f },
                    new Color[] {
                            new Color(ringColor.getRed(), ringColor.getGreen(),
                                    ringColor.getBlue(), 0),
                            new Color(ringColor.getRed(), ringColor.getGreen(),
                                    ringColor.getBlue(), (int) (alpha * 0.2f))
                    });
            g2.setPaint(innerGlow);
            g2.fill(new Ellipse2D.Float(cx - radius, cy - radius,
                    radius * 2, radius * 2));
        }
    }

    // ========================================================================
    // Name simplification
    // ========================================================================

    private String simplifyName(String name) {
        if (name == null)
            return "???";
        String upper = name.toUpperCase();

        if (upper.equals("RH"))
            return "PANAMA RH";
        if (upper.startsWith("RELAY-")) {
            String num = upper.replaceAll("RELAY-(\\d+).*", "$1");
            return "RELAY " + num;
        }
        if (upper.startsWith("MIRROR-")) {
            String num = upper.replaceAll("MIRROR-(\\d+).*", "$1");
            return "MIRROR " + num;
        }
        return upper;
    }

    // ========================================================================
    // Tunnel Canvas
    // ========================================================================

    private class TunnelCanvas extends Canvas {
        @Override
        public void paint(Graphics g) {
            // A copy of the graphics context, so hints, paint and fonts set here do not leak to
            // the caller; it is disposed on both exit paths.
            Graphics2D g2 = (Graphics2D) g.create();

            g2.setColor(TUNNEL_BG);
            g2.fillRect(0, 0, getWidth(), getHeight());

            if (!active && currentHop == 0) {
                g2.dispose();
                return;
            }

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

            int w = getWidth();
            int h = getHeight();
            int cx = w / 2;
            int cy = h / 2;
            // Largest ring radius, 45% of the shorter side; an 800 x 600 canvas gives 270.
            float maxR = Math.min(w, h) * 0.45f;

            g2.setColor(TUNNEL_BG);
            g2.fillRect(0, 0, w, h);

            // Stars
            for (int i = 0; i < STAR_COUNT; i++) {
                // Projection grows as z falls: at z = 0.75 a star sits at a quarter of its full
                // spread of up to 2 * maxR, grows from 2 to 4 px and reaches alpha 127 at z = 0.
                float scale = 1f - starZ[i];
                int sx = cx + (int) (starX[i] * maxR * 2 * scale);
                int sy = cy + (int) (starY[i] * maxR * 2 * scale);
                int size = (int) (2 + (1f - starZ[i]) * 2);
                int alpha = (int) (255 * (1f - starZ[i]) * 0.5f);
                g2.setColor(new Color(150, 180, 255, alpha));
                g2.fillOval(sx - size / 2, sy - size / 2, size, size);
            }

            if (routeNames != null && !routeNames.isEmpty()) {
                int totalHops = routeNames.size();

                // Draw rings from far to near
                for (int ring = RING_COUNT; ring >= 0; ring--) {
                    // Depth is (slot - progress) / 8. Slot 0 at progress 0.5 sits at -0.0625 and
                    // is still drawn; once progress passes 0.8 it falls below -0.1 and is skipped.
                    float ringDepth = ring - animationProgress;
                    ringDepth /= RING_COUNT;

                    if (ringDepth < -0.1f || ringDepth > 1.0f)
                        continue;

                    // Scale runs from 1 at depth 0 to 0.15 at depth 1; depth 0.5 gives 0.575, or a
                    // radius of about 155 when maxR is 270.
                    float ringScale = 1f - ringDepth * 0.85f;
                    float ringRadius = maxR * ringScale;

                    // Slot k shows hop currentHop + k. As progress nears 1 every ring moves one
                    // slot closer, and the hop increment then relabels them, so the motion looks
                    // continuous.
                    int hopIndex = currentHop + ring;
                    // With a one-name route, index 0 is both first and last; the mirror branch is
                    // tested first, so it wins.
                    boolean isMirror = (hopIndex == totalHops - 1);
                    boolean isRH = (hopIndex == 0);
                    boolean isFuture = (hopIndex >= totalHops);
                    boolean isRelay = !isMirror && !isRH && !isFuture;

                    // Depth 0.5 gives alpha 102; a slot past the end is cut to 30% of that, about
                    // 30.
                    int ringAlpha = (int) (255 * (1f - ringDepth) * 0.8f);
                    if (isFuture)
                        ringAlpha = (int) (ringAlpha * 0.3f);

                    if (isMirror) {
                        drawRing(g2, cx, cy, ringRadius, MIRROR_RING_COLOR,
                                MIRROR_GLOW_COLOR, ringAlpha, true);
                    } else if (isRH) {
                        drawRing(g2, cx, cy, ringRadius, RH_COLOR,
                                new Color(0, 200, 255, 20), ringAlpha, true);
                    } else if (isRelay) {
                        drawRing(g2, cx, cy, ringRadius, RELAY_RING_COLOR,
                                RELAY_GLOW_COLOR, ringAlpha, false);
                    } else {
                        drawRing(g2, cx, cy, ringRadius,
                                new Color(50, 80, 120, 30),
                                new Color(50, 80, 120, 10), ringAlpha, false);
                    }

                    // Labels
                    if (ringDepth < 0.4f && hopIndex < totalHops && hopIndex >= 0) {
                        String name = routeNames.get(hopIndex);
                        String displayName = simplifyName(name);

                        // Fades from full at depth 0 to nothing at depth 0.4; the last hop uses
                        // full strength and the others 70%.
                        float labelAlpha = (1f - ringDepth / 0.4f) * (isMirror ? 1.0f : 0.7f);
                        g2.setColor(isMirror
                                ? new Color(0, 255, 150, (int) (200 * labelAlpha))
                                : new Color(150, 200, 255, (int) (150 * labelAlpha)));
                        // Font size shrinks with the ring: at depth 0.4 the scale is 0.66, giving
                        // 9 points.
                        g2.setFont(new Font("Monospaced", isMirror ? Font.BOLD : Font.PLAIN,
                                (int) (14 * ringScale)));
                        FontMetrics fm = g2.getFontMetrics();
                        int labelX = cx - fm.stringWidth(displayName) / 2;
                        int labelY = cy - (int) ringRadius - 8;
                        // Labels that would land in the top 20 px, near the title drawn at y = 25,
                        // are dropped.
                        if (labelY > 20) {
                            g2.drawString(displayName, labelX, labelY);
                        }
                    }
                }
            }

            // Center glow — always bright blue
            RadialGradientPaint centerGlow = new RadialGradientPaint(
                    cx, cy, maxR * 0.15f,
                    new float[] { 0f, 1f },
                    new Color[] {
                            new Color(0, 150, 255, 40),
                            new Color(0, 150, 255, 0)
                    });
            // The soft center spot has a radius of 15% of maxR and fades to clear at its edge. It
            // is drawn after the rings so it sits on top.
            g2.setPaint(centerGlow);
            g2.fillOval(cx - (int) (maxR * 0.15f), cy - (int) (maxR * 0.15f),
                    (int) (maxR * 0.3f), (int) (maxR * 0.3f));

            // Current hop info at bottom
            if (routeNames != null && currentHop < routeNames.size()) {
                // Shown only while currentHop is a valid index, so it disappears once the
                // animation ends.
                String currentName = routeNames.get(currentHop);
                g2.setColor(TEXT_COLOR);
                g2.setFont(new Font("Monospaced", Font.BOLD, 16));
                FontMetrics fm = g2.getFontMetrics();
                String label = "▸ " + simplifyName(currentName);
                g2.drawString(label, cx - fm.stringWidth(label) / 2, h - 40);

                g2.setColor(TEXT_DIM_COLOR);
                g2.setFont(new Font("Monospaced", Font.PLAIN, 12));
                fm = g2.getFontMetrics();
                // The counter is 1-based, so the first hop of four reads "1 / 4".
                String counter = (currentHop + 1) + " / " + routeNames.size();
                g2.drawString(counter, cx - fm.stringWidth(counter) / 2 + 20, h - 22);
            }

            // Title
            g2.setColor(new Color(0, 200, 255, 120));
            // The title is drawn every time the animation has started, whether or not there are
            // route names.
            g2.setFont(new Font("Monospaced", Font.BOLD, 11));
            FontMetrics fmTitle = g2.getFontMetrics();
            String title = "S L I P S T R E A M";
            g2.drawString(title, cx - fmTitle.stringWidth(title) / 2, 25);

            // Releases the copied context created at the start of paint.
            g2.dispose();
        }
    }
}
