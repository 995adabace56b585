/*
 * Order summary with an id, a type string and nested platform metadata; Lombok supplies accessors,
 * value equality and a copying builder.
 */
package de.zendario.pizzaprocloud.desktopclient.event.order;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OrderDto {

    private String orderId;
    private OrderPlatformMetaDataDto platformMetaData;
    private String orderType;

    @Builder(builderClassName = "OrderDtoBuilder", toBuilder = true)
    @ConstructorProperties({"orderId", "platformMetaData", "orderType"})
    public OrderDto(String orderId, OrderPlatformMetaDataDto platformMetaData, String orderType) {
        this.orderId = orderId;
        this.platformMetaData = platformMetaData;
        this.orderType = orderType;
    }

}
