package card.reader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a record that can be written to a DataOutputStream and exposes a builder for its tags
 * and encoded fields. Every factory method delegates to ParameterizedBlock. It can read a record
 * from a DataInputStream, build one from a hex name plus an authentication flag, or parse one from
 * JSON. The builder's setTag and addField return a builder so calls can be chained. isValid then
 * reports on the record, and toBytes serializes it.
 */
public interface Record {

    Factory COMPANION = Factory.INSTANCE;

    @NotNull
    RecordBuilder getBuilder();

    void write(@NotNull DataOutputStream output) throws IOException;

    public static final class Factory {

        public static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        @NotNull
        public final Record read(@NotNull DataInputStream dis) throws IOException {
            return ParameterizedBlock.Factory.readFrom(dis);
        }

        @NotNull
        public final Record create(@NotNull String name, boolean needsAuthentication) throws IOException {
            return ParameterizedBlock.Factory.fromHex(name, needsAuthentication);
        }

        @NotNull
        public final Record fromJson(@NotNull JSONObject json) throws IOException, JSONException {
            return ParameterizedBlock.Factory.fromJson(json);
        }

        // Default-argument bridge: bit 2 defaults needsAuthentication to true
        public static Record create$default(Factory factory, String name, boolean needsAuthentication, int mask, Object marker) throws IOException {
            return factory.create(name, (mask & 2) != 0 ? true : needsAuthentication);
        }
    }

    public interface RecordBuilder {

        @NotNull
        RecordBuilder setTag(@NotNull String tag, int value);

        @NotNull
        RecordBuilder addField(@NotNull String name, @NotNull ByteEncoder encoder);

        boolean isValid();

        @NotNull
        public byte[] toBytes();
    }
}
