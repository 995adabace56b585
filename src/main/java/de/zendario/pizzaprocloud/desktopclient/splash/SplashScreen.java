/*
 * Shows the startup splash image in a centred, borderless window as soon as it is constructed.
 * Under tests the constructor returns before loading anything.
 */
package de.zendario.pizzaprocloud.desktopclient.splash;

import de.zendario.pizzaprocloud.desktopclient.util.TestClassChecker;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JWindow;

public class SplashScreen extends JWindow {

	private static final long serialVersionUID = 465920123931841086L;

	private Image splashScreen;
	private ImageIcon imageIcon;

	public SplashScreen() {
		if (TestClassChecker.isRunningTest()) {
			return;
		}

		// The image is always scaled to 1122 by 683 pixels, so the window size is fixed whatever
		// the source file's dimensions.
		splashScreen = Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("splash_screen.png")).getScaledInstance(1122, 683, Image.SCALE_SMOOTH);
		imageIcon = new ImageIcon(splashScreen);

		setSize(imageIcon.getIconWidth(), imageIcon.getIconHeight());

		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Integer division centres the window: on a 1920 by 1080 screen, x = (1920 - 1122) / 2 =
		// 399 and y = (1080 - 683) / 2 = 198.
		final int xPoint = (screenSize.width - getSize().width) / 2;
		final int yPoint = (screenSize.height - getSize().height) / 2;

		setLocation(xPoint, yPoint);
		setVisible(true);
	}

	@Override
	public void paint(Graphics graphics) {
		super.paint(graphics);
		graphics.drawImage(splashScreen, 0, 0, this);
	}
}
