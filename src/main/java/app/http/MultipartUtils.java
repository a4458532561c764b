/*
 * Builds multipart bodies through callbacks. write hands a caller block a fresh byte buffer paired
 * with a UTF-8 PrintWriter, writeTo appends the buffer's current bytes to a ChainedInputStream,
 * and build configures and returns a FilePart. The public methods only delegate to private
 * helpers. buildStream returns nothing and closes the buffer once the block ends, so its bytes can
 * be reached only inside the block, and writeTo must be called there.
 */
package app.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import kotlin.text.Charsets;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

public final class MultipartUtils {

    private static final void writeBody(ChainedInputStream chain, ByteArrayOutputStream output) {
        // toByteArray copies the bytes written so far, so later writes to output never reach the
        // chain.
        byte[] bytes = output.toByteArray();
        chain.append(new ByteArrayInputStream(bytes), bytes.length);
    }

    private static final void buildStream(Function1<? super Pair<? extends ByteArrayOutputStream, ? extends PrintWriter>, Unit> transform) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            // OutputStreamWriter buffers its text, so bytes reach output only after the block
            // flushes the PrintWriter.
            OutputStreamWriter writer = new OutputStreamWriter(output, Charsets.UTF_8);
            transform.invoke(TuplesKt.to(output, new PrintWriter(writer)));
        } catch (Throwable e) {
            // Closes output, adding any close failure to e as suppressed, before rethrowing e.
            CloseableKt.closeFinally(output, e);

            throw e;
        }

        CloseableKt.closeFinally(output, null);
    }

    public static final FilePart build(Function1<? super FilePart.Builder, Unit> transform) {
        return MultipartUtils.buildPart(transform);
    }

    public static final void writeTo(ChainedInputStream chain, ByteArrayOutputStream output) {
        MultipartUtils.writeBody(chain, output);
    }

    public static final void write(Function1<? super Pair<? extends ByteArrayOutputStream, ? extends PrintWriter>, Unit> transform) {
        MultipartUtils.buildStream(transform);
    }

    private static final FilePart buildPart(Function1<? super FilePart.Builder, Unit> transform) {
        FilePart.Builder builder = new FilePart.Builder();
        transform.invoke(builder);

        return builder.build();
    }
}
