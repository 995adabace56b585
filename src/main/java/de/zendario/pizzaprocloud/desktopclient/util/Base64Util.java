/*
 * Decodes a Base64 string and parses the bytes as a JSON object into a map of string keys and
 * string values. A parse failure is rethrown unchecked through SneakyThrows without being
 * declared.
 */
package de.zendario.pizzaprocloud.desktopclient.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.SneakyThrows;

import org.apache.tomcat.util.codec.binary.Base64;

public class Base64Util {
    @SneakyThrows
    public static Map<String, String> decodeJsonData(String encodedData) {
        ObjectMapper objectMapper = new ObjectMapper();
        byte[] decodedData = Base64.decodeBase64(encodedData);
        return objectMapper.readValue(decodedData, new TypeReference<Map<String, String>>() {});
    }
}
