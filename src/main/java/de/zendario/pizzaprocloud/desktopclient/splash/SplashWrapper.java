/*
 * Spring singleton that creates both splash windows when the context starts, so the main splash
 * appears at once, and exposes both through getters.
 */
package de.zendario.pizzaprocloud.desktopclient.splash;

import de.zendario.pizzaprocloud.desktopclient.util.TestClassChecker;

import lombok.Getter;

import org.springframework.stereotype.Service;

@Service
@Getter
public class SplashWrapper {

	private SplashScreen splash;
	private SplashMigration splashMigration;

	public SplashWrapper() {
		if (TestClassChecker.isRunningTest()) {
			return;
		}

		splash = new SplashScreen();
		splashMigration = new SplashMigration();
	}

	/**
	 * The null checks cover test runs, where the constructor skips creating the windows.
	 */
	public void hideAll() {
		if (splash != null) {
			splash.setVisible(false);
		}
		if (splashMigration != null) {
			splashMigration.setVisible(false);
		}
	}

}
