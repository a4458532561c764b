/*
 * Turns the filled buffer into a Response through the factory, using the default range that covers
 * the whole buffer.
 */
package emv;

public final class ResponseAccumulator extends FrameAccumulator<Response> {

    public Response takeResponse() {
        return Response.ResponseFactory.createDefault(Response.FACTORY, getBuffer(), 0, 0, 6, null);
    }
}
