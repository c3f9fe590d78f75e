// Stand-in for the PC program that the app talks to, which is not available here. It listens on
// 127.0.0.1:8089, one connection at a time, reads the GET line and prints its command. SCREENS gets
// a PNG of this stand-in's own screen, drawn from the commands received so far (the last few as
// text, a mark at the last MOUSEMOVE position, filled while a down flag is in force); KEYBOARDK and
// MOUSEMOVE are recorded and get an empty reply. Start it with: java stubs/pc/PcServer.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class PcServer {
    static final Deque<String> last = new ArrayDeque<>();
    static float x = -1, y = -1;
    static boolean down;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (ServerSocket server = new ServerSocket(8089, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("PC stand-in listening on 127.0.0.1:8089");
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line = in.readLine();
                    in.readLine();
                    if (line == null) continue;
                    String cmd = line.replaceFirst("^GET a\\?", "").replaceFirst(" HTTP 1.1$", "");
                    System.out.println(cmd);
                    if (cmd.equals("CMD=SCREENS")) s.getOutputStream().write(screen());
                    else record(cmd);
                } catch (IOException | RuntimeException e) {
                    System.out.println("failed: " + e);
                }
            }
        }
    }

    static void record(String cmd) {
        last.addLast(cmd);
        if (last.size() > 8) last.removeFirst();
        Map<String, String> p = new HashMap<>();
        for (String pair : cmd.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(kv[0], kv[1]);
        }
        if (!"MOUSEMOVE".equals(p.get("CMD"))) return;
        x = Float.parseFloat(p.get("dx"));
        y = Float.parseFloat(p.get("dy"));
        // 32771 and 32777 press the left and right button; any other flags release them
        if (p.containsKey("flags")) down = p.get("flags").equals("32771") || p.get("flags").equals("32777");
    }

    static byte[] screen() throws IOException {
        BufferedImage img = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1E3A5F));
        g.fillRect(0, 0, 480, 270);
        g.setColor(Color.WHITE);
        int line = 20;
        for (String cmd : last) g.drawString(cmd, 10, line += 20);
        g.setColor(Color.YELLOW);
        if (down) g.fillOval((int) x - 8, (int) y - 8, 16, 16);
        else if (x >= 0) g.drawOval((int) x - 8, (int) y - 8, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }
}
