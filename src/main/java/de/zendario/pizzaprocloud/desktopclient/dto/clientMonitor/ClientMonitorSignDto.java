/*
 * Mutable value pair linking a desktop device id to an auth UUID; the builder's toBuilder copies
 * an instance so one field can be changed.
 */
package de.zendario.pizzaprocloud.desktopclient.dto.clientMonitor;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ClientMonitorSignDto {

    private String desktopDeviceId;

    private String authUuid;

    @Builder(builderClassName = "ClientMonitorSignDtoBuilder", toBuilder = true)
    @ConstructorProperties({"desktopDeviceId", "authUuid"})
    public ClientMonitorSignDto(String desktopDeviceId, String authUuid) {
        this.desktopDeviceId = desktopDeviceId;
        this.authUuid = authUuid;
    }

}
