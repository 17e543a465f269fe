// Stand-in for the program's server, which can't be had: draws the sign-up captcha, a PNG of a
// random 6-character code that the registration then checks.
package stubs.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

final class Captcha {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private Captcha() {
    }

    static String code() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            b.append(LETTERS.charAt(Crypto.RANDOM.nextInt(LETTERS.length())));
        }
        return b.toString();
    }

    static byte[] png(String code) throws IOException {
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 6; i++) {
            g.drawLine(Crypto.RANDOM.nextInt(120), Crypto.RANDOM.nextInt(40), Crypto.RANDOM.nextInt(120), Crypto.RANDOM.nextInt(40));
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        for (int i = 0; i < code.length(); i++) {
            g.drawString(code.substring(i, i + 1), 8 + i * 18, 27 + Crypto.RANDOM.nextInt(7) - 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
