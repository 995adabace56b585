/*
 * Builds a centred, borderless window that shows the migration splash image. The window is created
 * hidden and appears only when something calls setVisible(true). Under tests the constructor exits
 * early, which leaves the image fields null and the window unsized.
 */
package de.zendario.pizzaprocloud.desktopclient.splash;

import de.zendario.pizzaprocloud.desktopclient.util.TestClassChecker;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JWindow;

public class SplashMigration extends JWindow {

    private static final long serialVersionUID = 4032932801540454054L;

    private Image splashScreen;
    private ImageIcon imageIcon;

    public SplashMigration() {
        if (TestClassChecker.isRunningTest()) {
            return;
        }

        // The image keeps its natural size; wrapping it in an ImageIcon waits for it to load, so
        // the width and height below are known.
        splashScreen = Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("splash_migration.png"));
        imageIcon = new ImageIcon(splashScreen);

        setSize(imageIcon.getIconWidth(), imageIcon.getIconHeight());

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The free space on each axis is split evenly: for example, a 1000-pixel-wide image on a
        // 1920-pixel screen gets x = 460.
        final int xPoint = (screenSize.width - getSize().width) / 2;
        final int yPoint = (screenSize.height - getSize().height) / 2;

        setLocation(xPoint, yPoint);
        setVisible(false);
    }

    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);
        // Draws the image at the top-left corner over the default painting, with the window as
        // observer so it repaints when more image data arrives.
        graphics.drawImage(splashScreen, 0, 0, this);
    }
}
