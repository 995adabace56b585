/*
 * Platform-side details of an order: platform id, name and type, a reference id and an estimated
 * process time. Lombok supplies accessors, value equality, an empty constructor and a builder
 * whose toBuilder copies an instance.
 */
package de.zendario.pizzaprocloud.desktopclient.event.order;

import java.beans.ConstructorProperties;
import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OrderPlatformMetaDataDto {

    private String platformId;
    private String refId;
    private String platformName;
    private String platformType;
    /**
     * Unlike SocketMessage.eventTime, this field has no DateTimeFormat annotation, so its text
     * conversion follows the mapper's defaults.
     */
    private ZonedDateTime estimatedProcessTimestamp;

    @Builder(builderClassName = "OrderPlatformMetaDataDtoBuilder", toBuilder = true)
    @ConstructorProperties({"platformId", "refId", "platformName", "platformType", "estimatedProcessTimestamp"})
    public OrderPlatformMetaDataDto(String platformId, String refId, String platformName, String platformType, ZonedDateTime estimatedProcessTimestamp) {
        this.platformId = platformId;
        this.refId = refId;
        this.platformName = platformName;
        this.platformType = platformType;
        this.estimatedProcessTimestamp = estimatedProcessTimestamp;
    }

}
