/*
 * Stand-in for the phone's camera under MicroEmulator: the generated picture the stand-in camera
 * "sees". Plain Java, never part of the suite jar.
 */
package camerastub;

/**
 * A small outdoor scene that moves with time: sky, sun, ground, a house and a bouncing ball. It is
 * drawn through a Painter, so the viewfinder (lcdui) and the snapshot (java.awt) show the same
 * picture.
 */
final class Scene {

    /** The drawing operations the scene needs. */
    interface Painter {
        void setColor(int rgb);

        void fillRect(int x, int y, int w, int h);

        void fillOval(int x, int y, int w, int h);

        void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
    }

    private Scene() {
    }

    /** Draws the scene as it looks at time millis into a w x h area at (0,0). */
    static void draw(Painter p, int w, int h, long millis) {
        int horizon = h * 2 / 3;

        // Sky: bands from deep to pale blue.
        int bands = 12;
        for (int i = 0; i < bands; i++) {
            int y0 = horizon * i / bands;
            int y1 = horizon * (i + 1) / bands;
            int r = 60 + 120 * i / bands;
            int g = 110 + 110 * i / bands;
            p.setColor((r << 16) | (g << 8) | 240);
            p.fillRect(0, y0, w, y1 - y0);
        }

        // Sun: crosses the sky every 20 seconds.
        int sun = Math.max(4, h / 6);
        int sunX = (int) ((millis / 20) % (w + sun)) - sun;
        p.setColor(0xFFE040);
        p.fillOval(sunX, h / 10, sun, sun);

        // Ground.
        p.setColor(0x3C9A3C);
        p.fillRect(0, horizon, w, h - horizon);
        p.setColor(0x2E7D32);
        p.fillRect(0, horizon + (h - horizon) / 2, w, h - horizon - (h - horizon) / 2);

        // House: wall, roof, door, window.
        int hw = w / 4;
        int hh = h / 5;
        int hx = w / 8;
        int hy = horizon - hh + h / 20;
        p.setColor(0xD8C8A8);
        p.fillRect(hx, hy, hw, hh);
        p.setColor(0xA03020);
        p.fillTriangle(hx - hw / 8, hy, hx + hw + hw / 8, hy, hx + hw / 2, hy - hh * 2 / 3);
        p.setColor(0x6B4226);
        p.fillRect(hx + hw / 2 - hw / 10, hy + hh / 2, hw / 5, hh / 2);
        p.setColor(0x80C0FF);
        p.fillRect(hx + hw / 8, hy + hh / 5, hw / 5, hh / 4);

        // Ball: bounces along the ground, one bounce a second.
        int ball = Math.max(4, h / 8);
        long phase = millis % 1000;
        int lift = (int) ((h / 3) * 4 * phase * (1000 - phase) / 1000000);
        int ballX = w / 2 + (int) ((millis / 8) % (w / 2 + 1)) - ball / 2;
        p.setColor(0xE02828);
        p.fillOval(ballX, horizon + h / 10 - ball - lift, ball, ball);

        // Ticks along the bottom edge count the seconds, so pictures taken apart differ.
        int ticks = (int) ((millis / 1000) % 10) + 1;
        p.setColor(0xFFFFFF);
        for (int i = 0; i < ticks; i++) {
            p.fillRect(4 + i * Math.max(3, w / 40), h - 6, Math.max(2, w / 80), 3);
        }
    }
}
