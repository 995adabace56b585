/*
 * Generic envelope that pairs a payload of any type T with event metadata: two ids, a type and a
 * context label, and a timestamp. Lombok adds accessors, equals, hashCode, toString, an empty
 * constructor and a builder over the all-fields constructor.
 */
package de.zendario.pizzaprocloud.desktopclient.dto;

import java.beans.ConstructorProperties;
import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;

@Data
@NoArgsConstructor
public class SocketMessage<T> {

    private String eventId;

    private String traceId;

    private String type;

    private String context;

    /**
     * Spring formatting converts this field to and from ISO date-time text.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private ZonedDateTime eventTime;

    private T data;

    @Builder(builderClassName = "SocketMessageBuilder")
    @ConstructorProperties({"eventId", "traceId", "type", "context", "eventTime", "data"})
    public SocketMessage(String eventId, String traceId, String type, String context, ZonedDateTime eventTime, T data) {
        this.eventId = eventId;
        this.traceId = traceId;
        this.type = type;
        this.context = context;
        this.eventTime = eventTime;
        this.data = data;
    }


}
