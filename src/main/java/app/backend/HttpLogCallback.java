package app.backend;

import java.io.IOException;

import app.network2.CommandOptions;
import app.platform.Logger2;

/**
 * HTTP log callback.
 *
 * @property logger The logger instance.
 */
public final class HttpLogCallback implements CommandOptions.Callback
{
    private final Logger2 logger;

    /**
     * Constructs a new HttpLogCallback.
     *
     * @param logger The Logger2 object to log responses and failures.
     */
    public HttpLogCallback(Logger2 logger)
    {
        this.logger = logger;
    }

    /**
     * Called when a response is received.
     *
     * @param response The Response object returned by the service.
     */
    @Override
    public void onResponse(CommandOptions.Response response)
    {
        // Successful responses log the full body; failed ones log only the HTTP code, never the
        // body.
        if (response.isSuccessful())
        {
            String body = response.getBody();

            logger.info("App <- Backend " + body, null);
        } else
        {
            logger.info("App <- Backend http code: " + response.getCode(), null);
        }
    }

    /**
     * Called when a network error occurs.
     *
     * @param e The IOException thrown.
     */
    @Override
    public void onFailure(IOException e)
    {
        // Network failures go to the error level with the exception, while responses, even failed
        // ones, log at info.
        logger.error("Request failed", e);
    }
}
