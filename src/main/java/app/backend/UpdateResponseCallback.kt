/*
 * Turns the backend's reply to an update request into either an Update for the reader or an error.
 * The checks run in a fixed order: HTTP success, a non-empty body, status 200 in the parsed body,
 * a valid payload, protocol state ISSUE_READER_COMMAND, non-empty commands and a non-empty
 * context. The first check that fails logs a warning, reports its error and returns. Only a
 * response that passes all of them reaches successListener.
 */
package app.backend

import parsing.ResponseParser
import app.network2.CommandOptions
import app.platform.Logger2
import storage.Update
import app.backend.Failure2 as UpdateReaderError
import java.io.IOException

class UpdateResponseCallback(
    private val logger: Logger2,
    private val successListener: (Update) -> Unit,
    private val errorListener: (UpdateReaderError) -> Unit,
    private val readerTag: String,
    private val jsonParser: ResponseParser = ResponseParser.create(),
) : CommandOptions.Callback {

    override fun onResponse(response: CommandOptions.Response) {
        try {
            if (!response.isSuccessful) {
                logger.warn("App <- Backend http code: ${response.code}")
                errorListener(UpdateReaderError.BackendError)
                return
            }
            val result = response.body
            if (result.isNullOrEmpty()) {
                logger.warn("Response has no body")
                errorListener(UpdateReaderError.EmptyResponse)
                return
            }
            val responseData = jsonParser.parse(result)
            if (responseData.status != 200) {
                logger.warn("Response status: ${responseData.status}")
                errorListener(UpdateReaderError.BackendError)
                // Statuses from 500 to 599 also close the response, after the error has been
                // reported.
                if (responseData.status in 500..599) {
                    response.close()
                }
                return
            }
            if (!responseData.isValid) {
                logger.warn("Response has no payload")
                errorListener(UpdateReaderError.EmptyPayload)
                return
            }
            val payload = responseData.read(EmvResponseParser())
            if (payload.protocolState != "ISSUE_READER_COMMAND") {
                logger.warn("Protocol state not supported: ${payload.protocolState}")
                errorListener(UpdateReaderError.UnsupportedConversation)
                return
            }
            val commands = payload.commands
            if (commands.isEmpty()) {
                logger.warn("Update commands empty ")
                errorListener(UpdateReaderError.EmptyCommands)
                return
            }
            val context = payload.conversationContext
            if (context.isNullOrEmpty()) {
                logger.warn("Update context empty ")
                errorListener(UpdateReaderError.EmptyContext)
                return
            }
            // readerTag becomes the Update's tag, which requestUpdate later compares with the
            // request timeout text.
            val entry = Update(context, commands, readerTag)
            successListener(entry)
        } catch (e: IOException) {
            logger.debug("Response processing failed", e)
            errorListener(UpdateReaderError.NetworkError)
        }
    }

    override fun onFailure(e: IOException) {
        logger.debug("Request failed", e)
        errorListener(UpdateReaderError.NetworkError)
    }
}
