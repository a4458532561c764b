/*
 * Turns the accumulated buffer into a frame that spans the whole buffer.
 */
package emv;

public final class CommandAccumulator extends FrameAccumulator<Frame> {

    public Frame takeCommand() {
        return Frame.FrameFactory.createDefault(Frame.FACTORY, getBuffer(), 0, 0, 6, null);
    }
}
