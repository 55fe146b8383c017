// Stand-in for the ESL server's driver deserializer, which no registry serves: reads a driver's
// JSON, such as {"type": 1001, "displayType": "SEGMENT"}, with Jackson.
package se.tortevio.esl.driver;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.tortevio.esl.type.EslDriverType;

public class EslDriverDeserializer {

    private final ObjectMapper mapper;

    /** @param failOnUnknownProperties whether a property that EslDriverType lacks fails the read */
    public EslDriverDeserializer(boolean failOnUnknownProperties) {
        mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties);
    }

    public EslDriverType getDriver(InputStream in) throws IOException {
        return mapper.readValue(in, EslDriverType.class);
    }
}
