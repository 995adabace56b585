package de.zendario.pizzaprocloud.desktopclient.service.migration;

import java.io.FileNotFoundException;

/**
 * Service for run migration
 */
public interface MigrationService {

	/**
	 * Start the process, with launch migration application
	 */
	void startMigrationProcess() throws FileNotFoundException;

}
