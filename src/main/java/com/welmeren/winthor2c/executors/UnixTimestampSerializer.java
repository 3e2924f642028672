/*
 * Jackson serializer that writes a java.sql.Date as a JSON number of whole seconds since the Unix
 * epoch instead of a date string. Sub-second milliseconds are floored away, so 1500 ms becomes 1.
 */
package com.welmeren.winthor2c.executors;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Date;
import java.time.Instant;
import java.time.ZoneOffset;

class UnixTimestampSerializer extends JsonSerializer<Date> {
    @Override
    public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        long unixTimestamp = Instant.ofEpochMilli(value.getTime()).atOffset(ZoneOffset.UTC).toEpochSecond();
        gen.writeNumber(unixTimestamp);
    }
}
