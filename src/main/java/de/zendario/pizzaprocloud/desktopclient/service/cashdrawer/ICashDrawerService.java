/*
 * Contract for opening a cash drawer described by a CashDrawerOpenRequest.
 */
package de.zendario.pizzaprocloud.desktopclient.service.cashdrawer;

import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto.CashDrawerOpenRequest;

public interface ICashDrawerService {

    void openCashDrawer(CashDrawerOpenRequest cashDrawerOpenRequest);
}
