/*
 * Page layout values in boxed fields, so an unset value stays null. EscposPrintJob treats a null
 * width, top or bottom as its default.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PageLayout {

  private Double top;
  private Double left;
  private Double right;
  private Double width;
  private Double bottom;
}
