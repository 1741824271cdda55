/*
 * Serializes objects to JSON and parses JSON back through one shared ObjectMapper that the static
 * block configures. The mapper writes LocalDateTime and java.util.Date values as text in the
 * "yyyy-MM-dd HH:mm:ss" pattern, binds fields of any visibility and skips unknown properties.
 * toJson falls back to the object's toString when writing fails. Each parseObject overload reads
 * through a parser that also accepts unquoted field names and returns an empty Optional on failure
 * instead of throwing.
 */
package com.github.melrevia.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonUtils {
    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The static block below is its only user; static initialization runs in textual order, so
     * this field is already assigned when the block registers it.
     */
    private static LocalDateTimeSerializer LOCAL_DATETIME_SERIALIZER =
            new LocalDateTimeSerializer(DateTimeFormatter.ofPattern(DATETIME_FORMAT));
    private static LocalDateTimeDeserializer LOCAL_DATETIME_DESERIALIZER =
            new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern(DATETIME_FORMAT));

    private JsonUtils() {}

    public static ObjectMapper getObjectMapper() {
        // The same instance serves every caller, so configuration changes made through it affect
        // every method here.
        return objectMapper;
    }

    public static JavaTimeModule getJavaTimeModule(){
        return javaTimeModule;
    }

    public static String getDatetimeFormat(){
        return DATETIME_FORMAT;
    }

    public static String toJson(Object obj) {
        StringWriter stringWriter = new StringWriter();
        try {
            getObjectMapper().writeValue(stringWriter, obj);
        } catch (IOException e) {
            logger.error("Translate object to JSON error", e);
            // Serialization failures arrive as IOException subclasses; the fallback is the
            // object's toString, or an empty string when the object is null.
            return Objects.nonNull(obj) ? obj.toString() : "";
        }
        return stringWriter.toString();
    }

    public static <T> Optional<T> parseObject(String content, Class<T> clazz) {
        try {
            // Malformed JSON raises JsonProcessingException, which is an IOException, so it ends
            // as an empty Optional; a JSON null literal also gives an empty Optional.
            return Optional.ofNullable(getJsonParser(content).readValueAs(clazz));
        } catch (IOException e) {
            logger.error("Parse JSON to Object of type [{}] error", clazz, e);
            return Optional.empty();
        }
    }

    public static <T> Optional<T> parseObject(String content, TypeReference<T> typeReference) {
        try {
            return Optional.ofNullable(getJsonParser(content).readValueAs(typeReference));
        } catch (IOException e) {
            logger.error("Parse JSON to Object of typeReference [{}] error", typeReference, e);
            return Optional.empty();
        }
    }

    private static JsonParser getJsonParser(String content) throws IOException {
        JsonFactory jsonFactory = getObjectMapper().getFactory();
        JsonParser jsonParser = jsonFactory.createParser(content);
        // Accept field names without quotes
        jsonParser.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
        return jsonParser;
    }

    public static Optional<JsonNode> parseObject(String content) {
        return parseObject(content, JsonNode.class);
    }

    private final static JavaTimeModule javaTimeModule = new JavaTimeModule();
    private final static ObjectMapper objectMapper;

    static {
        // The serializer and deserializer fields are declared above this block, so they are
        // already set by the time they are registered here.
        javaTimeModule.addSerializer(LOCAL_DATETIME_SERIALIZER);
        javaTimeModule.addDeserializer(LocalDateTime.class, LOCAL_DATETIME_DESERIALIZER);

        objectMapper = new ObjectMapper();
        objectMapper.registerModule(javaTimeModule);
        objectMapper.setDateFormat(new SimpleDateFormat(DATETIME_FORMAT));
        // Fields are bound directly, private ones included, so classes need no getters or setters
        // to round-trip.
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // JSON properties with no matching field are ignored rather than failing the parse.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
