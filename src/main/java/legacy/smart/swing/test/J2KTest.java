/*
 * Reads one image from a fixed path and shows it in a frame sized to the image. It then writes the
 * same image to another file through the ImageIO writer named "jpeg 2000". Both the read and the
 * write depend on an ImageIO plugin being registered for that format.
 */
package legacy.smart.swing.test;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class J2KTest {
    public static void main(String[] args) {
        try {
            final BufferedImage bi=ImageIO.read(new File("c://temp/Aladdin_HP/image.j2f"));
            final JFrame f=new JFrame("Test");
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            f.getContentPane().add(new JComponent() {
                public void paint(Graphics g) {
                    super.paint(g);
                    // The frame is passed as the image observer, so it is told when more of the
                    // image is available.
                    g.drawImage(bi, 0, 0, f);
                }
            });
            f.setSize(new Dimension(bi.getWidth(),bi.getHeight()));
            f.setVisible(true);

            File dest=new File("jai//imagedest.jp2");
            ImageIO.write(bi, "jpeg 2000", dest);
            System.out.println("Complete");
        } catch (IOException e) {

            e.printStackTrace();
        }
    }
}
