/*
 * Runs one SOAP post on its own thread and leaves the outcome in fields: result on success or
 * error on an exception, with finished set last in both cases.
 */
package payment;

final class ProcessThread extends Thread {

    private final SoapClient processor;
    private final byte[] input;
    private final boolean verify;
    private final int mode;

    /**
     * Check finished before reading result. The result write comes before the volatile finished
     * write, so a thread that sees finished true also sees result.
     */
    volatile Exception error = null;
    byte[] result = null;
    volatile boolean finished = false;

    public ProcessThread(MessageProxy proxy, SoapClient processor, byte[] input, boolean verify, int mode) {
        this.processor = processor;
        this.input = input;
        this.verify = verify;
        this.mode = mode;
    }

    @Override
    public final void run() {
        try {
            result = processor.postSoapRequest(input, verify, mode);
        } catch (Exception e) {
            error = e;
        }
        finished = true;
    }
}
